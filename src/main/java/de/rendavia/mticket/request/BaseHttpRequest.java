package de.rendavia.mticket.request;

import android.content.Context;
import android.util.Base64;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.exception.AuthRequiredException;
import de.rendavia.mticket.exception.HttpResponseStatusException;
import de.rendavia.mticket.exception.InvalidSignatureException;
import de.rendavia.mticket.network.NetworkUtils;
import de.rendavia.mticket.network.ResponseHeaders;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

/**
 * Builds a connection to the remote Server and prepares the request to it
 * <p/>
 * Sends the request to the server and converts the response into the response object
 * <p/>
 * This request fetches the {@link BaseHttpResponse} from the server and lets subclasses verify the signature.
 * Subclasses configure the connection (e.g. the request method) and the authentication.
 * <p/>
 * The result of a call is returned by {@link BaseHttpRequest#execute()}, but can be fetched
 * afterwards using {@link BaseHttpRequest#getResponseObject()}
 */
public abstract class BaseHttpRequest<ResponseObject> {

    /**
     * @see HttpURLConnection#setConnectTimeout(int)
     */
    private static final int CONNECT_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(30);
    /**
     * @see HttpURLConnection#setReadTimeout(int)
     */
    private static final int READ_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(60);

    protected static final String LOG_TAG = BaseHttpRequest.class.getSimpleName();

    private static final Locale FALLBACK_LOCALE = Locale.ENGLISH;

    /**
     * true once the response has been parsed into the response object
     */
    protected boolean responseParsed = false;

    /** keeps the parsed response, so we don't have to parse the response every time */
    protected ResponseObject responseObject;
    private BaseHttpResponse response;

    /*
     * Stores the time when we start to get the response
     */
    private long requestStartTime = 0;

    /**
     * stores the application/sdk context
     */
    private Context context;

    protected HttpURLConnection connection;

    /**
     * stores the connection url
     */
    protected URL url;

    protected String requestBody;

