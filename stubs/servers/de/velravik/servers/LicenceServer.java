// Stand-in for the licence server (setting server_license, http://<host>/IWLicensing/...), which can't be had.
package de.velravik.servers;

/**
 * The licence server, which grants nothing: it refuses every request. A licence query gets no
 * navigations, no days of online maps and the reason; a voucher is unknown; a store purchase or
 * the start of a test period is not registered; no subscription is listed; a guidance log is not
 * taken.
 */
public class LicenceServer extends LocalServer {

	/** The error code of a refused request (an unknown voucher, a purchase not registered). */
	public static final int REFUSED = 2;

	@Override
	protected Response serve(Request request) {
		String command = request.path.substring(request.path.lastIndexOf('/') + 1);
		String device = esc(request.param("id"));
		if (command.equals("licenseData.xml"))
			return xml("<Licence><count>0</count><remaining_offboards_days>0</remaining_offboards_days><message>No licence for the device "
					+ device + ".</message></Licence>");
		if (command.equals("voucher.xml"))
			return xml("<voucher><errorcode>" + REFUSED + "</errorcode></voucher>");
		if (command.equals("iap_playstore_purchase.xml") || command.equals("iap_test.xml"))
			return xml("<Message><code>" + REFUSED + "</code><text>No licence for " + esc(request.param("iap"))
					+ " on the device " + device + ".</text><iap>" + esc(request.param("iap")) + "</iap></Message>");
		if (command.equals("iap_info.xml"))
			return xml("<iapProducts></iapProducts>");
		if (command.equals("log.xml"))
			return xml("<RequestCommand><cmd>refused</cmd><id>" + device + "</id></RequestCommand>");
		return text(404, "unknown command " + command);
	}
}
