/*
 * Captures one HTTP exchange as a status, a header set and a body string. It is built either from
 * a finished HttpURLConnection or from an exception, whose type is mapped to one of the
 * HttpResponseStatus codes. The connection constructor reads the status first, then the headers,
 * then the body from the input or error stream depending on the code. For a non-200 reply it then
 * pulls a server message from a JSON body, which needs headers and body already set.
 * getServerTimeOffset compares the Date header with a start time supplied by the caller, and the
 * object can be written to a Parcel and rebuilt from one.
 */
package de.rendavia.mticket.request;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.common.DeviceUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.exception.HttpResponseStatusException;
import de.rendavia.mticket.exception.InvalidSignatureException;
import de.rendavia.mticket.network.NetworkUtils;
import de.rendavia.mticket.network.ResponseHeaders;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.net.ssl.SSLException;

/**
 * parses http responses to a standardized way
 *
 */
public class BaseHttpResponse implements Parcelable
{
    private static final String LOG_TAG = BaseHttpResponse.class.getSimpleName();

    /**
     * Date pattern of the http date header
     */
    private static final String DATE_PATTERN = "EEE, d MMM yyyy HH:mm:ss z";

    /**
     * Set by both public constructors; the exception path reuses the status object carried by an
     * HttpResponseStatusException instead of creating a new one.
     */
    private HttpResponseStatus status;

    /**
     * Stays null for responses built from an exception, which is why getHeaderByName and
     * writeToParcel check for null before using it.
     */
    private ResponseHeaders headers;

    /**
     * Null for exception-built responses and also when reading the stream throws IOException;
     * readStream turns an OutOfMemoryError into an empty string instead.
     */
    private String body;

    public BaseHttpResponse(final HttpURLConnection connection) throws
        InvalidSignatureException, IOException
    {
        // Starts at UNKNOWN_ERROR, which the next step overwrites with the real code or with 401
        // in the workaround case.
        this.status = new HttpResponseStatus();

        try
        {
            this.status.setStatusCode(connection.getResponseCode());

        } catch (IOException ioe)
        {
            // Workaround for older android versions, which throw an IOException
            // if the "WWW-Authenticate" header of a 401 response is missing
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && ioe.getMessage() != null
                    && ioe.getMessage().contains("authentication challenge"))
            {
                LogCat.w(LOG_TAG, "getResponseStatus(): Response header \"WWW-Authenticate\" is missing");
                // set "Unauthorized" as status code
                this.status.setStatusCode(HttpURLConnection.HTTP_UNAUTHORIZED);
            }
            else
            {
                // Any other failure to read the status aborts construction, so no caller receives
                // a response without a status code.
                throw ioe;
            }
        }
        this.status.setStatusCodeMessage(connection.getResponseMessage());

        LogCat.v(LOG_TAG, "Status: " + this.status.getStatusCode()
                + " - " + this.status.getStatusCodeMessage());

        this.headers = new ResponseHeaders(connection.getHeaderFields());
        LogCat.i(LOG_TAG, "Response headers:");
        this.headers.logHeaders(LOG_TAG);

        try
        {
            // Codes under 400 carry their body on the input stream, while 4xx and 5xx replies are
            // read through getErrorStream; for example a 404 reads the error stream and a 302 the
            // input stream.
            if (this.status.getStatusCode() < 400)
            {
                this.body = readStream(connection.getInputStream());
            }
            else
            {
                this.body = readStream(connection.getErrorStream());
            }
        }
        catch (IOException e)
        {
            // The read failure is logged and swallowed, leaving body null while status and headers
            // stay usable.
            LogCat.stackTrace(LOG_TAG, e.getClass().getSimpleName() + " while reading input stream. " + e.getMessage(), e);
        }
        LogCat.i(LOG_TAG, "Response body:");
        LogCat.v(LOG_TAG,  this.body);

