/*
 * Provides a deprecated AlertDialog subclass with one positive button, plus static helpers that
 * make a builder carrying a single neutral button. The constructors store a title, a message and a
 * click listener in fields, and onCreate copies them onto the dialog. Subclasses can override
 * onClick or replace the listener before the dialog is shown.
 */
package de.rendavia.mobileshop.ticketmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import de.tickeos.mobileshop.ticketmanager.moovel.R;

/**
 * Standard AlertDialog, just showing a message with a simple button.
 */
public abstract class CustomDialog extends AlertDialog implements
        android.content.DialogInterface.OnClickListener {

    /**
     * Listener for the positive button that onCreate installs. The constructors default it to this
     * dialog, whose onClick does nothing.
     */
    @Deprecated
    protected OnClickListener mOnClickListener;

    /**
     * Builds an TicketManagerDialog.
     *
     * @param context
     * @return
     */
    public static Builder build(Context context) {
        Builder builder = new AlertDialog.Builder(context);
        // Neutral button labelled with R.string.dialog_set and no listener, so pressing it runs no
        // code of its own.
        builder = setDefaultButton(builder, R.string.dialog_set, null);
        return builder;
    }

    /**
     * Sets the default 'OK' button for the dialog.
     *
     * @param builder
     * @param resId
     * @param l
     * @return
     */
    public static Builder setDefaultButton(Builder builder, int resId, DialogInterface.OnClickListener l) {
        // Returns the builder that setNeutralButton gives back, so callers can keep chaining on
        // the result.
        return builder.setNeutralButton(resId, l);
    }

    /**
     * Stays empty unless a constructor taking a title is used, so the message-only constructor
     * shows an empty title.
     */
    @Deprecated
    protected CharSequence mTitle = "";

    @Deprecated
    protected CharSequence mMessage = "";

    @Deprecated
    public CustomDialog(Context context, String message) {
        super(context);
        mMessage = message;
        // The listener defaults to this dialog, so a subclass that overrides onClick gets
        // positive-button clicks.
        mOnClickListener = this;
    }

    @Deprecated
    public CustomDialog(Context context, int titleId, int messageId) {
        // Resolves both resource ids with getText and then follows the CharSequence constructor.
        this(context, context.getText(titleId), context.getText(messageId));
    }

    @Deprecated
    public CustomDialog(Context context, int titleId, String message) {
        this(context, context.getText(titleId), message);
    }

    @Deprecated
    public CustomDialog(Context context, CharSequence title, CharSequence message) {
        super(context);
        mMessage = message;
        mTitle = title;
        mOnClickListener = this;
    }

    /**
     * Takes effect only if called before onCreate runs, because onCreate reads the field once when
     * it builds the button.
     */
    @Deprecated
    public void setOnClickListener(DialogInterface.OnClickListener l) {
        mOnClickListener = l;
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Title, message and button are applied before super.onCreate, so they are in place when
        // AlertDialog builds its content.
        setTitle(mTitle);
        setMessage(mMessage);
        setButton(BUTTON_POSITIVE, getContext().getText(R.string.dialog_set), mOnClickListener);
        super.onCreate(savedInstanceState);
    }

    /**
     * The default OnClickListener does nothing here if called.
     */
    @Deprecated
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
