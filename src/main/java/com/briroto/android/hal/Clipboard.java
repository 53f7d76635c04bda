/*
 * Copies a string to the Android clipboard through the system ClipboardManager, using the context
 * given at construction.
 */
package com.briroto.android.hal;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Puts text on the system clipboard.
 */
public class Clipboard
{
    Clipboard(Context context)
    {
        _context = context;
    }

    public void copy(String text)
    {
        ClipboardManager manager = (ClipboardManager) _context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a clipboard service the copy is skipped and no error is raised.
        if (manager != null)
        {
            // The text serves as both the clip's label and its content.
            manager.setPrimaryClip(ClipData.newPlainText(text, text));
        }
    }

    private final Context _context;
}
