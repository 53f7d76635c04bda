/*
 * Each of the three constructors mirrors a platform Dialog constructor and then passes the new
 * instance to MySpinHelper.registerMySpinDialog. This is the same call that
 * AlertDialogBuilderFactory makes for dialogs built from a builder.
 */
package de.velravik.gui;

import android.app.Dialog;
import android.content.Context;

import de.velravik.external.myspin.MySpinHelper;

/**
 * Dialog that registers itself with MySpin when it is created.
 */

public class AppDialog extends Dialog
{

    public AppDialog(Context context)
    {
        super(context);
        MySpinHelper.registerMySpinDialog(this);
    }

    public AppDialog(Context context, int themeResId)
    {
        super(context, themeResId);
        MySpinHelper.registerMySpinDialog(this);
    }

    public AppDialog(Context context, boolean cancelable, OnCancelListener cancelListener)
    {
        super(context, cancelable, cancelListener);
        MySpinHelper.registerMySpinDialog(this);
    }    
}
