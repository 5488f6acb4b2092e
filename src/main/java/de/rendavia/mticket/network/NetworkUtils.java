package de.rendavia.mticket.network;

import android.content.Context;
import android.content.res.Resources;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;

public class NetworkUtils {

    private final static String logTag = NetworkUtils.class.getSimpleName();
    // cache of raw resource ids by keystore name
    private static Map<String, Integer> keystoreResIds = new HashMap<>();

    /**
     * Replaces every character outside the printable ASCII range by its four digit unicode
     * escape sequence.
     */
    public static String escapeUnicode(String input) {
        StringBuffer ostr = new StringBuffer();
        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            if ((ch >= 0x0020) && (ch <= 0x007e)) // Does the char need to be converted to unicode?
            {
                ostr.append(ch); // No.
            } else // Yes.
            {
                ostr.append("\\u"); // standard unicode format.
                String hex = Integer.toHexString(input.charAt(i) & 0xFFFF); // Get hex value of the char.
                for (int j = 0; j < 4 - hex.length(); j++)
                // Prepend zeros because unicode requires 4 digits
                {
                    ostr.append("0");
                }
                ostr.append(hex.toLowerCase(Locale.ENGLISH));
            }
        }
        return ostr.toString();
    }

    /**
     * Creates and returns a new TlsSocketFactory by instantiating a new SSLContext,
     * using the keystore stored as raw ressource for the active Backend if it has one.
     *
     * @param context needed for loading the keystore from the raw ressources
     * @return TlsSocketFactory or null
     */
    public static SSLSocketFactory createSslSocketFactory(Context context) {
        SSLSocketFactory sslFactory = null;
        try {
            Backend backend = BackendManager.getActiveBackend();

            KeyManager[] keyManagers = null;

            if (backend.hasCustomKeystore()) {
                KeyStore ks = KeyStore.getInstance("BKS");

                char[] ksPassword = backend.getKeystorePassword().toCharArray();//password to use for keystore file.
                Resources resources = context.getResources();

                String keystoreName = backend.getKeystoreName();
                if (!keystoreResIds.containsKey(keystoreName)) {
                    int identifier = context.getResources().getIdentifier(keystoreName, "raw", context.getPackageName());
                    keystoreResIds.put(keystoreName, identifier);
                }
                InputStream is = resources.openRawResource(keystoreResIds.get(keystoreName));

                ks.load(is, ksPassword); //password to open keystore file
                is.close();

                // Create a KeyManager factory using the default algorithm
                KeyManagerFactory kmFact = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmFact.init(ks, ksPassword); // Provide KeyStore and passwords for KeyManagerFactory

                // Create and initialize KeyManager array
                keyManagers = kmFact.getKeyManagers();
            }

            TrustManager[] trustManagers;
            if (backend.shouldVerifyCertificates()) {
                LogCat.v(logTag, "tm: default algo: " + TrustManagerFactory
                        .getDefaultAlgorithm());
                TrustManagerFactory trustManagerFactory = TrustManagerFactory
                        .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                trustManagers = trustManagerFactory.getTrustManagers();
            } else {
                // logs the certificate checks; a failing certificate is still refused
                trustManagers = new TrustManager[]{new LoggingTrustManager()};
            }
            // use our own SSLSocketFactory to enforce TLS v1 (or higher)
            sslFactory = new TlsSocketFactory(keyManagers, trustManagers);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        }
        return sslFactory;
    }

    public static HostnameVerifier createHostnameVerifier() {
        return new BrowserCompatHostnameVerifier();
    }

    private static int getRawResourceId(Context context, String name) {
        if (!keystoreResIds.containsKey(name)) {
            int resid = context.getResources().getIdentifier(name, "raw", context
                    .getPackageName());
            keystoreResIds.put(name, resid);
        }
        return keystoreResIds.get(name);
    }

    public static String streamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        try {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            LogCat.e(logTag, e.getClass().getSimpleName() + " in convertInputStreamToString(): "
                    + e.getMessage());
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