        // Only non-200 replies look for a server message; a 200 keeps the empty default.
        // extractServerMessage may return null, which hasServerMessage treats as no message.
        if (this.status.getStatusCode() != HttpURLConnection.HTTP_OK) {
            this.status.setServerMessage(extractServerMessage());
            if (this.status.hasServerMessage()) {
                LogCat.w(LOG_TAG, "Server responds with: " + this.status.getServerMessage());
            }
        }
    }

    /**
     * Builds a response for a request that failed before a usable reply existed, so headers and
     * body stay null. Every exception except an HttpResponseStatusException is mapped by its type
     * to a custom code and then attached to the new status.
     */
    public BaseHttpResponse(Context context, Exception exception)
    {
        if (exception instanceof HttpResponseStatusException)
        {
            this.status = ((HttpResponseStatusException) exception)
                    .getHttpResponseStatus();
        }
        else
        {
            if (exception instanceof ConnectException)
            {
                this.status = new HttpResponseStatus(HttpResponseStatus.NETWORK_CONNECTION_TIMEOUT);
            }
            else if (exception instanceof SocketTimeoutException)
            {
                this.status = new HttpResponseStatus(HttpResponseStatus.NETWORK_SOCKET_TIMEOUT);
            }
            else if (exception instanceof SSLException)
            {
                this.status = new HttpResponseStatus(HttpResponseStatus.NETWORK_SOCKET_TIMEOUT);
            }
            else if (exception instanceof InvalidSignatureException)
            {
                this.status = new HttpResponseStatus(HttpResponseStatus.INVALID_SIGNATURE);
            }
            else if (exception instanceof UnknownHostException)
            {
                // An unknown host is split by whether DeviceUtils reports an internet connection:
                // connected gives NETWORK_UNREACHABLE, otherwise NETWORK_NO_INTERNET.
                if(DeviceUtils.isConnectedToInternet(context))
                {
                    this.status = new HttpResponseStatus(HttpResponseStatus.NETWORK_UNREACHABLE);

                } else {
                    this.status = new HttpResponseStatus(HttpResponseStatus.NETWORK_NO_INTERNET);
                }
            }
            else
            {
               this.status = new HttpResponseStatus(HttpResponseStatus.UNKNOWN_ERROR);
            }

            // Only newly created statuses get the exception attached; a status taken from an
            // HttpResponseStatusException is kept as it came.
            this.status.setException(exception);
        }
    }

    /**
     * Calculates the approximate difference between the current request time and the server time
     * by parsing the Date header of the response.
     *
     * @param request_start_timestamp the start of the request
     * @return the difference between the date which was taken from the server and the
     * <code>request_start_timestamp</code>
     */
    public long getServerTimeOffset(final long request_start_timestamp)
    {
        // Zero is returned when the Date header is missing or cannot be parsed, so callers get no
        // correction in those cases.
        long result_offset = 0;
        final String dateStr = getHeaderByName("Date");
        if (dateStr == null)
        {
            return result_offset;
        }
        try
        {
            // A new formatter is made per call because SimpleDateFormat instances are not
            // thread-safe, and Locale.ENGLISH matches the English day and month names of HTTP
            // dates. Example: a server time of 1,000,500 ms and a start of 1,000,000 ms give +500
            // ms, which includes the transit delay.
            final SimpleDateFormat readFormat = new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH);
            final long server_timestamp = readFormat.parse(dateStr).getTime();

            // approximate offset between server and device [ms]
            // server_timestamp - request_start_timestamp
            result_offset = server_timestamp - request_start_timestamp;

        }
        catch (IllegalArgumentException iae)
        {
            LogCat.stackTrace(LOG_TAG, iae.getClass().getSimpleName() + " in getServerTimeOffset: "
                    + iae.getMessage(), iae);
        }
        catch (ParseException pe)
        {
            LogCat.stackTrace(LOG_TAG, pe.getClass().getSimpleName() + " in getServerTimeOffset: "
                    + pe.getMessage(), pe);
        }
        LogCat.v(LOG_TAG, "getServerTimeOffset: " + result_offset + "ms");
        return result_offset;
    }

    /**
     * Yields an empty string instead of throwing when the body is too large to hold in memory;
     * failures of getInputStream or getErrorStream are handled by the constructor's catch.
     */
    private static String readStream(final InputStream stream)
    {
        String body = "";
        try
        {
            body = NetworkUtils.streamToString(stream);
        }
        catch (OutOfMemoryError e)
        {
            LogCat.e(LOG_TAG, "OutOfMemory in convertResponseBodyToString(): "
                    + e.getMessage());
        }
        return body;
    }

    /**
     * @return the http response body
     */
    public String getBody()
    {
        return this.body;
    }

    /**
     * The checks are exact string matches, so a body such as "{ }" with whitespace counts as
     * non-empty.
     */
    public boolean isBodyEmpty()
    {
        // consider the body as empty if
        //  - no body at all
        //  - body is an empty json object
        //  - body is an empty json array
        return this.body == null
                || this.body.length() == 0
                || this.body.equals("{}")
                || this.body.equals("[]");
    }

    public HttpResponseStatus getHttpResponseStatus()
    {
        return this.status;
    }

    /**
     * @param headername the name of the header field to fetch
     * @return the value of the header field, if the header was not found, return null
     */
    public String getHeaderByName(final String headername)
    {
        if (this.headers != null && this.headers.hasHeader(headername))
        {
            return this.headers.getHeader(headername);
        }
        else
        {
            return null;
        }
    }

    /**
     * deserialize the server message from the json error body
     * <p/>
     * An error body in json format contains an element
     * with the error message:
     * <p/>
     * <pre>
     * {
     * 	"message": "Error message from server"
     * }
     * </pre>
     *
     * @return String human readable error string to display to the end user
     */
    private String extractServerMessage()
    {
        String result = null;
        final String contentType = getHeaderByName("Content-Type");
        // Parsing is tried only for a non-empty body whose Content-Type starts with
        // application/json, so a value like "application/json; charset=utf-8" qualifies.
        if (this.body != null && this.body.length() > 0 && contentType != null
                && contentType.startsWith("application/json"))
        {
            try
            {
                // A parse failure is caught below and leaves the result null; a message that is a
                // number, an object or a JSON null is ignored too, because only a string primitive
                // is accepted.
                final JsonElement jsonElem = new JsonParser().parse(this.body);
                if (jsonElem.isJsonObject())
                {
                    final JsonObject json = jsonElem.getAsJsonObject();
                    if(json.has("message"))
                    {
                        final JsonElement jElem = json.get("message");
                        if (jElem.isJsonPrimitive())
                        {
                            final JsonPrimitive jPrim = (JsonPrimitive) jElem;
                            if (jPrim.isString())
                            {
                                result = jPrim.getAsString();
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                LogCat.stackTrace(LOG_TAG, "getErrorMessageFromServer() parsing of json body failed", e);
            }
        }
        return result;
    }

/* #########################################################
 * Parcelable interface methods
 * #########################################################
 */

    BaseHttpResponse(Parcel in)
    {
        // Fields are read in the order writeToParcel writes them: status, header bundle, body;
        // changing one side without the other breaks every parcel read.
        this.status = in.readParcelable(HttpResponseStatus.class.getClassLoader());
        final Bundle headerBundle = in.readBundle();
        // A null bundle restores null headers, matching what an exception-built response writes.
        this.headers = headerBundle != null ? new ResponseHeaders(headerBundle) : null;
        this.body = in.readString();
    }

    public static final Parcelable.Creator<BaseHttpResponse> CREATOR
            = new Parcelable.Creator<BaseHttpResponse>()
    {
        public BaseHttpResponse createFromParcel(Parcel in)
        {
            return new BaseHttpResponse(in);
        }

        public BaseHttpResponse[] newArray(int size)
        {
            return new BaseHttpResponse[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeParcelable(this.status, 0);
        // A response built from an exception has no headers.
        out.writeBundle(this.headers != null ? this.headers.getBundle() : null);
        out.writeString(this.body);
    }
}
