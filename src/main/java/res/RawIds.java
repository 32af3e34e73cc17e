/*
 * Exposes the certificate and key resource ids as static int fields.
 */
package res;

/**
 * Raw resources (the certificates).
 */
public abstract class RawIds {
    public static int clientCert = R.raw.client_cert;
    public static int clientKey = R.raw.client_key;
    public static int serverCert = R.raw.server_cert;
}
