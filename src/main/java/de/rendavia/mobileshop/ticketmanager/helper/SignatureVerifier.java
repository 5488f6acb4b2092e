/*
 * Checks that a ticket's metadata text and template text were signed with the key in the
 * certificate carried by the ticket, that this certificate was signed by a built-in root
 * certificate, and that it is valid at the current time. verifyTicketSignature runs the checks in
 * a fixed order, stops at the first failure and logs it. Each of its two signature checks goes
 * through verifySignature, which first validates the ticket's certificate with checkSubCertificate
 * and then checks the hex-encoded signature. Certificates are parsed from PEM text by
 * getCertificate, and the Context given at construction supplies the current timestamp and
 * receives saved log messages.
 */
package de.rendavia.mobileshop.ticketmanager.helper;

import android.content.Context;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.LogHelper;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.exception.InvalidCertificateException;
import de.rendavia.mticket.model.log.LogMessage;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.model.ticket.TicketMeta;
import de.rendavia.mticket.model.ticket.TicketTemplate;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;

public class SignatureVerifier {

    private static final String TAG = SignatureVerifier.class.getSimpleName();

    /**
     * The signed bytes are the UTF-8 encoding of the text, so verification only succeeds if the
     * signature was made over those exact bytes; the same charset is used to turn PEM certificate
     * text into bytes.
     */
    private static final Charset CHARSET = Charset.forName("UTF-8");

    // --- constants ---

    private final static String SIG_ALGO = "SHA1withRSA";
    /**
     * Both the ticket's certificate and the root certificate are parsed with a factory of this
     * type.
     */
    private static final String CERT_TYPE = "X.509";
    // root certificate against which the ticket's sub-certificate is verified
    private static final String ROOT_CERT_1 =
            "-----BEGIN CERTIFICATE-----\nMIIGyzCCBLOgAwIBAgIJALDHPN5dUIRMMA0GCSqGSIb3DQEBCwUAMIGaMQswCQYDVQQGEwJERTEQMA4GA1UECBMHR2VybWFueTEQMA4GA1UEBxMHSGFtYnVyZzEZMBcGA1UEChMQRU9TIFVQVFJBREUgR21iSDEMMAoGA1UECxMDRU9TMRMwEQYDVQQDEwpFT1NVUFRSQURFMSkwJwYJKoZIhvcNAQkBFhpwYXNjYWwud2lsZEBlb3MtdXB0cmFkZS5kZTAeFw0xNTAzMjUxMDQ3MzdaFw0yNTAzMjIxMDQ3MzdaMIGaMQswCQYDVQQGEwJERTEQMA4GA1UECBMHR2VybWFueTEQMA4GA1UEBxMHSGFtYnVyZzEZMBcGA1UEChMQRU9TIFVQVFJBREUgR21iSDEMMAoGA1UECxMDRU9TMRMwEQYDVQQDEwpFT1NVUFRSQURFMSkwJwYJKoZIhvcNAQkBFhpwYXNjYWwud2lsZEBlb3MtdXB0cmFkZS5kZTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBAN6Egf8H60PDhKULstHoJXjQaa0LQ7S7N/MCq+K34yo/26VRz5ZjBFxf4qnx39IAjLpsl8ySCnkb7RYqD9Om0W59nve8jmh324eZ/89GNMKZrQ49DR7gANxFnTfx8NWQTC4P+OfEdPCPcL/7GTj+W+J12K3tMJcyu7Ym9J0xHHQdZxO99jo6YWQ4CayZWvKA/HvnpxX4OyF/TjFoowiVqlcV7vAvX3X1PnsxMVwXJWQE8b1dy1q2wr9eQZWZ4v2R4D1/gbeios2mMlZhdsI5/ts6SkMB2n03YsH2v26Z+3YY9I87BdueyS49i1gnlZq7GOyIGtY9phoq0rHp3TBPy8VsZ79oux50CHMAIf96QRqAnvFjVRBHv9KOpkPoDgKKzcZgbTZHiZixhHqQduwZ4PiLA7xwho7xE/VHiFSLT5GONN7CYtOEJuesJd4rKdf4HTkl6Ej/Eh4VW7FiqmR1lfR4mLmrjO8+ZFk96bygEMpPGf+Ghki5tds79DVrdZ6oqPwT22xuC/UinnVa39o7Opxp/9gQ1QFpH8XrJ3pX9AZhxQbv/zRFCBzDOqYWULpyen/jsKJTIed+h3Cd4OQVx/EEPzaYmw3dAznVu27uFEUP/ut1odqR1mbwv8QrA0wM5D6PdSjEpM9lrlSgleVjD3Ja8+P1rIByUubkD+XsoLuHAgMBAAGjggEQMIIBDDAdBgNVHQ4EFgQUMtQO1YbRZFiy+OMZlDtBmEYMoMMwgc8GA1UdIwSBxzCBxIAUMtQO1YbRZFiy+OMZlDtBmEYMoMOhgaCkgZ0wgZoxCzAJBgNVBAYTAkRFMRAwDgYDVQQIEwdHZXJtYW55MRAwDgYDVQQHEwdIYW1idXJnMRkwFwYDVQQKExBFT1MgVVBUUkFERSBHbWJIMQwwCgYDVQQLEwNFT1MxEzARBgNVBAMTCkVPU1VQVFJBREUxKTAnBgkqhkiG9w0BCQEWGnBhc2NhbC53aWxkQGVvcy11cHRyYWRlLmRlggkAsMc83l1QhEwwDAYDVR0TBAUwAwEB/zALBgNVHQ8EBAMCAQYwDQYJKoZIhvcNAQELBQADggIBAB9HpGhXde2k5cARwiS7lw70zyCg0j+T00adTrVWAsCJwUuu/qaJQ+Lg6cY89Vi+/rirLwU01FuOo5zA6IExPoAND5o3qXPnjL2fru6VRoPxyX1UifL7dICJZLkqSYui/6x7t6I3vxq5/lrv439Ok+nvLc4QbPQr/l7Fc+qLThebuiNSHB5pT0wYCkjeItqEk18PdbvZpYWsadXW2d782xYE/hhOzGpht7CX8hiUmgqYQgrl0c6jOXtxUbJbVcdat2xardvfBvsJLqH3gQiLda87PQF42DsQuOYH4Oa1k4FH4dqRwxoQ6EyeB44ArfN7PQEMMql46L932LUqwb/lgXlmBgF/NXq3UMIy7jJJTSpyYVPyuVOvhezWO6EhZb9VbUSfnoiHGER+Pf1zG1ShPYq2MxqK0lC7TeH9EhxiSwo6di4+gHr75jfQ3ytIgQAsWLMvBs4UlTuMJqp3e7PsnRNM2QR9xQLe+BYSgXRqVkXy/ANnHKKRS5gVKdyHafm6i5pHDDubke0cmAnSksgKFucFqgcaA57tOGHi+5QQt6KTnDd4cMsTEL29yVBn5F2+yn9ABtd2D4/zCMKcllpR4fi+UdWl90TJHl6Y7M0sGmK+jRB8eTe091o9+NfZNNOQ1P8xPQB988HnL0G3hNH1VJGWrleZyXzVozVEk4xv/lwF\n-----END CERTIFICATE-----";

