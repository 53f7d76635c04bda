/*
 * Shows a feedback prompt whose two image buttons open a negative or a positive follow-up dialog,
 * each of which reports the answer through a RouteQualitySender together with the last
 * navigation's start and destination. The main prompt is kept in a shared field so the follow-ups
 * can dismiss it when they send, get dismissed or open the store page, which means
 * showFeedbackDialog must run before either follow-up. The constructor flag decides whether
 * feedback is tied to the last navigation, and this changes which widgets, texts and buttons each
 * dialog shows.
 */
package de.velravik.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import de.velravik.maptrip.MaptripApplication;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.RouteQualitySender;
import de.velravik.util.Statistics;

public class FeedbackDialogProvider
{
	private ImageButton imageButtonPositive;
	private ImageButton imageButtonNegative;
	/**
	 * Main prompt created by showFeedbackDialog; it stays null until creation succeeds, and the
	 * follow-up dialogs' handlers dismiss it.
	 */
	Dialog feedbackDialog;
	/**
	 * When false, the prompt uses the explicit main text and hides the don't-ask-again box, and
	 * the follow-ups show the free-text field and the "refers to last navigation" box instead of
	 * the route categories.
	 */
	private boolean isRelatedToLastNavigation = false;

	public FeedbackDialogProvider(boolean refersToLastNavigation)
	{
		isRelatedToLastNavigation = refersToLastNavigation;
	}

