/*
 * Implements an X509 trust manager that hands every check to the platform's default trust manager
 * and adds a verbose log line for each server check. The constructor builds that default from a
 * TrustManagerFactory with the default algorithm and the system key store. All three interface
 * methods forward to it, so a chain the default rejects makes its CertificateException reach the
 * caller.
 */
package de.rendavia.mticket.network;

import de.rendavia.mticket.common.LogCat;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that logs server certificate checks. A server certificate
 * failing validation by the default trust manager is refused.
 */
public class LoggingTrustManager implements X509TrustManager {

    private static final boolean DEBUG = false;
    private static final String logTag = LoggingTrustManager.class.getSimpleName();
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy " +
            "HH:mm:ss", Locale.GERMANY);
    private X509TrustManager defaultTrustManager;

    public LoggingTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trusted certificates.
        trustManagerFactory.init((KeyStore) null);
        // Takes only the first manager the factory returns and casts it, relying on it being an
        // X509TrustManager.
        defaultTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws
            CertificateException {
        defaultTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // Logs before validation, so the line appears for accepted and rejected chains alike.
        LogCat.v(logTag, "checkServerTrusted: " + authType);
        try {
            defaultTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException exc) {
            throw exc;
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return defaultTrustManager.getAcceptedIssuers();
    }
}