    private static final String ROOT_CERT_2 =
            "-----BEGIN CERTIFICATE-----\nMIIGyzCCBLOgAwIBAgIJAMY4mrfOJp+YMA0GCSqGSIb3DQEBCwUAMIGaMQswCQYDVQQGEwJERTEQMA4GA1UECBMHR2VybWFueTEQMA4GA1UEBxMHSGFtYnVyZzEZMBcGA1UEChMQRU9TIFVQVFJBREUgR21iSDEMMAoGA1UECxMDRU9TMRMwEQYDVQQDEwpFT1NVUFRSQURFMSkwJwYJKoZIhvcNAQkBFhpwYXNjYWwud2lsZEBlb3MtdXB0cmFkZS5kZTAeFw0xNTAyMjYwOTM1NDhaFw0yNTAyMjMwOTM1NDhaMIGaMQswCQYDVQQGEwJERTEQMA4GA1UECBMHR2VybWFueTEQMA4GA1UEBxMHSGFtYnVyZzEZMBcGA1UEChMQRU9TIFVQVFJBREUgR21iSDEMMAoGA1UECxMDRU9TMRMwEQYDVQQDEwpFT1NVUFRSQURFMSkwJwYJKoZIhvcNAQkBFhpwYXNjYWwud2lsZEBlb3MtdXB0cmFkZS5kZTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBAKPqe4T24rkL4zIMmcmyzHxPWrVn5Eus1M0H6M5OsmpYaZD2DAM9lXCEkAAxByT/K56Hnvqip1NaGU+039ljaZOoUIPug68RJ0NGtQdqVL2QeCR8mVEEYP7FnWjLNMK8I8XXGfkRP3Vfv751wyylIEEW5caAt2t7Jr4xgmMruJA7/j7GSgJXzRy84wwOh3lEuDiTG5fC9txGTjDMAdrLVFDuyBokUYP+ib4QD/pxXjlw86itYSvccA1pO337TzUhtXG65c0Qx5FJLMbLW9OJEBqNrQ8n9TI1zK0ZfR4WvAND5QG/XLU969r674sihvqQqUCJV07wI5N7S8t/TY7CrDtp1q5DVd6OmXDiT3VWtNJJnocTZEOW/KDOXPKRUvrazdOeRd8g+EEA268DaJldajs1pEy5Fjuq6bcjyIm3W5CquB+NiuQiTAqzq8PXRrdsPGucfPqsbLZaknmb2Vho1ovhBnAvmUPMwmAAIZ9ETlpQMLZqiF6IngRGXwafwDr/RD/ke4ghh9GFPQl5uBCIimkn9JWwcyKnJWFjsHl0p2nR5aes9Q0EvDymfCjstO7JqebpSDfgyKQzu2JzXeMEwXID50vF2lvUlZZUIHfYubJFPMX8emPSVKucIbGQenFZH+okhlRxFFajE2Q6pb3GEcx+/FJbkV7IuKJMH9/pGSvVAgMBAAGjggEQMIIBDDAdBgNVHQ4EFgQUH325OKa6W82txUUPTedUOF70ACwwgc8GA1UdIwSBxzCBxIAUH325OKa6W82txUUPTedUOF70ACyhgaCkgZ0wgZoxCzAJBgNVBAYTAkRFMRAwDgYDVQQIEwdHZXJtYW55MRAwDgYDVQQHEwdIYW1idXJnMRkwFwYDVQQKExBFT1MgVVBUUkFERSBHbWJIMQwwCgYDVQQLEwNFT1MxEzARBgNVBAMTCkVPU1VQVFJBREUxKTAnBgkqhkiG9w0BCQEWGnBhc2NhbC53aWxkQGVvcy11cHRyYWRlLmRlggkAxjiat84mn5gwDAYDVR0TBAUwAwEB/zALBgNVHQ8EBAMCAQYwDQYJKoZIhvcNAQELBQADggIBAKGqVHiMs36gQV7fTqotJORy/bio5Uvo5nBPwkvPjB/6jPxS7W/iHIEUC/VIukAxxOpQTNXFUSVjdkyl/JDNysEY7noLKg+TZuzk5YPJfiyFbuGOJmHaLAqZQI0xamAnkFlokcfK6IUb7IiAjvXYU6rQlA6rCUlX+x5BN7ydjDQRNePxr/E29EDSP9DECAV1Ez5bGvU7zREpzdt1ic0ovhjR+vKUTRMdSEJj5P2ZIPY7iqxmo4ytQ/FOVul5EgvbVtanSaV4E7vYde2wOIGICfAxqbcOeJN5l1D2PYjGmhNKsiNdSwHA/DcPpTS9gtpKIcFNGRucSVREsuNSMyQ6CcTaVbgUOW0rNeCcLTcWhX3VQxq9w4lTlDCD5lk2fH/e75Kawu1cGkWW/7jPRF5XUpDkIq+vGJ6hoJ3y86wROlb1XenLWk/d8o7UJgxJZ0tYHZpm43FqMTZ5B0jez5wkP5dsndsh28ESVc/Bv8nqEJ8/D6XfxZR0NnlNOXrtbjqKyx/2aI0TlO/usc2jxhhKZu8yvsv13Gy/m2vy6T1aLJ0EY+Ixc0NvNuLXEHobsDNXhV3iLnj69v1nSwd7YhShV+UjH1yq/M5FTm2gF9yxKGjfYLxJsZzUMBGfKnCeuw5VMFg3RwZ7pPyN4AAf0i20leTtMeR79koxPTLQx7SEu3YP\n-----END CERTIFICATE-----";

