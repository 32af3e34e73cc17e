/*
 * Stand-in for the licence server: the terminal activation check (SplashActivity, POST /check_mac/
 * {"mac_address": <serial>}, which passes only on a reply with the key "services") and the
 * paid-function calls (PaidFunViewModel, at the setting license_uri). It always refuses, whatever
 * the path or method: 403 with {"status": "ERROR", "error": "not licensed"}, no "services" key.
 * HTTPS on this machine with the certificates of stubs/certs (a client certificate is asked for
 * but not required), or plain HTTP. Every request is kept in requests().
 */
package standin.server;

import org.json.JSONObject;

public class LicenceServer extends StandinServer {

    /** @param https true: HTTPS (client certificate asked for, not required); false: plain HTTP */
    public LicenceServer(int port, boolean https) {
        super(port, https ? Tls.WANT_CLIENT_CERT : Tls.NONE);
    }

    @Override
    protected Reply handle(Request request) throws Exception {
        return Reply.json(403, new JSONObject().put("status", "ERROR").put("error", "not licensed"));
    }

    /** By hand: LicenceServer [port] [http]. */
    public static void main(String[] args) throws Exception {
        boolean https = !(args.length > 1 && args[1].equals("http"));
        serveForever(new LicenceServer(portArg(args, 0), https),
                "Licence stand-in (" + (https ? "HTTPS" : "HTTP") + ", refuses everything)");
    }
}
