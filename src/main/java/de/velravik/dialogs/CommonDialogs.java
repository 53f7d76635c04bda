package de.velravik.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.maptrip.MaptripApplication;
import de.velravik.maptripapplib.R;
import de.velravik.settings.AppSettingsManager;

public class CommonDialogs {


    /**
     * Offers to switch to onboard map mode.
     *
     * On confirmation the map mode is set to onboard and the map activity
     * is started again with the map download option.
     */
    public static void showOnlyOnboardDialog(final Activity activity){
        AlertDialog.Builder adb = AlertDialogBuilderFactory.createAlertDialog(activity);

        adb.setTitle(activity.getString(R.string.offboard));
        adb.setMessage(activity.getString(R.string.settings_onboard_only_message));

        adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The onboard setting is saved before the restart so the new map activity already
                // starts in that mode.
                AppSettingsManager.Instance().setMapModeOnboard(true);
                //restart App
                Intent restart = new Intent(activity, MaptripApplication.getMapActivity());
                restart.putExtra("map_download", true);
                // With no history the restarted activity is not kept on the back stack once the
                // user leaves it.
                restart.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                activity.startActivity(restart);

                // Finishing the current activity leaves the restarted one as the only map screen.
                activity.finish();
            }
        });

        adb.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        // Unlike the other dialogs here, show is not wrapped, so an exception from it reaches the
        // caller.
        adb.show();
    }

    /**
     * Just show Message that no Network is available
     */
    public static void showNoNetworkDialog(final Activity activity){
        AlertDialog.Builder lowerAdb = AlertDialogBuilderFactory.createAlertDialog(activity);
        lowerAdb.setTitle(R.string.network_title);
        lowerAdb.setMessage(R.string.network_message_no_exit);
        // A null listener means the button only closes the dialog.
        lowerAdb.setNeutralButton(R.string.ok, null);
        // Failures while showing are swallowed, so a dialog that cannot be shown is silently
        // skipped.
        try {
            lowerAdb.show();
        }catch (Exception e){
        }
    }

    /**
     * Informs that no network is available; the dialog cannot be cancelled.
     *
     * @param activity
     * @param onDissmiss listener to be call onDismiss or null
     */
    public static void showNoNetworkDialogExit(final Activity activity, final DialogInterface.OnDismissListener onDissmiss){
        final AlertDialog.Builder lowerAdb = AlertDialogBuilderFactory.createAlertDialog(activity);
        lowerAdb.setTitle(R.string.network_title);
        lowerAdb.setMessage(R.string.network_message);
        lowerAdb.setNeutralButton(R.string.ok, null);
        // Back and outside taps do not close it; only the OK button dismisses it and so triggers
        // the dismiss listener.
        lowerAdb.setCancelable(false);

        // The dialog is created from the builder so the dismiss listener can be attached before it
        // is shown.
        final Dialog dialog = AlertDialogBuilderFactory.createDialog(lowerAdb);
        dialog.setOnDismissListener(onDissmiss);
        try {
            dialog.show();
        }catch (Exception e){
        }
    }

    /**
     * Simple information dialog, that the start was not possible.
     *
     * @param activity
     */
    public static void showFollowStartedErrorDialog(final Activity activity) {
        AlertDialog.Builder lowerAdb = AlertDialogBuilderFactory.createAlertDialog(activity);
        lowerAdb.setTitle(R.string.error);
        lowerAdb.setMessage(R.string.map_fmr_no_route);
        lowerAdb.setNeutralButton(R.string.ok, null);
        try {
            lowerAdb.show();
        }catch (Exception e){
        }
    }

    /**
     * Show Dialog asking to deactivate USB
     *
     * @param activity
     * @param onDissmiss listener to be call onDismiss or null
     */
    public static void showDeactivateUsbDialog(final Activity activity,final DialogInterface.OnDismissListener onDissmiss){
        AlertDialog.Builder adb = AlertDialogBuilderFactory.createAlertDialog(activity);
        adb.setMessage(R.string.deactivate_usb);
        adb.setTitle(R.string.usb_connection);
        adb.setCancelable(false);
        adb.setNeutralButton(R.string.ok, null);

        // Same pattern as the exit dialog: not cancellable, and onDissmiss runs once OK closes it.
        final Dialog dialog = AlertDialogBuilderFactory.createDialog(adb);
        dialog.setOnDismissListener(onDissmiss);
        try {
            dialog.show();
        }catch (Exception e){
        }
    }

    /**
     * onYes runs only on the yes button; no just closes the dialog.
     */
    public static void showDoSureExitDialog(final Activity activity, DialogInterface.OnClickListener onYes) {
        AlertDialog.Builder lowerAdb = AlertDialogBuilderFactory.createAlertDialog(activity);
        lowerAdb.setMessage(R.string.sure_exit);
        lowerAdb.setPositiveButton(R.string.yes, onYes);
        lowerAdb.setNegativeButton(R.string.no, null);
        try {
            lowerAdb.show();
        }catch (Exception e){
        }
    }

}
