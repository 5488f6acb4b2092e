/*
 * Wraps the socket factory of a TLS SSLContext built from the given key and trust managers, so the
 * sockets it creates get a fixed protocol list and a filtered cipher suite list. Both lists are
 * static, shared by all instances, and computed once, by the first instance to initialise.
 * Protocols are the preferred ones the platform supports, kept in preferred order. Ciphers are the
 * delegate's defaults minus weak families. Each of the five createSocket overrides gets a socket
 * from the delegate and applies both lists before returning it.
 */
package de.rendavia.mticket.network;

import de.rendavia.mticket.common.LogCat;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Socket factory that return sockets supporting TLSv1 or higher and enforces Protocol
 * White-Listing and Ciphersuite Black-Listing.
 */
class TlsSocketFactory extends SSLSocketFactory {

    private final static String logTag = TlsSocketFactory.class.getSimpleName();
    /**
     * Listed newest first; this order carries into enabledProtocols because the loop walks this
     * array and only tests membership in the supported one.
     */
    private static final String[] preferredProtocols = new String[]{"TLSv1.2", "TLSv1.1", "TLSv1"};
    /**
     * Used when probing the supported protocols throws, leaving TLSv1 as the only candidate.
     */
    private static final String[] fallbackProtocols = {"TLSv1"};
    /**
     * Replaces the platform defaults when reading them throws; all three names pass the weak
     * cipher filter below.
     */
    private static final String[] fallbackCipherSuites = {
            "TLS_DHE_DSS_WITH_AES_128_CBC_SHA", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
            "TLS_RSA_WITH_AES_128_CBC_SHA",
    };
    /**
     * Null until the first instance initialises; later instances, whatever their managers, keep
     * the lists computed then.
     */
    private static String[] enabledProtocols = null;
    private static String[] enabledCipherSuites = null;
    private SSLSocketFactory delegate;

