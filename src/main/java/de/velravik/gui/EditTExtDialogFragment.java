package de.velravik.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import de.velravik.maptripapplib.R;

/**
 * Dialog with a single text box that reports OK and Cancel to the hosting activity, which reads
 * the entered text back through getEditBoxValue().
 */
public class EditTExtDialogFragment extends DialogFragment
{

	/*
	 * The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks. Each method
	 * passes the DialogFragment in case the host needs to query it.
	 */
	public interface EditTextDialogListener
	{
		public void onDialogPositiveClick(DialogFragment dialog);

		public void onDialogNegativeClick(DialogFragment dialog);
	}

	// Use this instance of the interface to deliver action events
	EditTextDialogListener mListener;
	private final int DUMMY_ID_FOR_EDIT_BOX = 4711;
	private final String DIALOG_TITLE_BUNDLE_ID = "DialogTitle";

	private String editTextValue = "";
	private String dialogTitle = "";

	public EditTExtDialogFragment()
	{

	}

	/**
	 * Fragments re-created by the system use the no-argument constructor, so these values are lost
	 * then; only the title is restored from the saved state.
	 */
	public EditTExtDialogFragment(String initialEditTextValue, String setDialogTitle)
	{
		editTextValue = initialEditTextValue;
		dialogTitle = setDialogTitle;
	}

	/**
	 * Holds the initial text until OK is pressed, then the trimmed entry; Cancel leaves it
	 * unchanged.
	 */
	public String getEditBoxValue()
	{
		return editTextValue;
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState)
	{
		// Only the title is saved; the edit box keeps its own text across re-creation because it
		// has a fixed id.
		savedInstanceState.putString(DIALOG_TITLE_BUNDLE_ID, dialogTitle);
		super.onSaveInstanceState(savedInstanceState);
	}

	// Override the Fragment.onAttach() method to instantiate the
	// EditTextDialogListener
	@Override
	public void onAttach(Activity activity)
	{
		// The host activity must implement EditTextDialogListener, otherwise attaching fails with
		// a ClassCastException.
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try
		{
			// Instantiate the EditTextDialogListener so we can send events to
			// the host
			mListener = (EditTextDialogListener) activity;
		}
		catch (final ClassCastException e)
		{
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			// Overrides the constructor value; the title may be null if nothing was saved under
			// this key.
			dialogTitle = savedInstanceState.getString(DIALOG_TITLE_BUNDLE_ID);
		}

		final AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(getActivity());

		builder.setTitle(dialogTitle);
		final EditText input = new EditText(getActivity());
		// A fixed id lets the framework save and restore the typed text for this view.
		input.setId(DUMMY_ID_FOR_EDIT_BOX);
		// Keeps the input inside the dialog instead of a full-screen editor in landscape.
		input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		if (editTextValue != null)
		{
			input.setText(editTextValue);
		}

		builder.setView(input);

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog, final int id)
			{
				mListener.onDialogNegativeClick(EditTExtDialogFragment.this);
			}
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog, final int id)
			{
				// Leading and trailing blanks are dropped before the host is told.
				editTextValue = input.getText().toString().trim();
				mListener.onDialogPositiveClick(EditTExtDialogFragment.this);
			}
		});

		final Dialog dialog = AlertDialogBuilderFactory.createDialog(builder);
		// The keyboard is requested once the dialog is visible, since the edit box cannot take
		// input before then.
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(final DialogInterface dialog)
			{
				final InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(input, 0);
			}
		});
		return dialog;
	}
}
