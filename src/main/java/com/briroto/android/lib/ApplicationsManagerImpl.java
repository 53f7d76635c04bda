/*
 * Keeps the list of built-in applications and sends invites through them by building platform
 * intents. start loads the catalog and the invocation agent when the manager is enabled, and stop
 * drops them; before a successful start and after stop, queries return false or null. send finds
 * the application whose id equals the invite's subtype, builds an intent according to its launch
 * mode, fills ticket and invite placeholders into its strings, and hands it to the invocation
 * agent. Additions and launches are reported through one event sink, which also stores per-event
 * context.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GApplication;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GIntent;
import com.briroto.android.hal.GInvocationAgent;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class ApplicationsManagerImpl implements GApplicationsManagerPrivate {
	public ApplicationsManagerImpl() {
		eventSink = new CommonSink(Helpers.staticString("Ticket"));
	}

	public GArray<GApplication> getApplications() {
		return applications;
	}

	/**
	 * Installed means the invocation agent accepts an intent carrying the install package, with
	 * the install scheme as data. The result is false before start or for a null application.
	 */
	public boolean isInstalled(GApplication application) {
		boolean result = false;
		if ((_briroto != null) && (application != null)) {
			GApplicationPrivate appInternal = (GApplicationPrivate) application;
			GIntent intent = HalFactory.createIntent();
			intent.setPackage(appInternal.getInstallPackage());
			intent.setData(appInternal.getInstallScheme());
			result = invocationAgent.isInstalled(intent);
		}
		return result;
	}

	/**
	 * Only checks that an install package or an install URI is configured; it does not ask whether
	 * the application is already present.
	 */
	public boolean canInstall(GApplication application) {
		boolean result = false;
		if ((_briroto != null) && (application != null)) {
			GApplicationPrivate appInternal = (GApplicationPrivate) application;
			if (!Helpers.isEmpty(appInternal.getInstallPackage())
					|| !Helpers.isEmpty(appInternal.getInstallUri())) {
				result = true;
			}
		}
		return result;
	}

	public boolean install(GApplication application) {
		if ((_briroto == null) || (application == null)) {
			return false;
		}

		GApplicationPrivate appInternal = (GApplicationPrivate) application;
		GIntent intent = HalFactory.createIntent();
		intent.setPackage(appInternal.getInstallPackage());
		intent.setData(appInternal.getInstallUri());
		return invocationAgent.install(intent);
	}

	/**
	 * An invite is sendable only when its subtype names a known application and that application
	 * is installed.
	 */
	public boolean canSend(GInvite invite) {
		boolean result = false;
		if ((_briroto != null) && (invite != null)) {
			GApplication app = findApplicationById(invite.getSubtype());
			if (app != null) {
				result = isInstalled(app);
			}
		}
		return result;
	}

	/**
	 * When the manager is disabled nothing is stored, so every later call behaves as if start
	 * never ran. Each catalog entry fires one APP_ADDED event, in list order.
	 */
	public void start(GBrirotoPrivate briroto) {
		if (briroto.isApplicationsManagerEnabled()) {
			_briroto = briroto;
			invocationAgent = HalFactory.createInvocationAgent(_briroto
					.getContextHolder().getContext());
			applications = DefaultApplications.createDefaultApplications(_briroto);
			int length = applications.size();
			for (int i = 0; i < length; ++i) {
				GApplication app = applications.at(i);
				eventsOccurred(_briroto, BrirotoEvents.LISTENER_APPLICATIONS, BrirotoEvents.APPLICATIONS_APP_ADDED, app);
			}
		}
	}

	public void stop() {
		applications = null;
		invocationAgent = null;
		_briroto = null;
	}

	public boolean send(GTicket ticket, GInvite invite) {
		if (_briroto == null) {
			return false;
		}

		GApplicationPrivate app = (GApplicationPrivate) findApplicationById(invite
				.getSubtype());
		if (app == null) {
			return false;
		}

		boolean result = false;
		// Only the modes activity, broadcast and uri launch anything. Any other mode leaves result
		// false, and no event fires.
		String launchMode = app.getLaunchMode();
		if (launchMode.equals("activity")) {
			GIntent intent = buildIntent(app, ticket, (GInvitePrivate) invite);
			if (intent == null) {
				return false;
			}
			result = invocationAgent.startActivity(intent);
		} else if (launchMode.equals("broadcast")) {
			GIntent intent = buildIntent(app, ticket, (GInvitePrivate) invite);
			if (intent == null) {
				return false;
			}
			result = invocationAgent.sendBroadcast(intent);
		} else if (launchMode.equals("uri")) {
			GIntent intent = buildUriIntent(app, ticket, (GInvitePrivate) invite);
			if (intent == null) {
				return false;
			}
			result = invocationAgent.startActivity(intent);
		}

		if (result) {
			eventsOccurred(_briroto, BrirotoEvents.LISTENER_APPLICATIONS, BrirotoEvents.APPLICATIONS_APP_LAUNCHED, app);
		}
		return result;
	}

	/**
	 * The invite's own person wins. Otherwise a local person is made from the application's name
	 * and icon, and null is returned when neither exists.
	 */
	public GPerson createApplicationPerson(GInvitePrivate invite) {
		GPerson person = invite.getPerson();
		if (person == null) {
			GApplication app = findApplicationById(invite
					.getSubtype());
			if (app != null) {
				person = new PersonLocal(app.getName(), app.getIcon());
			}
		}
		return person;
	}

	private GIntent buildIntent(GApplicationPrivate app, GTicket ticket,
			GInvitePrivate invite) {
		GIntent intent = HalFactory.createIntent();
		intent.setAction(app.getLaunchAction());
		intent.setPackage(app.getLaunchPackage());
		intent.setClassName(app.getLaunchClassName());
		intent.setType(app.getLaunchMimeType());
		intent.setFlags(app.getLaunchFlags());
		GArray<GMethodArgument> args = app.getLaunchArguments();
		for (int i = 0, length = args.length(); i < length; ++i) {
			GMethodArgument argument = args.at(i);
			int argumentType = argument.getType();
			String name = argument.getName();
			String value = argument.getValue();
			// An argument with an empty name or value adds no extra, and an argument of unknown
			// type is ignored by the switch.
			if (Helpers.isEmpty(name) || Helpers.isEmpty(value)) {
				continue;
			}
			// Extra value kinds: 1 string, 2 int, 3 long, 4 float, 5 double, 6 boolean.
			switch (argumentType) {
			case GCP.METHOD_ARGUMENT_TYPE_STRING:
				// Only string arguments get placeholder substitution; numeric and boolean values
				// are used as written.
				intent.putExtra(name, fillPlaceholders(value, ticket, invite));
				break;
			case GCP.METHOD_ARGUMENT_TYPE_INT:
				// The value is parsed as a long and then narrowed to int, so a number outside the
				// int range wraps.
				intent.putExtra(name, (int) Helpers.toLong(value));
				break;
			case GCP.METHOD_ARGUMENT_TYPE_LONG:
				intent.putExtra(name, Helpers.toLong(value));
				break;
			case GCP.METHOD_ARGUMENT_TYPE_FLOAT:
				intent.putExtra(name, (float) Helpers.toDouble(value));
				break;
			case GCP.METHOD_ARGUMENT_TYPE_DOUBLE:
				intent.putExtra(name, Helpers.toDouble(value));
				break;
			case GCP.METHOD_ARGUMENT_TYPE_BOOL:
				// Only "true", in any letter case, yields true; any other text, such as "1" or
				// "yes", yields false.
				intent.putExtra(name, value.equalsIgnoreCase("true"));
				break;
			}
		}
		return intent;
	}

	private GIntent buildUriIntent(GApplicationPrivate app, GTicket ticket,
			GInvitePrivate invite) {
		String url = null;
		GPerson person = invite.getPerson();
		if (person != null) {
			url = app.getLaunchUriDirect();
			if (!Helpers.isEmpty(url)) {
				url = replacePersonId(url, person);
			}
		}
		if (Helpers.isEmpty(url)) {
			url = app.getLaunchUri();
			if (Helpers.isEmpty(url)) {
				return null;
			}
		}

		// Placeholders are filled after the person id, so the remaining tokens such as %TEXT% are
		// URL-encoded into the final data URI.
		String encodedUrl = fillPlaceholders(url, ticket, invite);
		GIntent intent = HalFactory.createIntent();
		intent.setAction(app.getLaunchAction());
		intent.setPackage(app.getLaunchPackage());
		intent.setClassName(app.getLaunchClassName());
		intent.setType(app.getLaunchMimeType());
		intent.setFlags(app.getLaunchFlags());
		intent.setData(encodedUrl);
		return intent;
	}

	/**
	 * Returns the first application in list order whose id equals the subtype. The result is null
	 * for an empty subtype or before start.
	 */
	private GApplication findApplicationById(String subtype) {
		if (!Helpers.isEmpty(subtype) && (applications != null)) {
			int length = applications.size();
			for (int i = 0; i < length; ++i) {
				GApplication iterator = applications.at(i);
				if (subtype.equals(iterator.getId())) {
					return iterator;
				}
			}
		}
		return null;
	}

	/**
	 * The person id is inserted without URL encoding, unlike the invite fields that
	 * fillPlaceholders inserts.
	 */
	private String replacePersonId(String url, GPerson person) {
		url = url.replace(Helpers.staticString("%PERSON_ID%"),
				Helpers.toString(person.getId()));
		return url;
	}

	private String fillPlaceholders(String input, GTicket ticket,
			GInvite invite) {
		String output = input;
		if (ticket != null) {
			// ticket may be null
			output = replaceEncoded(output, Helpers.staticString("%MESSAGE%"),
					ticket.getMessage());
			// The return-URI arguments are generated only when the token is present, and they are
			// joined with '&'.
			int index = output.indexOf("%GLY_ARGS%", 0);
			if (-1 != index) {
				String args = UrlGenerator.generateReturnUri(_briroto, false,
						'&', ticket, null, null);
				output = output.replace(Helpers.staticString("%GLY_ARGS%"), args);
			}
		}
		// The type name is substituted as it is, while every other invite field below goes through
		// replaceEncoded.
		output = output.replace(Helpers.staticString("%TYPE%"),
				InviteImpl.getTypeName(invite.getType()));
		output = replaceEncoded(output, Helpers.staticString("%SUBTYPE%"),
				invite.getSubtype());
		output = replaceEncoded(output, Helpers.staticString("%NAME%"),
				invite.getName());
		output = replaceEncoded(output, Helpers.staticString("%ADDRESS%"),
				invite.getAddress());
		output = replaceEncoded(output, Helpers.staticString("%CODE%"),
				invite.getCode());
		output = replaceEncoded(output, Helpers.staticString("%URL%"), invite.getUrl());
        output = replaceEncoded(output, Helpers.staticString("%TEXT%"), invite.getText());
		return output;
	}

	/**
	 * String.replace swaps every occurrence of the pattern. The value passes through safeStr
	 * before URL encoding, so a null field is accepted.
	 */
	static private String replaceEncoded(String output, String pattern,
			String newStr) {
		output = output.replace(pattern,
				Helpers.urlEncode(Helpers.safeStr(newStr)));
		return output;
	}

	public boolean addListener(GEventListener listener) {
		return eventSink.addListener(listener);
	}

	public boolean removeListener(GEventListener listener) {
		return eventSink.removeListener(listener);
	}

	public GArray<GEventListener> getListeners() {
		return eventSink.getListeners();
	}

	/**
	 * All events leave through the one sink created in the constructor. Listeners added before
	 * start therefore also receive the APP_ADDED events that start fires.
	 */
	public void eventsOccurred(GBriroto briroto, int eventCategory,
			int eventType, Object object) {
		eventSink.eventsOccurred(Helpers.wrapThis(this), briroto,
				eventCategory, eventType, object);
	}

	public boolean hasContext(long thisEvent) {
		return eventSink.hasContext(thisEvent);
	}

	public void associateContext(long thisEvent, Object object) {
		eventSink.associateContext(thisEvent, object);
	}

	public Object getContext(long thisEvent) {
		return eventSink.getContext(thisEvent);
	}

	public void clearContext(long thisEvent) {
		eventSink.clearContext(thisEvent);
	}

	public Enumeration<Long> getContextKeys() {
		return eventSink.getContextKeys();
	}

	public void deriveContext(GEventSink parentEventSink) {
		eventSink.deriveContext(parentEventSink);
	}

	/**
	 * These are null until a successful start and again after stop.
	 */
	private GVector<GApplication> applications;
	private GBrirotoPrivate _briroto;
	private GInvocationAgent invocationAgent;

	private CommonSink eventSink;

}