    // --- members ---

    private Context mContext;

    /**
     * The context is kept for the whole lifetime of the verifier, because the validity check reads
     * the current timestamp through it and every failure log is saved with it.
     */
    public SignatureVerifier(Context context) {
        mContext = context;
    }

    // --- methods ---

    public boolean verifyTicketSignature(Ticket ticket, TicketMeta ticketMeta, TicketTemplate ticketTemplate) {

        // This is null if the ticket has no certificate or it cannot be parsed. The null is not
        // checked here: checkSubCertificate throws for it, verifySignature turns that into false,
        // and the first step fails and logs with a null certificate.
        X509Certificate subCert = getCertificate(ticket.getCertificate());

        // first: check signature of meta data
        if (!verifySignature(ticket.getMeta(), ticket.getMetaSignature(), subCert)) {
            logSignatureFailure("Invalid Signature of Metadata", ticket.getPurchaseId(), subCert, ticket.getMeta(), ticket.getMetaSignature());
            // Returning at the first failure means each later check runs only after all earlier
            // ones passed, so a ticket whose metadata fails is never checked for its template.
            return false;
        }

        // second: compare the meta data retrieved from the upper signature with actual object.
        // this is to verify that the meta data object wasn't tampered with.
        if (!ticket.getMetaObject().equals(ticketMeta)) {
            // The signature itself verified here, but the log still records the meta text and its
            // signature so the mismatching text can be seen next to the rejected object; equality
            // depends on the equals method of the meta class.
            logSignatureFailure("Meta-Signature doesn't match Meta-Object", ticket.getPurchaseId(), subCert, ticket.getMeta(), ticket.getMetaSignature());
            return false;
        }

        // third: verify the signature of the template data
        if (!verifySignature(ticket.getTemplate(), ticket.getTemplateSignature(), subCert)) {
            logSignatureFailure("Invalid Signature of Template", ticket.getPurchaseId(), subCert, ticket.getTemplate(), ticket.getTemplateSignature());
            return false;
        }

        // fourth: compare the template data retrieved from the upper signature with actual object
        // this is to verify that the template data object wasn't tampered with.
        if (!ticket.getTemplateObject().equals(ticketTemplate)) {
            logSignatureFailure("Template-Signature doesn't match Template-Object", ticket.getPurchaseId(), subCert, ticket.getTemplate(), ticket.getTemplateSignature());
            return false;
        }

        // Reached only when both signatures verify and both objects compare equal.
        return true;
    }

