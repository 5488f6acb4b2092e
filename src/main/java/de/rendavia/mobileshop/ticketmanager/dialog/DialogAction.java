/*
 * Turns a dialog button click into a call to the subclass's execute with the dialog, ignoring
 * which button was pressed; subclasses reach the Context given at construction through getContext.
 */
package de.rendavia.mobileshop.ticketmanager.dialog;

import android.content.Context;
import android.content.DialogInterface;

public abstract class DialogAction implements DialogInterface.OnClickListener {
    private final Context mContext;

    public DialogAction(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        execute(dialog);
    }

    public static DialogAction createFromIdentifier(Context context, String actionIdentifier) {
        return null;
    }

    protected abstract void execute(final DialogInterface dialog);
}
