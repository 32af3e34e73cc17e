/*
 * Holds resource IDs as public static, non-final ints: letter-named ones fixed as literals, and
 * named ones copied from the raw group of res.R when the class initializes.
 */
package app.res;

/**
 * APP复数资源ID
 */
public abstract class PluralIds {

	public static int a = 2131820545;
	public static int b = 2131820546;
	public static int c = 2131820549;
	public static int d = 2131820550;
	public static int e = 2131820551;
	public static int f = 2131820552;
	public static int g = 2131820553;
	public static int h = 2131820554;
	public static int i = 2131820555;

    // Named resources the code reads.
    public static int alertSound = res.R.raw.alert_sound;
    public static int clientCert = res.R.raw.client_cert;
    public static int clientKey = res.R.raw.client_key;
    public static int serverCert = res.R.raw.server_cert;
}