    private boolean verifySignature(String text, String signature, X509Certificate subCert) {
        try {
            // This runs before every signature check, so for a valid ticket the certificate chain
            // and validity period are checked twice and the root certificate is parsed twice.
            checkSubCertificate(subCert);

            Signature sig = Signature.getInstance(SIG_ALGO);
            sig.initVerify(subCert.getPublicKey());
            sig.update(text.getBytes(CHARSET));

            // The signature arrives as hex text and is decoded to raw bytes before verification; a
            // wrong signature normally yields false here rather than an exception.
            return sig.verify(hexStringToByteArray(signature));
        }
        catch (SignatureException e) {
            LogCat.e(TAG, "verifySignatur " + e.getClass().getSimpleName() + ": " + e.getMessage());
            return false;
        }
        catch (NoSuchAlgorithmException e) {
            LogCat.e(TAG, "verifySignatur " + e.getClass().getSimpleName() + ": " + e.getMessage());
            return false;
        }
        catch (InvalidKeyException e) {
            LogCat.e(TAG, "verifySignatur " + e.getClass().getSimpleName() + ": " + e.getMessage());
            return false;
        }
        catch (InvalidCertificateException e) {
            // Failures from checkSubCertificate arrive here after they have already been logged
            // there, and they make the signature count as invalid instead of propagating.
            LogCat.e(TAG, "verifySignatur " + e.getClass().getSimpleName() + ": " + e.getMessage());
            return false;
        }
    }

    // --- private methods ---

