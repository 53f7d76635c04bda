/*
 * Chooses between the app's CustomAlertDialogBuilder and the platform AlertDialog.Builder, based
 * on a ResourceManager setting. It also turns either builder into a Dialog that is registered with
 * MySpinHelper. Callers should go through createDialog rather than calling create() themselves, so
 * that the dialog gets registered.
 */
package de.velravik.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import de.velravik.external.myspin.MySpinHelper;
import de.velravik.resource.ResourceManager;

public class AlertDialogBuilderFactory
{
    public static AlertDialog.Builder createAlertDialog(Context context)
    {
        return ResourceManager.Instance().useCustomAlertDialog() ? new CustomAlertDialogBuilder(context) : new AlertDialog.Builder(context);
    }

    public static AlertDialog.Builder createAlertDialog(Context context, int theme)
    {
        return ResourceManager.Instance().useCustomAlertDialog() ? new CustomAlertDialogBuilder(context, theme) : new AlertDialog.Builder(context, theme);
    }
    
    /**
     * A custom builder supplies its dialog through getDialog, and any other builder through
     * create(); both branches then register the result.
     */
    public static Dialog createDialog(AlertDialog.Builder builder)
    {
        final Dialog dlg;
        if(builder instanceof CustomAlertDialogBuilder)
        {
            CustomAlertDialogBuilder customBuilder = (CustomAlertDialogBuilder)builder;
            dlg = customBuilder.getDialog();            
            MySpinHelper.registerMySpinDialog(dlg);            
        }
        else
        {
            dlg = builder.create();            
            MySpinHelper.registerMySpinDialog(dlg);            
        }
        return dlg;
    }
    

}
