package de.rendavia.mticket.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import de.rendavia.mticket.model.error.ErrorDialogInfo;

import java.net.HttpURLConnection;

/**
 * Stores error information for requests, which failed. This can be either
 * a http status code, with parsed status message or an exception object
 * which contains information about what was going wrong.
 *
 */
public class HttpResponseStatus implements Parcelable
{
    /**
     * Default code when the no-argument constructor is used.
     */
    public static final int UNKNOWN_ERROR = -1; // Unknown error

    /* ##################################################################
     * define values for custom error codes
     * ##################################################################
     */
    // codes below 100 are invalid for http responses,
    // so we can use them for other purpose

    /* no network */
    public static final int NETWORK_UNREACHABLE = 0;
    /**
     * Custom codes 0 to 5 never collide with real HTTP codes, which start at 100.
     */
    public static final int NETWORK_NO_HTTP_RESPONSE = 1;
    public static final int NETWORK_CONNECTION_TIMEOUT = 2;
    public static final int NETWORK_SOCKET_TIMEOUT = 3;
    public static final int NETWORK_NO_INTERNET = 4;

    public static final int INVALID_SIGNATURE = 5;

    /*
     * Defines the depicted http return codes and translate them to pre-defined,
     * more expressive names.
     *
     * Do not use them, if you define your own http status codes or you
     * don't need them for comparisons! Just use the returned code directly!
     */
    public static final int OK = HttpURLConnection.HTTP_OK; // 200

    public static final int BAD_REQUEST = HttpURLConnection.HTTP_BAD_REQUEST; // 400

    public static final int UNAUTHORIZED = HttpURLConnection.HTTP_UNAUTHORIZED; // 401

    public static final int FORBIDDEN = HttpURLConnection.HTTP_FORBIDDEN; // 403

    public static final int NOT_FOUND = HttpURLConnection.HTTP_NOT_FOUND; // 404

    public static final int INTERNAL_SERVER_ERROR = HttpURLConnection.HTTP_INTERNAL_ERROR; // 500

    public static final int SYSTEM_MAINTENANCE = HttpURLConnection.HTTP_UNAVAILABLE; // 503

    /**
     * 409 and 410 are given an app-specific meaning here, beyond their usual HTTP names.
     */
    public static final int OUTDATED_APP_VERSION = 409; // 409

    public static final int OUTDATED_OS_VERSION = 410; // 410

    private int statusCode;

    /**
     * Both messages start as "", but the setters accept null. BaseHttpResponse stores null when no
     * server message was found.
     */
    private String statusCodeMessage = "";

    private Exception exception;

    private ErrorDialogInfo errorDialog;

    private String serverMessage = "";

    public HttpResponseStatus()
    {
        this.setStatusCode(UNKNOWN_ERROR);
    }

    public HttpResponseStatus(int statusCode)
    {
        this.setStatusCode(statusCode);
    }

    public int getStatusCode()
    {
        return this.statusCode;
    }

    public void setStatusCode(final int status_code)
    {
        this.statusCode = status_code;
    }

    public String getStatusCodeMessage()
    {
        return this.statusCodeMessage;
    }

    public void setStatusCodeMessage(final String status_code_msg)
    {
        this.statusCodeMessage = status_code_msg;
    }

    public boolean hasServerMessage()
    {
        // isGraphic needs at least one printable character, so a whitespace-only message counts as
        // absent.
        return this.serverMessage != null && TextUtils.isGraphic(this.serverMessage);
    }

    public String getServerMessage()
    {
        return this.serverMessage;
    }

    public void setServerMessage(final String server_message)
    {
        this.serverMessage = server_message;
    }

    /**
     * @return True if an exception was fetched while sending a request, False
     * otherwise
     */
    public boolean hasException()
    {
        return (this.exception != null);
    }

    public void setException(final Exception e)
    {
        this.exception = e;
    }

    public Exception getException()
    {
        return this.exception;
    }

    public boolean hasExceptionMessage()
    {
        return this.hasException()
                && this.exception.getMessage() != null
                && TextUtils.isGraphic(this.exception.getMessage());
    }

    public String getExceptionMessage()
    {
        // Only call when hasException() returns true.
        return this.exception.getMessage();
    }

    public void setErrorDialog(ErrorDialogInfo dialog)
    {
        this.errorDialog = dialog;
    }

    public ErrorDialogInfo getErrorDialog()
    {
        return this.errorDialog;
    }

    @Override
    public String toString()
    {
        String result = HttpResponseStatus.class.getSimpleName();
        result += "{status_code = " + this.statusCode;
        result += ", status_code_msg = " + this.statusCodeMessage;
        if (this.hasServerMessage())
        {
            result += ", server_message = " + this.serverMessage;
        }
        if (hasException())
        {
            result += ", exception = " + this.exception.getClass().getSimpleName()
                    + ": " + this.exception.getMessage();
        }
        result += "}";
        return result;
    }

/* #########################################################
 * Parcelable interface methods
 * #########################################################
 */

    HttpResponseStatus(Parcel in)
    {
        // Read order must match writeToParcel: code, status message, server message, exception,
        // error dialog.
        this.statusCode = in.readInt();
        this.statusCodeMessage = in.readString();
        this.serverMessage = in.readString();
        // The exception travels as a Serializable, so its class and fields must be serializable
        // for the parcel write to work.
        this.exception = (Exception) in.readSerializable();
        this.errorDialog = in.readParcelable(ErrorDialogInfo.class.getClassLoader());
    }

    public static final Parcelable.Creator<HttpResponseStatus> CREATOR
            = new Parcelable.Creator<HttpResponseStatus>()
    {
        public HttpResponseStatus createFromParcel(Parcel in)
        {
            return new HttpResponseStatus(in);
        }

        public HttpResponseStatus[] newArray(int size)
        {
            return new HttpResponseStatus[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(statusCode);
        dest.writeString(statusCodeMessage);
        dest.writeString(serverMessage);
        dest.writeSerializable(exception);
        dest.writeParcelable(errorDialog, flags);
    }
}