    /**
     * Opens the connection and sets all standard headers during construction, so subclass
     * constructors can add headers and a body afterwards. If opening fails, the IOException is
     * only printed and connection stays null.
     */
    public BaseHttpRequest(final Context context, final URL url) {
        this.context = context;
        this.url = url;

        // force no keep alive
        System.setProperty("http.keepAlive", "false");

        try {
            this.connection = (HttpURLConnection) url.openConnection();

            // Only HTTPS connections get the custom socket factory and hostname verifier. Plain
            // HTTP URLs are used as they are.
            if (this.connection instanceof HttpsURLConnection) {
                // Set SSL configuration
                ((HttpsURLConnection) this.connection)
                        .setSSLSocketFactory(NetworkUtils.createSslSocketFactory(context));
                ((HttpsURLConnection) this.connection)
                        .setHostnameVerifier(NetworkUtils.createHostnameVerifier());
            }

            this.connection.setUseCaches(false);
            this.connection.setInstanceFollowRedirects(true);
            this.connection.setDoInput(true);

            // The connect timeout (30 s) covers establishing the connection. The read timeout (60
            // s) applies to each blocking read of the response, not to the whole request.
            this.connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            this.connection.setReadTimeout(READ_TIMEOUT_MS);

            // let subclasses configure the connection
            configureConnection(this.connection);

            // set standard headers
            int port = url.getPort();
            // URL.getPort() returns -1 when the URL names no port, so the scheme default is used
            // instead. For example, an https URL without a port sends Host "host:443".
            if (port == -1) {
                port = url.getDefaultPort();
            }
            this.connection.setRequestProperty("Host", url.getHost() + ":" + port);

            // accept the device language, falling back to english
            String lang = Locale.getDefault().getLanguage().toLowerCase(Locale.ENGLISH);
            // Compares the unlowercased language with the fallback. For example, a device set to
            // "de" sends "de, en", while a device set to "en" sends just "en".
            if (!Locale.getDefault().getLanguage().equals(FALLBACK_LOCALE.getLanguage())) {
                lang = lang + ", " + FALLBACK_LOCALE.getLanguage().toLowerCase(Locale.ENGLISH);
            }

            this.connection.setRequestProperty("Accept-Language", lang);
            this.connection.setRequestProperty("Accept-Charset", "utf-8");
            this.connection.setRequestProperty("User-Agent", getUserAgent());

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from the base constructor, before the subclass constructor body runs, so
     * implementations must not depend on subclass instance fields.
     */
    protected abstract void configureConnection(HttpURLConnection connection);

    /**
     * NO_WRAP keeps the encoded value on a single line, as a header value must be. For example,
     * "user:pass" becomes "Basic dXNlcjpwYXNz". The bytes use the platform default charset.
     */
    protected final void setBasicAuth(final String decodedAuth) {


        // base64 the "user:pass" representation
        final String Auth = Base64.encodeToString(decodedAuth.getBytes(), Base64.NO_WRAP);
        // set auth string as request property
        this.connection.setRequestProperty("Authorization", "Basic " + Auth);
    }

    /**
     * @return the User Agent to be used for identifying ourselves
     */
    public static String getUserAgent() {
        return BackendManager.getActiveBackend().getUserAgent();
    }

    /**
     * Executes the request, get a {@link BaseHttpResponse},
     *
     * @return the processed response object
     *
     * @throws HttpResponseStatusException if the response status is rejected by
     *                                      {@link BaseHttpRequest#checkResponseStatus(HttpResponseStatus)}.
     *                                      The exception contains the status code and status message from the server.
     * @throws InvalidSignatureException   if the signature of the server response does not match
     * @throws UnsupportedEncodingException the encoding is unknown to android
     * @throws IOException                  if an I/O exception occurs either while sending the request or while
     *                                      reading the response
     * @throws AuthRequiredException        if the request needs authentication which cannot be applied
     */
    public ResponseObject execute() throws
            HttpResponseStatusException,
            InvalidSignatureException,
            UnsupportedEncodingException,
            IOException,
            AuthRequiredException {
        LogCat.d(LOG_TAG, "URL: " + this.url.toExternalForm());

        // Authentication headers are added here rather than in the constructor, so credentials are
        // read at execution time.
        if (needsAuthentication()) {
            applyAuthentication();
        }

        // Request properties have to be read before the connection is opened, because
        // HttpURLConnection throws IllegalStateException for getRequestProperties once connected.
        final ResponseHeaders requestHeader = new ResponseHeaders(this.connection.getRequestProperties());

        LogCat.i(LOG_TAG, "Request headers:");
        requestHeader.logHeaders(LOG_TAG);

        // Only a POST with a body writes to the output stream, which opens the connection itself.
        // Any other request is opened explicitly with connect().
        if (this.connection.getRequestMethod().equals("POST") && requestBody != null) {
            LogCat.i(LOG_TAG, "Request body:");
            LogCat.v(LOG_TAG, requestBody);
            final OutputStreamWriter osw = new OutputStreamWriter(this.connection.getOutputStream(),
                    "utf-8");
            // The start time is taken after getOutputStream has connected and before the body goes
            // out. It is the reference point for the server time offset.
            requestStartTime = System.currentTimeMillis();
            osw.write(requestBody);
            osw.close();
        } else {
            requestStartTime = System.currentTimeMillis();
            this.connection.connect();
        }

        // The response constructor reads status, headers and body, so the connection may only be
        // disconnected afterwards.
        response = new BaseHttpResponse(this.connection);
        // The status is checked before the signature, so a rejected status throws without the
        // signature being verified. The server time offset is only saved when both checks pass.
        connection.disconnect();

        // verification of http status
        checkResponseStatus(response.getHttpResponseStatus());

        // verification of HMAC
        verifyResponseSignature(response);

        // save current server time
        ServiceUtils.saveServerTimeOffset(this.context, response.getServerTimeOffset(requestStartTime));

        // Return the parsed response object
        return getResponseObject();
    }

    protected abstract boolean needsAuthentication();

    protected abstract void applyAuthentication() throws AuthRequiredException;

    protected abstract void verifyResponseSignature(final BaseHttpResponse response)
            throws InvalidSignatureException;

    private void processResponse(final HttpURLConnection connection) throws
            InvalidSignatureException,
            IOException,
            HttpResponseStatusException {

        response = new BaseHttpResponse(connection);

        // Close current connection and verify HMAC
        connection.disconnect();

        checkResponseStatus(getResponse().getHttpResponseStatus());

        // verification of HMAC
        verifyResponseSignature(getResponse());

        // save current server time
        ServiceUtils.saveServerTimeOffset(context, getResponse().getServerTimeOffset(requestStartTime));
    }

    /**
     * Checks the http status of the response. This method could be used to filter
     * errors which could occur with each request.
     *
     * @param status the HttpResponseStatus
     */
    protected abstract void checkResponseStatus(HttpResponseStatus status)
            throws HttpResponseStatusException;

    /**
     * This method instantiates / parses the response object and parses the {@link BaseHttpResponse} to it
     *
     * @param response the basehttpresponse object
     * @return the parsed entity or a list of entities if the response included multiple entities
     */
    protected abstract ResponseObject parseResponse(final BaseHttpResponse response);

    /**
     * Parses at most once per response, and the flag also caches a null result. Before execute
     * there is no response, so null is returned without parsing.
     */
    public ResponseObject getResponseObject() {
        // if the responseobject is not parsed and there is a response, parse the response
        // into an object
        if (!this.responseParsed && this.response != null) {
            this.responseObject = parseResponse(this.response);
            this.responseParsed = true;
        }
        return this.responseObject;
    }

    /**
     * Get the raw response
     *
     * @return the response of this request
     */
    public BaseHttpResponse getResponse() {
        return this.response;
    }

    /**
     * check if the response is empty
     *
     * @return true if the http response does not contain any data, False otherwise
     */
    public boolean isEmptyResponse() {
        // No response yet counts as empty.
        boolean ret = true;
        if (response != null) {
            ret = response.isBodyEmpty();
        }
        return ret;
    }

    public void cancel() {
        // connection is null when opening it failed in the constructor.
        if (null != this.connection) {
            this.connection.disconnect();
        }
    }

    protected final Context getContext() {
        return this.context;
    }
}