    public TlsSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        // Null managers let SSLContext.init take them from the installed security providers.
        initContext(null, null);
    }

    public TlsSocketFactory(KeyManager[] km, TrustManager[] tm) throws NoSuchAlgorithmException, KeyManagementException {
        initContext(km, tm);
    }

    private TlsSocketFactory(SSLContext ctx) throws NoSuchAlgorithmException, KeyManagementException {
        initSocketFactory(ctx);
    }

    private void initContext(KeyManager[] km, TrustManager[] tm) throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslctx = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the context use its default source of randomness.
        sslctx.init(km, tm, null);
        initSocketFactory(sslctx);
    }

    private void initSocketFactory(SSLContext ctx) throws NoSuchAlgorithmException, KeyManagementException {
        delegate = ctx.getSocketFactory();

        if (enabledProtocols == null) {
            // get supported protocols
            SSLSocket socket = null;
            String[] supportedProtocols;
            try {
                LogCat.i(logTag, "initProtocols() supported protocols:");
                // Creates an unconnected socket only to ask which protocols the platform supports;
                // the finally block closes it.
                socket = (SSLSocket) delegate.createSocket();
                supportedProtocols = socket.getSupportedProtocols();
                // sort is important for binarySearch
                Arrays.sort(supportedProtocols);
                for (int i = 0; i < supportedProtocols.length; i++) {
                    LogCat.v(logTag, i + ": " + supportedProtocols[i]);
                }
            } catch (Exception exc) {
                // Any failure while probing, not only an IOException, falls back to TLSv1 alone.
                supportedProtocols = fallbackProtocols;
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException exc) {
                    }
                }
            }

            // build array of preferered protocols that are available
            List<String> result = new ArrayList<>();
            LogCat.i(logTag, "initProtocols() prefererd protocols:");
            for (int i = 0; i < preferredProtocols.length; i++) {
                // Example: supported, once sorted, as {SSLv3, TLSv1, TLSv1.1, TLSv1.2} gives
                // {TLSv1.2, TLSv1.1, TLSv1}, and a platform offering only TLSv1 gives {TLSv1}.
                if (Arrays.binarySearch(supportedProtocols, preferredProtocols[i]) >= 0) {
                    result.add(preferredProtocols[i]);
                    LogCat.v(logTag, i + ": " + preferredProtocols[i]);
                }
            }
            enabledProtocols = result.toArray(new String[result.size()]);
        }

        // Runs on every construction, but initCiphers computes its list only once.
        initCiphers();
    }

    private void initProtocols() {
        // build protocol list dynamically from preferred and supported protocols
        if (enabledProtocols == null) {
            // get supported protocols
            SSLSocket socket = null;
            String[] availableProtocols;
            try {
                LogCat.i(logTag, "initProtocols() supported protocols:");
                socket = (SSLSocket) delegate.createSocket();
                availableProtocols = socket.getSupportedProtocols();
                // sort is important for binarySearch
                Arrays.sort(availableProtocols);
                for (int i = 0; i < availableProtocols.length; i++) {
                    LogCat.v(logTag, i + ": " + availableProtocols[i]);
                }
            } catch (Exception exc) {
                availableProtocols = fallbackProtocols;
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException exc) {
                    }
                }
            }

            // build array of preferered protocols that are available
            List<String> result = new ArrayList<>();
            LogCat.i(logTag, "initProtocols() prefererd protocols:");
            for (int i = 0; i < preferredProtocols.length; i++) {
                if (Arrays.binarySearch(availableProtocols, preferredProtocols[i]) >= 0) {
                    result.add(preferredProtocols[i]);
                    LogCat.v(logTag, i + ": " + preferredProtocols[i]);
                }
            }
            enabledProtocols = result.toArray(new String[result.size()]);
        }
    }

    private void initCiphers() {
        // build ciphersuite list dynamically from supported ciphersuites, dropping weak ones
        if (enabledCipherSuites == null) {
            String[] availableCiphers;
            try {
                LogCat.i(logTag, "initCiphers() supported chiphers:");
                // Starts from the delegate's default suites, not its full supported list.
                availableCiphers = delegate.getDefaultCipherSuites();
                Arrays.sort(availableCiphers);
                for (int i = 0; i < availableCiphers.length; i++) {
                    LogCat.v(logTag, i + ": " + availableCiphers[i]);
                }
            } catch (Exception e) {
                LogCat.stackTrace(logTag, e.getClass().getSimpleName(), e);
                availableCiphers = fallbackCipherSuites;
            }
            List<String> result = new ArrayList<>();
            LogCat.i(logTag, "initCiphers() preferred chiphers:");
            for (int i = 0; i < availableCiphers.length; i++) {
                String cipher = availableCiphers[i];

                // Example: SSL_RSA_WITH_3DES_EDE_CBC_SHA is dropped by its prefix,
                // TLS_ECDHE_RSA_WITH_RC4_128_SHA by _RC4 and TLS_DH_anon_WITH_AES_128_CBC_SHA by
                // _anon, while TLS_RSA_WITH_AES_128_CBC_SHA is kept.
                if (!cipher.startsWith("SSL_")
                        && !cipher.contains("_RC4")
                        && !cipher.contains("_MD5")
                        && !cipher.contains("_anon")) {
                    result.add(cipher);
                    LogCat.v(logTag, i + ": " + cipher);
                }
            }
            enabledCipherSuites = result.toArray(new String[result.size()]);
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Reports the filtered list rather than the delegate's defaults, matching what sockets
        // get.
        return enabledCipherSuites;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        // Supported suites are reported as the same filtered list, so nothing outside it looks
        // available.
        return enabledCipherSuites;
    }

    private static String[] getEnabledProtocols() {
        return enabledProtocols;
    }

    private static String[] getProtocolList() {
        return enabledProtocols;
    }

    /**
     * Applied before the socket is handed out, so the handshake, which starts later, offers only
     * these protocols and suites.
     */
    private static void applyEnabledSettings(SSLSocket socket) {
        socket.setEnabledProtocols(enabledProtocols);
        socket.setEnabledCipherSuites(enabledCipherSuites);
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the already connected socket s; with autoClose true, closing the
        // returned socket also closes s.
        SSLSocket ss = (SSLSocket) delegate.createSocket(s, host, port, autoClose);
        applyEnabledSettings(ss);
        return ss;
    }

    @Override
    public Socket createSocket(InetAddress address, int port,
                               InetAddress localAddress, int localPort) throws IOException {
        SSLSocket ss = (SSLSocket) delegate.createSocket(address, port, localAddress, localPort);
        applyEnabledSettings(ss);
        return ss;
    }

    @Override
    public Socket createSocket(String host, int port,
                               InetAddress localHost, int localPort) throws IOException {
        SSLSocket ss = (SSLSocket) delegate.createSocket(host, port, localHost, localPort);
        applyEnabledSettings(ss);
        return ss;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        // These overloads connect to the given host before returning, then get the same settings
        // as the layered variant.
        SSLSocket ss = (SSLSocket) delegate.createSocket(host, port);
        applyEnabledSettings(ss);
        return ss;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        SSLSocket ss = (SSLSocket) delegate.createSocket(host, port);
        applyEnabledSettings(ss);
        return ss;
    }
}
