/*
 * Shows a dialog built in code, a GTimerView above an OK button, and reports the picked duration.
 * The duration lives in the view while the view exists and in _duration otherwise: onCreateView
 * seeds the view from _duration, onDestroyView copies the value back, and getDuration reads
 * whichever is current. Clicking OK calls the listener first, then dismisses only if
 * setDismissOnConfirm(true) was called.
 */
package com.briroto.android.controls;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Dialog in which the user picks a sharing duration on the timer dial and confirms it. The
 * listener is told on confirmation; getDuration then gives the picked duration.
 */
public class GTimePickerFragment extends DialogFragment
{
    /**
     * Told when the user confirms the picked duration.
     */
    public interface OnConfirmedListener
    {
        void onConfirmed(GTimePickerFragment fragment);
    }

    /**
     * Duration shown when the dialog opens: one hour.
     */
    private static final int DEFAULT_DURATION = 60 * 60 * 1000;

    private GTimerView _timerView;
    private OnConfirmedListener _listener;
    /**
     * False by default, so the dialog stays open after OK unless the caller enables dismissal.
     */
    private boolean _dismissOnConfirm;
    private int _duration = DEFAULT_DURATION;

    public void setDismissOnConfirm(boolean dismissOnConfirm)
    {
        _dismissOnConfirm = dismissOnConfirm;
    }

    public void setOnConfirmedListener(OnConfirmedListener listener)
    {
        _listener = listener;
    }

    /**
     * The picked duration in milliseconds.
     */
    public int getDuration()
    {
        // The live view covers the open dialog; _duration covers the time before onCreateView and
        // after onDestroyView. For example, it returns 3600000 if the dialog was never shown.
        return (null != _timerView) ? _timerView.getDuration() : _duration;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Context context = getActivity();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        _timerView = new GTimerView(context);
        // Seeds the dial from _duration, so a recreated view shows the last picked value instead
        // of the one-hour default.
        _timerView.setDurationMode(_duration);
        layout.addView(_timerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button confirm = new Button(context);
        confirm.setText(android.R.string.ok);
        confirm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                confirm();
            }
        });
        layout.addView(confirm, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    @Override
    public void onDestroyView()
    {
        // Keeps the picked duration for a later getDuration.
        _duration = _timerView.getDuration();
        // With the reference cleared, getDuration falls back to the value saved just above.
        _timerView = null;
        super.onDestroyView();
    }

    private void confirm()
    {
        if (null != _listener)
        {
            // The listener runs before dismiss, while the view still exists, so a getDuration call
            // inside onConfirmed reads the dial directly.
            _listener.onConfirmed(this);
        }
        if (_dismissOnConfirm)
        {
            dismiss();
        }
    }
}
