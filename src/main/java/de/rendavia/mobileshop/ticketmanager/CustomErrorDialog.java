/*
 * Builds error dialogs, mainly as AlertDialog.Builder objects layered on CustomDialog's builder,
 * which add an error title and an alert icon. For an HttpResponseStatus, the status code picks a
 * title and a message. A graphic server message or an attached ErrorDialogInfo can then replace
 * that message. The info's actions are turned into buttons, and the BUTTON_INDICES row for the
 * action count chooses which button slot each action takes. A deprecated constructor path still
 * shows the same alert icon through onCreate.
 */
package de.rendavia.mobileshop.ticketmanager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import de.rendavia.mobileshop.ticketmanager.dialog.DialogAction;
import de.rendavia.mobileshop.ticketmanager.helper.StringUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.error.DialogActionInfo;
import de.rendavia.mticket.model.error.ErrorDialogInfo;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.tickeos.mobileshop.ticketmanager.moovel.R;

import java.util.List;

/**
 * Shows a custom error dialog.
 */
public class CustomErrorDialog extends CustomDialog {

    /**
     * Tag for logging.
     */
    private static final String TAG = CustomErrorDialog.class.getSimpleName();

    /**
     * Buttons used for the actions, depending on the number of actions.
     */
    private static final int[][] BUTTON_INDICES = new int [][] {
        {},
        { BUTTON_NEUTRAL },
        { BUTTON_NEUTRAL, BUTTON_POSITIVE },
        { BUTTON_NEGATIVE, BUTTON_NEUTRAL, BUTTON_POSITIVE },
    };

    @Deprecated
    public CustomErrorDialog(Context context, String title, String message) {
        // Passes the strings to CustomDialog's title and message constructor, and onCreate below
        // adds the alert icon.
        super(context, title, message);
    }

    /**
     * Builds an error dialog.
     *
     * @param context
     * @return
     */
    public static Builder build(final Context context) {
        // The base builder already holds the neutral dialog_set button, and setupResponseStatus
        // may later overwrite the title set here.
        Builder builder = CustomDialog.build(context);
        builder.setTitle(R.string.error);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        return builder;
    }

    /**
     * Builds an error dialog based on a responseStatus-object.
     *
     * @param context
     * @param status
     * @return
     */
    public static Builder build(final Context context, final HttpResponseStatus status) {
        Builder builder = build(context);
        // Builds the plain error builder first, so title, message and buttons from the status are
        // applied over its defaults.
        return setupResponseStatus(builder, context, status);
    }

    /**
     * Builds an error dialog with a specific message.
     * Only the title and dialog content can be set here, the buttons are defined internally.
     *
     * @param context
     * @param message
     */
    public static Builder build(final Context context, final CharSequence message) {
        // Only the message is added, so the default error title, icon and neutral button stay as
        // they are.
        return build(context).setMessage(message);
    }

    /**
     * Builds an error dialog with a specific message resource-id.
     * Only the title and dialog content can be set here, the buttons are defined internally.
     *
     * @param message
     * @return
     */
    public static Builder build(final Context context, final int message) {
        return build(context).setMessage(message);
    }