    private X509Certificate getCertificate(String encodedCert) {
        // The whole encoded certificate, including the PEM header and footer lines, is written to
        // the verbose log.
        LogCat.v(TAG, "getCertificate " + encodedCert);

        X509Certificate cert = null;

        // A null input gives null without touching the factory, as does a parse failure below, so
        // callers must handle a null result either way.
        if (encodedCert == null) {
            return null;
        }

        try {
            InputStream inputStream = new ByteArrayInputStream(encodedCert.getBytes(CHARSET));
            CertificateFactory cf = CertificateFactory.getInstance(CERT_TYPE);
            // The cast holds because a factory created for the X.509 type produces X509Certificate
            // instances.
            cert = (X509Certificate) cf.generateCertificate(inputStream);

            LogCat.v(TAG, cert.toString());
        }
        catch (CertificateException e) {
            // The error is only logged, so the method returns the initial null and does not throw.
            LogCat.e(TAG, "getCertificate " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }

        return cert;
    }

    /**
     * This method either returns true or throws. Every failure, including a null certificate, a
     * missing root certificate, a wrong issuer signature or a date outside the validity period, is
     * converted to InvalidCertificateException.
     */
    private boolean checkSubCertificate(X509Certificate subCert)
            throws InvalidCertificateException {
        try {
            if (subCert == null) {
                throw new InvalidCertificateException("Sub-Certificate is null");
            }

            LogCat.v(TAG, "checkSubCertificate issuer: " + subCert.getIssuerX500Principal().getName());
            LogCat.v(TAG, "checkSubCertificate subject: " + subCert.getSubjectX500Principal().getName());

            // The root certificate is parsed again on every call from the embedded PEM text, and
            // only this first constant is used for the chain check.
            X509Certificate rootCert = getCertificate(ROOT_CERT_1);

            if (rootCert == null) {
                throw new InvalidCertificateException("Root-Certificate is null");
            }

            // This throws SignatureException when the ticket certificate was not signed with the
            // root certificate's key, which is reported as a failed verification against the root.
            subCert.verify(rootCert.getPublicKey());
            // The validity window is checked against the timestamp supplied by ServiceUtils for
            // this context and not against the device clock read directly. Date takes this value
            // as milliseconds since the epoch.
            subCert.checkValidity(new Date(ServiceUtils.getCurrentTimestamp(mContext)));

            return true;
        }
        catch (CertificateExpiredException e) {
            LogCat.e(TAG, "checkSubCertificate " + CertificateExpiredException.class.getSimpleName() + ":" + e.getMessage());

            // Only the expired case saves a persistent log entry through LogHelper; the other
            // failures are written only to LogCat.
            LogMessage logMessage = LogHelper.createTicketCertificateExpiredLog(subCert);
            LogHelper.saveLogMessage(mContext, logMessage);

            throw new InvalidCertificateException("Sub-Certificate is expired", e);
        }
        catch (CertificateNotYetValidException e) {
            LogCat.e(TAG, "checkSubCertificate " + CertificateNotYetValidException.class.getSimpleName() + ":" + e.getMessage());
            throw new InvalidCertificateException("Sub-Certificate is not yet valid", e);
        }
        catch (InvalidKeyException e) {
            LogCat.e(TAG, "checkSubCertificate " + InvalidKeyException.class.getSimpleName() + ":" + e.getMessage());
            throw new InvalidCertificateException(e);
        }
        catch (CertificateException e) {
            LogCat.e(TAG, "checkSubCertificate " + CertificateException.class.getSimpleName() + ":" + e.getMessage());
            throw new InvalidCertificateException(e);
        }
        catch (NoSuchAlgorithmException e) {
            LogCat.e(TAG, "checkSubCertificate " + NoSuchAlgorithmException.class.getSimpleName() + ":" + e.getMessage());
            throw new InvalidCertificateException(e);
        }
        catch (NoSuchProviderException e) {
            LogCat.e(TAG, "checkSubCertificate " + NoSuchProviderException.class.getSimpleName() + ":" + e.getMessage());
            throw new InvalidCertificateException(e);
        }
        catch (SignatureException e) {
            LogCat.e(TAG, "checkSubCertificate " + SignatureException.class.getSimpleName() + ":" + e.getMessage());
            throw new InvalidCertificateException("Sub-Certificate could not be verified against Root-Certificate", e);
        }
    }

    /**
     * This expects an even number of hex digits, two per output byte, with the high nibble first.
     */
    private byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // For example "1f" gives (1 << 4) + 15 = 31, and "ff" gives 255, which the byte cast
            // stores as -1; the signature check only uses the bit pattern.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Callers pass the ticket's purchase id as vgIdent. signable is the signed text and signature
     * is its hex signature, and both are stored with the failure description and the certificate,
     * which may be null.
     */
    private void logSignatureFailure(String data, String vgIdent, X509Certificate subCert, String signable, String signature) {
        LogMessage logMessage = LogHelper.createTicketSignatureFailure(data, vgIdent, subCert, signable, signature);
        LogHelper.saveLogMessage(mContext, logMessage);
    }
}