	/**
	 * Builds and shows the main prompt and returns it; if creating or showing throws, the
	 * exception is swallowed, so the result may be unshown or still hold the field's earlier
	 * value, which is null on first use.
	 */
	public Dialog showFeedbackDialog(final Context context)
	{
		Statistics.Instance().trackActivity("FB_showFeedback");
		AlertDialog.Builder dialogBuilder = AlertDialogBuilderFactory.createAlertDialog(context);
		dialogBuilder.setTitle(R.string.feedback_title);

		LayoutInflater factory = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		final View view = factory.inflate(R.layout.feedback_view, null);

		// A button missing from the layout is skipped instead of failing; a click opens the
		// matching follow-up with the clicked view's context.
		imageButtonNegative = (ImageButton) view.findViewById(R.id.negativeFeedbackButton);
		if (imageButtonNegative != null)
		{
			imageButtonNegative.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(final View v)
				{
					Statistics.Instance().trackActivity("FB_negativeClicked");
					showNegativeFeedbackDialog(v.getContext());
				}
			});
		}

		imageButtonPositive = (ImageButton) view.findViewById(R.id.positivFeedbackButton);
		if (imageButtonPositive != null)
		{
			imageButtonPositive.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(final View v)
				{
					Statistics.Instance().trackActivity("FB_positiveClicked");
					showPositiveFeedbackDialog(v.getContext());
				}
			});
		}

		TextView textViewHowWasTheNavigation = ((TextView) view.findViewById(R.id.TVHowWasNavigation));
		CheckBox checkBoxDontAskAgain = ((CheckBox) view.findViewById(R.id.CBDontShowAgain));

		// The stored flag is the inverse of the check state, so ticking the box disables future
		// feedback prompts and unticking re-enables them.
		checkBoxDontAskAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				AppSettingsManager.Instance().setIsFeedbackEnabled(!isChecked);
			}
		});

		// INVISIBLE rather than GONE hides the box but keeps its space in the layout.
		if (!isRelatedToLastNavigation)
		{
			checkBoxDontAskAgain.setVisibility(View.INVISIBLE);
			textViewHowWasTheNavigation.setText(R.string.feedback_main_text_explicit);
		}

		dialogBuilder.setView(view);

		try
		{
			feedbackDialog = AlertDialogBuilderFactory.createDialog(dialogBuilder);
			feedbackDialog.show();
		}
		catch (final Exception e)
		{

		}

		return feedbackDialog;
	}

	/**
	 * Returns null without showing anything when the route-quality form id resource is empty,
	 * since that string is what RouteQualitySender is built with; otherwise it returns the dialog,
	 * which is null if creating it threw.
	 */
	private Dialog showNegativeFeedbackDialog(final Context context)
	{

		String routeQualityForm = context.getString(R.string.routequality_id);
		if (routeQualityForm == null)
		{
			return null;
		}

		if (routeQualityForm.length() == 0)
		{
			return null;
		}

		AlertDialog.Builder dialogBuilder = AlertDialogBuilderFactory.createAlertDialog(context);
		dialogBuilder.setTitle(R.string.feedback);

		LayoutInflater layoutInflateFactory = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		final View view = layoutInflateFactory.inflate(R.layout.feedback_negative_view, null);

		final CheckBox cbBadNavigation = (CheckBox) view.findViewById(R.id.CBBadNavigation);
		final CheckBox cbBadAnnouncements = (CheckBox) view.findViewById(R.id.CBBadAnnouncements);
		final CheckBox cbBadUseability = (CheckBox) view.findViewById(R.id.CBBadUseability);
		final CheckBox checkBoxRelatesToLastNav = (CheckBox) view.findViewById(R.id.CBRefersToLastNav);
		final EditText editBoxFreeText = ((EditText) view.findViewById(R.id.freetextFeedbackEditText));

		// Feedback tied to the last navigation shows the three route categories and hides the
		// "refers to last navigation" box, because the send handler appends that note anyway when
		// the flag is set; explicit feedback does the reverse.
		if (!isRelatedToLastNavigation)
		{
			cbBadAnnouncements.setVisibility(View.GONE);
			cbBadNavigation.setVisibility(View.GONE);
			cbBadUseability.setVisibility(View.GONE);
		}
		else
		{
			checkBoxRelatesToLastNav.setVisibility(View.GONE);
		}

		dialogBuilder.setNeutralButton(de.velravik.maptripapplib.R.string.send, new android.content.DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Toast.makeText(context, R.string.feedback_thank_you, Toast.LENGTH_LONG).show();
				Intent intent = new Intent(context, MaptripApplication.getMapActivity());
				context.startActivity(intent);

				String routeQualityForm = context.getString(R.string.routequality_id);
				RouteQualitySender sender = new RouteQualitySender(routeQualityForm);

				// Each checked category adds its localized string plus a newline, and the
				// last-navigation note is added without one. For example, announcements and
				// usability checked with the flag true give
				// "announcements\nusability\nrefers-to-last-nav" in the localized strings.
				final StringBuilder checkBoxText = new StringBuilder();
				if (cbBadAnnouncements.isChecked())
				{
					checkBoxText.append(context.getString(R.string.feedback_bad_announcements));
					checkBoxText.append("\n");
				}

				if (cbBadNavigation.isChecked())
				{
					checkBoxText.append(context.getString(R.string.feedback_bad_navigation));
					checkBoxText.append("\n");
				}

				if (cbBadUseability.isChecked())
				{
					checkBoxText.append(context.getString(R.string.feedback_bad_usability));
					checkBoxText.append("\n");
				}
				// The note is added either because the user ticked the box or because the provider
				// was created for the last navigation, in which case the box is hidden.
				if (checkBoxRelatesToLastNav.isChecked() || isRelatedToLastNavigation)
				{
					checkBoxText.append(context.getString(R.string.feedback_refers_to_last_nav));
				}

				// Hide virtual keyboard
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The free-text field's window token selects the window whose keyboard is hidden
				// before sending.
				imm.hideSoftInputFromWindow(editBoxFreeText.getWindowToken(), 0);

				// A negative report passes 0.0 as its first value, while the positive paths pass
				// 1.0.
				sender.send(
						0.0,
						NavigationController.Instance().getLastStart(),
						NavigationController.Instance().getLastDestination(),
						editBoxFreeText.getText().toString(),
						checkBoxText.toString());
				feedbackDialog.dismiss();
			}
		});

		// Cancelling only re-shows the keyboard and sends nothing, unlike cancelling the positive
		// dialog.
		dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Show virtual keyboard if input dialog is canceled
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editBoxFreeText, 0);

			}
		});

		dialogBuilder.setView(view);

		Dialog dlg = null;
		// Focus and a forced keyboard are requested before the dialog is shown, so the free-text
		// field is ready for typing when it appears.
		editBoxFreeText.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		try
		{
			dlg = AlertDialogBuilderFactory.createDialog(dialogBuilder);
			// Every dismissal, including the one that follows send or cancel, also closes the main
			// prompt.
			dlg.setOnDismissListener(new android.content.DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					// Kill the main feedback dialog
					if (feedbackDialog != null)
						feedbackDialog.dismiss();
				}
			});
			dlg.show();
		}
		catch (final Exception e)
		{

		}

		return dlg;
	}

	/**
	 * Returns null when the form id resource is empty. Only the show call is guarded, so an
	 * exception from creating the dialog propagates to the caller.
	 */
	private Dialog showPositiveFeedbackDialog(final Context context)
	{
		Dialog dlg = null;

		String routeQualityForm = context.getString(R.string.routequality_id);
		if (routeQualityForm == null || routeQualityForm.length() == 0)
		{
			return dlg;
		}

		AlertDialog.Builder dialogBuilder = AlertDialogBuilderFactory.createAlertDialog(context);
		dialogBuilder.setTitle(R.string.feedback);

		LayoutInflater layoutInflateFactory = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		final View view = layoutInflateFactory.inflate(R.layout.feedback_positive_view, null);

		final EditText editBoxFreeText = ((EditText) view.findViewById(R.id.freetextFeedbackEditText));
		// Only explicit feedback shows the free-text field and gets a send button. Without that
		// button, cancelling is what sends the rating. The store button sends nothing, because
		// dismiss() does not fire the cancel listener.
		if (!isRelatedToLastNavigation)
		{
			editBoxFreeText.setVisibility(View.VISIBLE);
		}

		dialogBuilder.setView(view);

		if (!isRelatedToLastNavigation)
		{
			dialogBuilder.setNeutralButton(de.velravik.maptripapplib.R.string.send, new android.content.DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Sends 1.0 with the free text and an empty category text.
					RouteQualitySender sender = new RouteQualitySender(routeQualityForm);
					sender.send(
							1.0,
							NavigationController.Instance().getLastStart(),
							NavigationController.Instance().getLastDestination(),
							editBoxFreeText.getText().toString(),
							"");
					feedbackDialog.dismiss();
				}
			});
		}

		dlg = AlertDialogBuilderFactory.createDialog(dialogBuilder);

		// The click handler must close this dialog, so it is wired only after createDialog has
		// produced it.
		final Button imageButtonPlaystore = (Button) view.findViewById(R.id.switchToPlaystoreButton);
		final Dialog positiveDialog = dlg;
		imageButtonPlaystore.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(final View v)
			{
				Statistics.Instance().trackActivity("FB_SwitchedToPlaystore");
				// The map activity is started first, then the store page is opened with a URI made
				// of the app store prefix followed by this app's package name.
				Intent intent = new Intent(context, MaptripApplication.getMapActivity());
				context.startActivity(intent);
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(ResourceManager.Instance().getAppStorePrefix() + context.getPackageName()));
				context.startActivity(intent);
				v.getContext();
				positiveDialog.dismiss();
				feedbackDialog.dismiss();
			}
		});
		imageButtonPlaystore.setBackgroundResource(de.velravik.maptripapplib.R.drawable.google_play);

		// Cancelling, by back or by touching outside, submits the same positive report as the send
		// button and then hides the keyboard.
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Send the positive rating when the dialog is canceled
				RouteQualitySender sender = new RouteQualitySender(routeQualityForm);

				sender.send(
						1.0,
						NavigationController.Instance().getLastStart(),
						NavigationController.Instance().getLastDestination(),
						editBoxFreeText.getText().toString(),
						"");

				// Hide virtual keyboard
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editBoxFreeText.getWindowToken(), 0);

			}
		});

		dlg.setOnDismissListener(new android.content.DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// Kill the main feedback dialog
				if (feedbackDialog != null)
					feedbackDialog.dismiss();
			}
		});

		try
		{
			dlg.show();
		}
		catch (final Exception e)
		{

		}

		return dlg;
	}
}