    /**
     * Sets up dialog standards based on a responseStatus.
     *
     * @param builder
     * @param context
     * @param status
     */
    @SuppressLint("InlinedApi")
    private static Builder setupResponseStatus(Builder builder, final Context context, final HttpResponseStatus status) {
        final int statusCode = status.getStatusCode();

        // Zero means no message resource, and every switch branch, including default, assigns one.
        int messageId = 0;
        LogCat.v(TAG, "setupResponseStatus: code=" + statusCode + " message=" + status.getStatusCodeMessage());
        switch (statusCode) {
        case 0:
            builder.setTitle(R.string.error_network_unreachable_title);
            messageId = R.string.error_network_unreachable;
            break;
        case 1:
            builder.setTitle(R.string.error_network_unreachable_title);
            messageId = R.string.error_network_no_http_response;
            break;
        case 2:
            builder.setTitle(R.string.error_network_unreachable_title);
            messageId = R.string.error_network_connection_timeout;
            break;
        case 3:
            builder.setTitle(R.string.error_network_unreachable_title);
            messageId = R.string.error_network_socket_timeout;
            break;
        case 4:
            builder.setTitle(R.string.error_network_unreachable_title);
            messageId = R.string.error_network_no_internet;
            // Only code 4 adds a positive button, which opens the Wi-Fi settings screen through
            // the captured context.
            builder.setPositiveButton(R.string.dialog_settings, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent dialogIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    context.startActivity(dialogIntent);
                }
            });
            break;
        case 5:
            builder.setTitle(R.string.error_network_unreachable_title);
            messageId = R.string.error_invalid_signature;
            break;
        case 400:
            builder.setTitle(R.string.error_network_unreachable_title);
            messageId = R.string.error_request_structure_wrong;
            break;
        case 401:
            builder.setTitle(R.string.error_wrong_auth_title);
            messageId = R.string.error_wrong_auth;
            break;
        case 404:
            messageId = R.string.error_not_found;
            builder.setTitle(R.string.error_network_unreachable_title);
            break;
        case 500:
            builder.setTitle(R.string.error_internal_server_error_title);
            messageId = R.string.error_internal_server_error;
            break;
        case 503:
            builder.setTitle(R.string.error_system_maintenance_title);
            messageId = R.string.error_system_maintenance;
            break;
        case 409:
            builder.setTitle(R.string.error_app_version_outdated_title);
            messageId = R.string.error_app_version_outdated;
            break;
        case 410:
            builder.setTitle(R.string.error_app_version_outdated_title);
            messageId = R.string.error_os_version_outdated;
            break;
        // Any code not listed, for example 402, falls back to the unknown-error title and message.
        default:
            builder.setTitle(R.string.error_unknown_error_occured_title);
            messageId = R.string.error_unknown_error_occured;
            break;
        }

        // The message is chosen in order of priority: the resource picked by the code, then a
        // graphic server message, then a non-null ErrorDialogInfo message. For example, code 401
        // with server text and an ErrorDialogInfo whose message is null shows the server text.
        CharSequence message = null;
        if (messageId != 0) {
            message = context.getText(messageId);
        }

        if (StringUtils.isGraphic(status.getServerMessage())) {
            message = status.getServerMessage();
        }

        if (status.getErrorDialog() != null) {
            final ErrorDialogInfo errorDialog = status.getErrorDialog();
            if (errorDialog.getMessage() != null) {
                message = errorDialog.getMessage();
            }

            final List<DialogActionInfo> actions = errorDialog.getActions();
            // Action buttons are set after the switch, so an action in the positive slot replaces
            // the Wi-Fi settings button from code 4.
            setupActions(builder, context, actions);
        }

        // Set last so that only the winning message reaches the builder.
        builder.setMessage(message);

        return builder;
    }

    /**
     * Sets up the different actions that can be taken from this dialog.
     *
     * @param dialog
     * @param actions
     */
    private static void setupActions(final Builder dialog, final Context context, final List<DialogActionInfo> actions) {
        // The action count is capped at the last row of BUTTON_INDICES. Five actions give 3, so
        // only the first three are used, as negative, neutral and positive. Zero actions leave the
        // default neutral button in place.
        final int buttons = Math.min(actions.size(), BUTTON_INDICES.length - 1);
        final int[] buttonIndicies = BUTTON_INDICES[buttons];

        int index = 0;
        for (final int buttonIndex : buttonIndicies) {
            // The index follows the order of the slots in the row, so with two actions the first
            // goes to neutral and the second to positive.
            final DialogActionInfo action = actions.get(index++);

            final CharSequence label = action.getLabel();
            final OnClickListener listener = getButtonListener(context, action);

            setButton(dialog, buttonIndex, label, listener);
        }
    }

    private static void setButton(final Builder dialog, int position, CharSequence label, OnClickListener listener) {
        // Maps the DialogInterface button constants to the matching builder setter, and any other
        // value is ignored.
        switch (position) {
        case BUTTON_POSITIVE:
            dialog.setPositiveButton(label, listener);
            break;
        case BUTTON_NEGATIVE:
            dialog.setNegativeButton(label, listener);
            break;
        case BUTTON_NEUTRAL:
            dialog.setNeutralButton(label, listener);
            break;
        }
    }

    /**
     * Returns the listener for a specific button.
     *
     * @param context
     * @param action
     * @return
     */
    private static OnClickListener getButtonListener(Context context, final DialogActionInfo action) {
        // Stays null for "cancel" and for unknown types, so such a button has no listener of its
        // own.
        OnClickListener listener = null;

        final String type = action.getType();
        if ("action".equals(type)) {
            // Takes the "identifier" entry of the action's content map as a String and lets
            // DialogAction create the listener.
            listener = DialogAction.createFromIdentifier(context, (String) action.getContent().get("identifier"));
        } else if ("cancel".equals(type)) {
            // should only close the dialog
        }

        return listener;
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The icon is set before super.onCreate so that it is present when CustomDialog and
        // AlertDialog build the dialog.
        setIcon(android.R.drawable.ic_dialog_alert);
        super.onCreate(savedInstanceState);
    }
}
