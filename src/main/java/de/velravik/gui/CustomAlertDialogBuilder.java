/*
 * Builds dialogs on a custom layout instead of the platform AlertDialog. The constructor creates
 * one inner Dialog subclass, inflates alert_dialog into it and keeps its title, message, button
 * and content views; the overridden builder setters then fill these views and make them visible.
 * show() hands the builder to AlertDialogBuilderFactory and shows the dialog it returns. When
 * mDialog appears, its show listener plays a circular reveal and, if key events are enabled in
 * settings, links focus between the visible buttons. Button clicks, the back key, outside touches
 * and dismiss() itself run revealShow's hiding animation first and close the dialog in its
 * completion callback, while the flags behind setCancelable and setDisableDialogDismissOnButton
 * are read only when events arrive.
 */
package de.velravik.gui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.KeyHandling;
import de.velravik.util.Log;

/**
 * Overridden setters return this builder and change mDialog's views directly, so values set after
 * show() also reach the dialog on screen.
 */
public class CustomAlertDialogBuilder extends AlertDialog.Builder {
    private Context mContext;
    /**
     * Built once in the constructor; every setter and listener below works on this one instance,
     * so a builder yields a single dialog.
     */
    private Dialog mDialog;
    private TextView mTitle;
    private ImageView mIcon;
    private View mViewTitle;
    private View mTitleDivider;
    /**
     * Content container: it gets the activity background color, revealShow animates it, and its
     * visible rect decides what counts as an outside touch.
     */
    private View mRootView;
    private TextView mMessage;
    private Button mPositiveButton;
    private Button mNegativeButton;
    private Button mNeutralButton;
    /**
     * Holds custom content. setView puts a view inside it, while the list setters and
     * setView(view, true) pass it to ViewGroupUtils.replaceView together with the new view.
     */
    private ScrollView mScrollView;
    private ViewGroup mButtonPanel;

    /**
     * Set by the first outside touch that starts a hide animation, so later outside touches start
     * no more; nothing here clears it.
     */
    private boolean doingDismiss = false;
    /**
     * True after setCancelable(false). It blocks the back and escape keys and outside-touch
     * dismissal, but never changes the Dialog's own cancelable setting.
     */
    private boolean disableCancel = false;
    /**
     * Set in onShow; until then the constructor's key listener returns false and leaves keys to
     * default handling.
     */
    private boolean isOpened = false;
    /**
     * All three buttons read this when clicked: if it is true, a click only calls the listener and
     * the dialog stays open.
     */
    private boolean disableDialogDismissOnButton = false;

    /**
     * A theme of zero or below selects AppTheme_CustomDialog; super gets only the context, so the
     * theme matters only for mDialog.
     */
    public CustomAlertDialogBuilder(Context context, int theme) {
        super(context);
        mContext = context;

        if (theme <= 0) {
            theme = R.style.AppTheme_CustomDialog;
        }

        mDialog = new iwDialog(context, theme);
        // The layout's title_container takes the place of the window title; requestWindowFeature
        // has to come before setContentView, which would otherwise throw.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.alert_dialog);

        mTitle = (TextView)mDialog.findViewById(R.id.alertTitle);
        mIcon = (ImageView)mDialog.findViewById(R.id.icon);
        mViewTitle = mDialog.findViewById(R.id.title_container);
        mTitleDivider = mDialog.findViewById(R.id.titleDivider);
        mRootView = mDialog.findViewById(R.id.dialog_container);
        mMessage = (TextView)mDialog.findViewById(R.id.message);
        mPositiveButton = (Button)mDialog.findViewById(R.id.positive_button);
        mNegativeButton = (Button)mDialog.findViewById(R.id.negative_button);
        mNeutralButton = (Button)mDialog.findViewById(R.id.neutral_button);
        mScrollView = (ScrollView)mDialog.findViewById(R.id.scrollView);
        mButtonPanel = (ViewGroup)mDialog.findViewById(R.id.buttonPanel);

        // -1 means no color is configured; any other value goes straight to setBackgroundColor as
        // a color value, not as a resource id.
        int color = ResourceManager.Instance().getActivityBackgroundColorRes();
        if (color != -1) {
            mRootView.setBackgroundColor(color);
        }

        // A fully transparent window background leaves only mRootView's own background visible, so
        // the circular reveal shapes what the user sees.
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mDialog.getWindow().setDimAmount(0.80F);
        }

        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                isOpened = true;

                // Open animation with no callback, since nothing has to follow it.
                revealShow(true, null);

