/*
 * Callback for hosted dialog fragments, keyed by dialog id: one call when a dialog is dismissed,
 * one when it sends a text message.
 */
package de.velravik.maptrip;

/**
 * Implemented by activities that host dialog fragments; the dialogs report back by their dialog
 * id (see the DIALOG_FRAGMENT_* ids in util.Constants).
 */
public interface IDialogFragmentListener {

	void onDismissDialogFragment(int dialogID);

	void onSendMessageFromFragment(int dialogID, String msg);
}
