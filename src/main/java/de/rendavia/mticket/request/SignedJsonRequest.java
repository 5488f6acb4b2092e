package de.rendavia.mticket.request;

import android.content.Context;

import de.rendavia.android.libesp.exception.NoPasswordException;
import de.rendavia.android.libesp.exception.NoUsernameException;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.HashAlgorithms;
import de.rendavia.mticket.common.SessionManager;
import de.rendavia.mticket.exception.AuthRequiredException;
import de.rendavia.mticket.exception.HttpResponseStatusException;
import de.rendavia.mticket.exception.InvalidSignatureException;
import de.rendavia.mticket.model.error.ErrorDialogInfo;
import de.rendavia.mticket.network.NetworkUtils;

import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

/**
 * Abstract superclass for http requests, where the body should contain valid json data, must be posted to the server and needs Authorization
 * <p/>
 * The json body is passed as a string, signed and sent as the request body.
 * The signature of the server response is verified.
 */
public abstract class SignedJsonRequest<T> extends BaseHttpRequest<T>
{

    protected static final String LOG_TAG = SignedJsonRequest.class.getSimpleName();

    protected static final String SIGNATURE_HEADER = "X-Api-Signature";

    /**
     * Creates a request with an empty json body
     */
    private SignedJsonRequest( final Context context, final URL url )
    {
        super( context, url );
        prepareRequestBody( "{}" );
    }

    /**
     * The body is escaped, signed and stored during construction, so the signature matches the
     * exact body that execute sends.
     */
    public SignedJsonRequest( final Context context, final URL url, final String rawData )
    {
        super( context, url );
        prepareRequestBody( rawData );
    }

    /**
     * Runs inside the base constructor. It is final so every signed request is a POST with output
     * enabled, which execute needs in order to write the body.
     */
    @Override
    protected final void configureConnection( final HttpURLConnection connection )
    {
        try
        {
            // Default value is "GET", so we have to request "POST" for downstream
            connection.setRequestMethod( "POST" );
            connection.setDoOutput( true );
        }
        catch ( ProtocolException e )
        {
            e.printStackTrace();
        }
    }

    /**
     * The stored auth type decides the header. A missing username or password, or an unknown type,
     * ends in AuthRequiredException.
     */
    @Override
    protected void applyAuthentication() throws AuthRequiredException
    {
        String user;
        switch ( SessionManager.getAuthType( getContext() ) )
        {
            case USER_PASSWORD:
                try
                {
                    user = SessionManager.getUsername( getContext() );
                    final String password = SessionManager.getPassword( getContext() );
                    setBasicAuth( user + ":" + password );
                }
                catch ( NoUsernameException e )
                {
                    throw new AuthRequiredException( "Authentication required for Service: " + url.getPath() );
                }
                catch ( NoPasswordException e )
                {
                    throw new AuthRequiredException( "Authentication required for Service: " + url.getPath() );
                }

                break;
            case ANONYMOUS:
                this.connection.addRequestProperty( "X-TICKeos-Anonymous", "1" );
                break;
            case SSO:
                this.connection.addRequestProperty( "X-EOS-SSO", "tokens" );
                break;
            default:
                throw new AuthRequiredException( "Authentication required for Service: " + url.getPath() );
        }
    }

    /**
     * Signs the data with the sha1_hmac algorithm and the APIKey of the active backend.
     *
     * @param data the data to sign
     * @return the signature of the data
     */
    private static String computeSignature( final String data )
    {
        // Requests and responses are signed with the same key, taken from whichever backend is
        // active at the moment of the call.
        return HashAlgorithms.getHmacSha1( data, BackendManager.getActiveBackend().getAPIKey() );
    }

    private void prepareRequestBody( final String rawData )
    {
        // convert data to safe data (e.g. escape umlauts), since different encodings produce different HMAC hashes
        String convertedData = rawData;
        // Null or empty data is sent and signed as an empty JSON object.
        if ( rawData == null || rawData.length() == 0 )
        {
            convertedData = "{}";
        }
        convertedData = NetworkUtils.escapeUnicode( convertedData );
        // compute SHA1_HMAC and set it as value for the signature header
        this.connection.setRequestProperty( SIGNATURE_HEADER, computeSignature( convertedData ) );

        // send json with utf-8 as charset
        this.connection.setRequestProperty( "Content-Type", "application/json; charset=utf-8" );
        // Content-Length counts bytes, not characters. getBytes uses the platform default charset,
        // UTF-8 on Android, which matches the UTF-8 writer in execute.
        this.connection.setRequestProperty( "Content-Length", String.valueOf( convertedData.getBytes().length ) );
        this.requestBody = convertedData;
    }

    @Override
    protected void verifyResponseSignature( final BaseHttpResponse response ) throws InvalidSignatureException
    {

        // The HMAC covers the body exactly as received, and letter case of the signature is
        // ignored. A missing header gives null, which equalsIgnoreCase treats as a mismatch, so
        // the response is rejected.
        final String clientHmac = computeSignature( response.getBody() );
        final String serverHmac = response.getHeaderByName( SIGNATURE_HEADER );

        if ( !clientHmac.equalsIgnoreCase( serverHmac ) )
        {
            throw new InvalidSignatureException( "API-Signature "
                    + serverHmac + " of Server response is invalid" );
        }
    }

    @Override
    protected void checkResponseStatus( final HttpResponseStatus status ) throws HttpResponseStatusException
    {
        // Runs before the signature check, so error responses are rejected here without
        // verification.
        final int responseCode = status.getStatusCode();

        // log out the user if the server rejects the authorization
        if ( responseCode == HttpResponseStatus.UNAUTHORIZED && SessionManager.isUserLoggedIn( getContext() ) )
        {
            SessionManager.logout( getContext() );
        }

        // Every status except exactly 200 throws, including other 2xx codes. A non-empty error
        // body is first mapped onto ErrorDialogInfo.
        if ( responseCode != HttpResponseStatus.OK )
        {
            // try to parse the error json-format
            // to display it to the user and for debugging
            String body = getResponse().getBody();
            if ( body != null && body.length() > 0 )
            {
                status.setErrorDialog( GsonUtils.getGson().fromJson( body, ErrorDialogInfo.class ) );
            }

            throw new HttpResponseStatusException( status );
        }
    }

}