                //init dialog keyhandling
                if (AppSettingsManager.Instance() != null && AppSettingsManager.Instance().useKeyEvents()) {
                    boolean posVisible = mPositiveButton.getVisibility() != View.GONE;
                    boolean negVisible = mNegativeButton.getVisibility() != View.GONE;
                    boolean neuVisible = mNeutralButton.getVisibility() != View.GONE;

                    // Focus is requested in the order message, negative, neutral, positive, and
                    // each later request takes it from the earlier one. With all three buttons
                    // shown, the positive button ends up focused; the message keeps focus only
                    // when no button is visible.
                    if(mMessage.getVisibility() != View.GONE) {
                        mMessage.requestFocus();
                    }
                    //setup navi
                    if(negVisible) {
                        // The negative button gets -1 on the left; on the right it gets the
                        // neutral button's id, or the positive one's when neutral is gone.
                        KeyHandling.setNextFocusLeftRight(mNegativeButton, -1, neuVisible ? (mNeutralButton.getId()) : (mPositiveButton.getId()));
                        mNegativeButton.requestFocus();
                    }
                    if(neuVisible) {
                        KeyHandling.setNextFocusLeftRight(mNeutralButton, negVisible ? (mNegativeButton.getId()) : (-1), posVisible ? (mPositiveButton.getId()) : (-1));
                        mNeutralButton.requestFocus();
                    }
                    if(posVisible) {
                        // The positive button's left side points to neutral if visible, otherwise
                        // to the negative button's id; its right side gets -1.
                        KeyHandling.setNextFocusLeftRight(mPositiveButton, neuVisible ? (mNeutralButton.getId()) : (mNegativeButton.getId()), -1);
                        mPositiveButton.requestFocus();
                    }
                }
            }
        });

        // setOnKeyListener and setAdapter replace this listener entirely, and with it the back-key
        // animation and the disableCancel check below.
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //if disabled return true
                //true means block event propagation
                if (disableCancel && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)) {
                    return true;
                }

                if (!isOpened) {
                    return false;
                }

                boolean ret = true;
                Log.i("CustomAlertDialog", "KEY detected " + event);

                //intercept key back
                //replace standard handling with animated dismiss
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    Log.i("CustomAlertDialog", "BACK KEY detected");

                    // The runnable calls iwDialog.dismiss, which plays the hide animation once
                    // more while the dialog is still showing, and only then performs the real
                    // dismiss.
                    revealShow(false, new Runnable() {
                        @Override
                        public void run() {
                            mDialog.dismiss();
                        }
                    });

                    //consume event
                    return true;
                }

                // The scroll view gets the event first. Only if it declines does root navigation
                // decide the result; otherwise ret stays true and the event is consumed.
                if (!KeyHandling.handleKeyNavigationScrollView(mScrollView, event)) {
                    ret = KeyHandling.handleKeyNavigation(mRootView, event);
                }

                //true means block event propagation
                return ret;
            }
        });

        // The platform cancel flags are set to true once here; the overridden setCancelable only
        // flips disableCancel and never touches them.
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setCancelable(true);

        // The title container stays hidden until setTitle or setIcon shows it.
        showTitle(false);
    }

    @Override
    public AlertDialog.Builder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
        // Replaces the constructor's key listener, so back-key animation, disableCancel blocking
        // and scroll navigation stop unless the new listener provides them.
        mDialog.setOnKeyListener(onKeyListener);

        return this;
    }

    /**
     * if set. On button press listeners are get called but the dismissOnButton event is not generated
     * @param disable
     */
    public void setDisableDialogDismissOnButton(boolean disable) {
        // May be called before or after the buttons are added, because the click listeners read
        // the field at click time.
        disableDialogDismissOnButton = disable;
    }

    public CustomAlertDialogBuilder(Context context) {
        this(context, -1);
    }

    // shows or hides the title container
    private void showTitle(boolean showTitle) {
        if (showTitle) {
            mViewTitle.setVisibility(View.VISIBLE);
        } else {
            mViewTitle.setVisibility(View.GONE);
        }
    }

    public Dialog getDialog() {
        return mDialog;
    }

    public void setTitleCentered() {
        // Casting mViewTitle to LinearLayout requires title_container in alert_dialog to be a
        // LinearLayout; anything else throws ClassCastException.
        mTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        ((LinearLayout)mViewTitle).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }

    public void enableTitleDivider() {
        // The null check allows a layout that has no titleDivider view.
        if (mTitleDivider != null) {
            mTitleDivider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public CustomAlertDialogBuilder setCancelable(boolean canceled) {
        // Stores only the inverted flag. The key listener and dialogTouchEvent check it, while
        // mDialog.setCancelable stays at the constructor's true.
        disableCancel = !canceled;
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setTitle(int textId) {
        // A resource id always shows the title container.
        showTitle(true);
        mTitle.setText(textId);
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setTitle(CharSequence text) {
        // A null title hides the container again, so setTitle(null) undoes an earlier title.
        showTitle(text != null);
        mTitle.setText(text);
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setMessage(int textId) {
        // The message view is only made visible here, and onShow checks this visibility to decide
        // whether the message may take focus.
        mMessage.setVisibility(View.VISIBLE);
        mMessage.setText(textId);
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setMessage(CharSequence text) {
        mMessage.setVisibility(View.VISIBLE);
        mMessage.setText(text);
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setIcon(int drawableResId) {
        // An icon alone is enough to show the title container, even with no title text.
        showTitle(true);
        mIcon.setImageResource(drawableResId);
        mIcon.setVisibility(View.VISIBLE);
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setIcon(Drawable icon) {
        showTitle(true);
        mIcon.setImageDrawable(icon);
        mIcon.setVisibility(View.VISIBLE);
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setPositiveButton(CharSequence text, final DialogInterface.OnClickListener listener) {
        // Any button makes the whole panel visible; calling again replaces both the text and the
        // click listener.
        mButtonPanel.setVisibility(View.VISIBLE);
        mPositiveButton.setText(text);
        mPositiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checked on each click: with the flag set, the listener is told at once and the
                // dialog stays open.
                if (disableDialogDismissOnButton) {
                    if (listener != null) {
                        listener.onClick((DialogInterface)mDialog, DialogInterface.BUTTON_POSITIVE);
                    }
                } else {
                    // Otherwise the hide animation runs first. The listener runs after dismiss()
                    // returns, which on API 21 and up is before the window goes away, because
                    // iwDialog.dismiss animates once more.
                    revealShow(false, new Runnable() {
                        @Override
                        public void run() {
                            mDialog.dismiss();
                            if (listener != null) {
                                listener.onClick((DialogInterface)mDialog, DialogInterface.BUTTON_POSITIVE);
                            }
                        }
                    });
                }
            }
        });

        mPositiveButton.setVisibility(View.VISIBLE);

        return this;
    }

    @Override
    public CustomAlertDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        // The text is resolved from the context right away and then treated like any other text.
        return setPositiveButton(mContext.getString(textId), listener);
    }

    @Override
    public CustomAlertDialogBuilder setNegativeButton(CharSequence text, final DialogInterface.OnClickListener listener) {
        // Same flow as setPositiveButton, except that the listener gets BUTTON_NEGATIVE.
        mButtonPanel.setVisibility(View.VISIBLE);
        mNegativeButton.setText(text);
        mNegativeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (disableDialogDismissOnButton) {
                    if (listener != null) {
                        listener.onClick((DialogInterface)mDialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                } else {
                    revealShow(false, new Runnable() {
                        @Override
                        public void run() {
                            mDialog.dismiss();
                            if (listener != null) {
                                listener.onClick((DialogInterface)mDialog, DialogInterface.BUTTON_NEGATIVE);
                            }
                        }
                    });
                }
            }
        });

        mNegativeButton.setVisibility(View.VISIBLE);

        return this;
    }

    @Override
    public CustomAlertDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        // Resolves the resource to a string through the context and delegates to the text variant.
        return setNegativeButton(mContext.getString(textId), listener);
    }

    @Override
    public CustomAlertDialogBuilder setOnCancelListener(final DialogInterface.OnCancelListener listener) {
        // Wraps the caller's listener. A cancel starts the hide animation without a callback and
        // then tells the caller at once, not after the animation ends.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                Log.i("CustomAlertDialogBuilder", "onCancel");
                revealShow(false, null);
                if (listener != null) {
                    listener.onCancel(dialog);
                }
            }
        });

        return this;
    }

    @Override
    public CustomAlertDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
        // Passed straight to mDialog, so it fires once Dialog.dismiss really runs, after any hide
        // animation.
        mDialog.setOnDismissListener(listener);
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setNeutralButton(CharSequence text, final DialogInterface.OnClickListener listener) {
        // Same flow as setPositiveButton, except that the listener gets BUTTON_NEUTRAL.
        mButtonPanel.setVisibility(View.VISIBLE);
        mNeutralButton.setText(text);
        mNeutralButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (disableDialogDismissOnButton) {
                    if (listener != null) {
                        listener.onClick((DialogInterface)mDialog, DialogInterface.BUTTON_NEUTRAL);
                    }
                } else {
                    revealShow(false, new Runnable() {
                        @Override
                        public void run() {
                            mDialog.dismiss();
                            if (listener != null) {
                                listener.onClick((DialogInterface)mDialog, DialogInterface.BUTTON_NEUTRAL);
                            }
                        }
                    });
                }
            }
        });

        mNeutralButton.setVisibility(View.VISIBLE);

        return this;
    }

    @Override
    public CustomAlertDialogBuilder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
        return setNeutralButton(mContext.getString(textId), listener);
    }

    @Override
    public CustomAlertDialogBuilder setView(View view) {
        // ScrollView accepts a single child, so the old content must be removed before addView;
        // repeated calls therefore swap the content instead of stacking it.
        mScrollView.removeAllViews();
        mScrollView.addView(view);

        return this;
    }

    public CustomAlertDialogBuilder setView(View view, boolean replace) {
        // With replace set to true, the scroll view and the new view go to
        // ViewGroupUtils.replaceView instead of nesting the view inside the scroll view; false is
        // the same as setView(view).
        if (replace) {
            ViewGroupUtils.replaceView(mScrollView, view);
        } else {
            return setView(view);
        }

        return this;
    }

    @Override
    public CustomAlertDialogBuilder setAdapter(ListAdapter adapter, final DialogInterface.OnClickListener listener) {
        Resources res = mContext.getResources();

        // A new ListView is made on each call and goes to replaceView with the scroll view, like
        // the choice-list setters below.
        final ListView listView = new ListView(mContext, null, R.style.CustomDialogListView);
        listView.setAdapter(adapter);

        // Here the value is a color resource id resolved through getColor. Only positive values
        // change the divider, so 0 or -1 keep the style's divider and height.
        int color = ResourceManager.Instance().getAlertDialogListDividerColor();
        if (color > 0) {
            listView.setDivider(new ColorDrawable(res.getColor(color)));
            listView.setDividerHeight(ResourceManager.Instance().getAlertDialogListDividerHeight());
        }

        // A null listener leaves item clicks unhandled. Otherwise the clicked position is passed
        // as which, and the dialog stays open.
        if (listener != null) {
            listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    listener.onClick(mDialog, i);
                }
            });
        }

        // Replaces the constructor's key listener, so back and escape are no longer intercepted
        // here.
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean ret = true;
                // Left/right list navigation goes first, then root navigation. If both decline, an
                // Enter key-down clicks the selected row, and the method still returns false so
                // the event propagates.
                if (!KeyHandling.handleLeftRightListNavigation(event, listView, false)) {
                    if (!KeyHandling.handleKeyNavigation(mRootView, event)) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                            View v = listView.getSelectedView();
                            if (v != null) {
                                v.performClick();
                            }
                        }
                        ret = false;
                    }
                }

                return ret;
            }
        });

        ViewGroupUtils.replaceView(mScrollView, listView);

        return this;
    }

    @Override
    public CustomAlertDialogBuilder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, final DialogInterface.OnMultiChoiceClickListener listener) {

        // The caller's checkedItems array is kept by reference, so each toggle is written into it;
        // a null array becomes a new all-false array of items.length entries.
        final iwMultiChoiceArrayAdapter adapter = new iwMultiChoiceArrayAdapter(items, checkedItems, R.layout.alert_dialog_multichoice_item_view, mContext, listener);
        ListView listView = new ListView(mContext, null, R.style.CustomDialogListView);
        listView.setAdapter(adapter);

        int color = ResourceManager.Instance().getAlertDialogListDividerColor();
        if (color > 0) {
            listView.setDivider(new ColorDrawable(mContext.getResources().getColor(color)));
            listView.setDividerHeight(ResourceManager.Instance().getAlertDialogListDividerHeight());
        }

        ViewGroupUtils.replaceView(mScrollView, listView);

        return this;
    }

    @Override
    public CustomAlertDialogBuilder setSingleChoiceItems(int itemsId, int checkedItem, DialogInterface.OnClickListener listener) {
        // Loads the string array from resources and delegates to the CharSequence variant.
        return setSingleChoiceItems(mContext.getResources().getStringArray(itemsId), checkedItem, listener);
    }

    @Override
    public CustomAlertDialogBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {

        // checkedItem is compared with each position, so -1 or any out-of-range value leaves no
        // row checked.
        iwSingleChoiceArrayAdapter adapter = new iwSingleChoiceArrayAdapter(items, checkedItem, R.layout.alert_dialog_singlechoice_item_view, mContext, listener);
        ListView listView = new ListView(mContext, null, R.style.CustomDialogListView);
        listView.setAdapter(adapter);

        int color = ResourceManager.Instance().getAlertDialogListDividerColor();
        if (color > 0) {
            listView.setDivider(new ColorDrawable(mContext.getResources().getColor(color)));
            listView.setDividerHeight(ResourceManager.Instance().getAlertDialogListDividerHeight());
        }

        ViewGroupUtils.replaceView(mScrollView, listView);

        return this;
    }

    @Override
    public AlertDialog show() {
        // The factory builds the dialog from this builder. This method always returns null, so
        // callers can reach the dialog only through getDialog().
        Dialog dlg = AlertDialogBuilderFactory.createDialog(this);

        dlg.show();

        return null;
    }

    @Override
    public AlertDialog create() {
        // Always throws; only show() and getDialog() produce a dialog from this builder.
        throw new RuntimeException("Don't use create with custom dialog");
    }

    /**
     * Rows keep no state of their own: each getView reads the checkbox state from the shared
     * selected array, so rebuilt rows show the right state.
     */
    private class iwMultiChoiceArrayAdapter extends ArrayAdapter<CharSequence> implements View.OnClickListener {
        private Context context;
        private int resId;
        private boolean[] selected;
        private DialogInterface.OnMultiChoiceClickListener listener;

        public iwMultiChoiceArrayAdapter(CharSequence[] objects, boolean[] selected, int resl, Context ctx, DialogInterface.OnMultiChoiceClickListener l) {
            super(ctx, resl, objects);
            this.context = ctx;
            this.resId = resl;
            this.selected = selected != null ? selected : new boolean[objects.length];
            this.listener = l;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // convertView is ignored, so every call inflates a fresh row.
            View row = inflater.inflate(resId, parent, false);
            row.setBackgroundResource(R.drawable.selector_default_list);

            final TextView tv = (TextView)row.findViewById(R.id.item);
            tv.setText(this.getItem(position));

            final CheckBox tb = (CheckBox)row.findViewById(R.id.ckbox);
            tb.setChecked(selected[position]);

            View.OnClickListener rowClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Toggle the array first, then force the checkbox to match. A CheckBox clicked
                    // directly has already toggled itself before this runs, and setChecked keeps
                    // it in line with the array.
                    selected[position] = !selected[position];
                    tb.setChecked(selected[position]);

                    if (listener != null) {
                        // getDialog() is the outer builder's method and passes mDialog; the dialog
                        // stays open after a toggle.
                        listener.onClick(getDialog(), position, selected[position]);
                    }
                }
            };

            row.setOnClickListener(rowClickListener);
            tv.setOnClickListener(rowClickListener);
            tb.setOnClickListener(rowClickListener);

            return row;
        }

        @Override
        public void onClick(View v) {

        }

    }

    /**
     * Adapter for single-choice rows. A click makes its position the selected one and redraws the
     * rows, so the mark moves to it, then reports it to the listener.
     */
    private class iwSingleChoiceArrayAdapter extends ArrayAdapter<CharSequence> implements View.OnClickListener {
        private Context context;
        private int resId;
        private int selected;
        private DialogInterface.OnClickListener listener;

        public iwSingleChoiceArrayAdapter(CharSequence[] objects, int selectedItem, int resl, Context ctx, DialogInterface.OnClickListener l) {
            super(ctx, resl, objects);
            this.context = ctx;
            this.resId = resl;
            this.selected = selectedItem;
            this.listener = l;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Casting to Activity requires the builder's context to be an Activity; any other
            // context throws ClassCastException here.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            View row = inflater.inflate(resId, parent, false);

            row.setId(position);
            // Overwritten by rowClickListener below; the adapter's own empty onClick never runs.
            row.setOnClickListener(this);

            row.setBackgroundResource(R.drawable.selector_default_list);

            TextView tv = (TextView)row.findViewById(R.id.item);
            tv.setText(this.getItem(position));

            final RadioButton tb = (RadioButton)row.findViewById(R.id.ckbox);
            tb.setChecked(position == selected);
            // The radio button takes no clicks of its own. Its state comes only from getView, so a
            // click moves the mark by redrawing the list.
            tb.setClickable(false);

            View.OnClickListener rowClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selected = position;
                    notifyDataSetChanged();

                    if (listener != null) {
                        // The listener gets mDialog through the outer getDialog(); a pick does not
                        // close the dialog.
                        listener.onClick(getDialog(), position);
                    }
                }
            };

            row.setOnClickListener(rowClickListener);
            tv.setOnClickListener(rowClickListener);
            tb.setOnClickListener(rowClickListener);

            return row;
        }

        @Override
        public void onClick(View v) {

        }

    }

    /*
     * Circular reveal (open) or hide (close) animation of the dialog content on api >= level 21,
     * runs the given callback when finished
     */
    private void revealShow(final boolean open, final Runnable run) {
        // Below API 21 there is no circular reveal: the callback runs at once, and the views stay
        // as they are.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (run != null) {
                run.run();
            }
            return;
        }


        Log.i("CustomAlertDialog", "revealShow " + open);
        try {
            final View view = mRootView;

            int w = view.getWidth();
            int h = view.getHeight();

            // The open path never runs the callback; both callers pass null for it.
            if (open) {
                // The radius is half the view's diagonal. For 600 by 800, sqrt(90000 + 160000) =
                // 500, the distance from the center to each corner, so the circle just covers the
                // view.
                float maxRadius = (float)Math.sqrt(w*w/4 + h*h/4);
                Animator revealAnimator = ViewAnimationUtils.createCircularReveal(view, w / 2, h / 2, 0, maxRadius);
                // Made visible before start, so a view left INVISIBLE by an earlier hide shows
                // again during the reveal.
                view.setVisibility(View.VISIBLE);
                revealAnimator.start();
            } else {
                float maxRadius = (float)Math.sqrt(w*w/4 + h*h/4);
                // The circle shrinks from the half diagonal to zero, and the callback waits for
                // the end of the animation.
                Animator anim = ViewAnimationUtils.createCircularReveal(view, w / 2, h / 2, maxRadius, 0);
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        view.setVisibility(View.INVISIBLE); //clear hw accl buffer
                        if (run != null) {
                            run.run();
                        }
                    }
                });
                anim.start();
            }
        } catch (Exception ex) {
            // If the animator can't be created or started, the callback still runs, so a pending
            // dismiss goes through without animation.
            ex.printStackTrace();
            if (run != null) {
                run.run();
            }
        }
    }

    /**
     * Handle click outside of the ROOT DIALOG RECt
     * @param me from own DialogEvent
     * @return true if the touch was outside of the dialog content
     */
    public boolean dialogTouchEvent(MotionEvent me) {
        // getLocalVisibleRect gives the root view's visible part in its own coordinates; a touch
        // outside that rect counts as outside the dialog.
        Rect r = new Rect();

        mRootView.getLocalVisibleRect(r);
        if (!r.contains((int)me.getX(), (int)me.getY())) {
            // Only the first outside touch starts a hide animation; doingDismiss blocks any more,
            // and with cancel disabled none starts at all.
            if (!doingDismiss) {
                if (!disableCancel) {
                    doingDismiss = true;
                    revealShow(false, new Runnable() {
                        @Override
                        public void run() {
                            mDialog.dismiss();
                        }
                    });
                }
            }
            // Every outside touch is reported as handled, even when no dismiss starts.
            return true;
        }
        return false;
    }

    /*
     * Custom Dialog class, to use custom event handling (click outside)
     */
    private class iwDialog extends Dialog {

        public iwDialog(Context context) {
            super(context);
        }

        public iwDialog(Context context, int theme) {
            super(context, theme);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // super.onTouchEvent is not called, so Dialog's built-in cancel on outside touch does
            // not run; dialogTouchEvent decides instead and honors disableCancel.
            return dialogTouchEvent(event);
        }

        /*
         * Helper to replace dismiss with delayed dismiss call
         */
        @Override
        public void dismiss() {
            Log.i("CustomAlertDialogBuilder", "dismiss");

            // A dialog that isn't showing is dismissed at once because there is nothing to
            // animate; otherwise the hide animation runs first.
            if (!isShowing()) {
                realDismiss();
            } else {
                revealShow(false, new Runnable() {
                    @Override
                    public void run() {
                        realDismiss();
                    }
                });
            }
        }

        private void realDismiss() {
            // Reaches Dialog.dismiss directly, so the runnable above doesn't loop back into the
            // animated dismiss().
            super.dismiss();
        }
    }
}
