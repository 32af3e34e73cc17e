/*
 * Stand-in for the SKUD (access-control) / API server that the app syncs employees from and sends
 * events to (settings skud_uri / api_uri hold its host:port). HTTPS with a client certificate
 * (mutual TLS, the app's client pair in res/raw is signed by stubs/certs/ca.crt). Written from the
 * app's callers (MainActivity.startEmployerSync/syncServerTime/resendSkudResults,
 * EmployersFragment and MedEmployersFragment sync, ApiFragment):
 *   GET /getemployeesmt  the latest change mark (plain number)
 *   GET /                {"date": "yyyy-MM-dd HH:mm:ss 'GMT'XXX"}, plus "api" for the paged protocol
 *   /getemployees        flds=a,b,..  wn=<mark> (changed after)  ord=<field>:a|d  pg=<page>:<size>
 *                        (1-based), and an optional JSON array of ids as body; any method, since a
 *                        GET with a body goes out as a POST
 *   POST /addevents      a JSON array of events (a stored result), kept in events()
 *   POST /raiseevent     {"event": "face"|"card", "id", "card", "dir"}, kept in raisedEvents()
 * Employees come from a JSON file: an array of objects with i (id), tn, c, f, p, d, ta, tt and l
 * (base64 photo), optionally mt; an employee without mt gets the time of loading in nanoseconds
 * (the scale the app stores sync_time in), each one later than the one before.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SkudServer extends StandinServer {

    private static final String ALL_FIELDS = "mt,i,tn,c,f,p,d,ta,tt,l";

    private final boolean pagedApi;
    private final List<JSONObject> employees = new ArrayList<>();
    private final List<JSONArray> events = new ArrayList<>();
    private final List<JSONObject> raisedEvents = new ArrayList<>();
    private long lastMark;

    /**
     * @param port      0 for a free port
     * @param employees the employees file (see above)
     * @param pagedApi  true: GET / answers with the "api" key (the paged protocol); false: without
     *                  it (the older protocol of id batches)
     */
    public SkudServer(int port, File employees, boolean pagedApi) throws Exception {
        super(port, Tls.NEED_CLIENT_CERT);
        this.pagedApi = pagedApi;
        JSONArray list = new JSONArray(new String(Files.readAllBytes(employees.toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < list.length(); i++) put(list.getJSONObject(i));
    }

    /** Adds or replaces (by i) an employee; a new mark is given unless it carries mt. */
    public synchronized void put(JSONObject employee) throws Exception {
        JSONObject copy = new JSONObject(employee.toString());
        if (!copy.has("mt")) copy.put("mt", nextMark());
        else lastMark = Math.max(lastMark, copy.getLong("mt"));
        remove(copy.getLong("i"));
        employees.add(copy);
    }

    /** Removes an employee from the server, as when it is deleted there. */
    public synchronized void remove(long id) throws Exception {
        for (int i = employees.size() - 1; i >= 0; i--) {
            if (employees.get(i).getLong("i") == id) employees.remove(i);
        }
    }

    /** Bodies of /addevents, in order. */
    public synchronized List<JSONArray> events() {
        return new ArrayList<>(events);
    }

    /** Bodies of /raiseevent, in order. */
    public synchronized List<JSONObject> raisedEvents() {
        return new ArrayList<>(raisedEvents);
    }

    private long nextMark() {
        lastMark = Math.max(lastMark + 1, System.currentTimeMillis() * 1_000_000L);
        return lastMark;
    }

    @Override
    protected synchronized Reply handle(Request request) throws Exception {
        switch (request.path) {
            case "/getemployeesmt":
                long latest = 0;
                for (JSONObject e : employees) latest = Math.max(latest, e.getLong("mt"));
                return Reply.text(200, String.valueOf(latest));
            case "/":
                JSONObject root = new JSONObject();
                root.put("date", ZonedDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'GMT'XXX")));
                if (pagedApi) root.put("api", 1);
                return Reply.json(200, root);
            case "/getemployees":
                return Reply.json(200, employees(request));
            case "/addevents":
                events.add(new JSONArray(request.text()));
                return Reply.json(200, new JSONObject().put("added", events.get(events.size() - 1).length()));
            case "/raiseevent":
                JSONObject event = new JSONObject(request.text());
                if (!event.has("event")) return Reply.json(400, new JSONObject().put("error", "no event"));
                raisedEvents.add(event);
                return Reply.json(200, new JSONObject().put("raised", event.getString("event")));
            default:
                return Reply.text(404, "not found: " + request.path);
        }
    }

    private JSONArray employees(Request request) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        String wn = request.query.get("wn");
        Set<Long> ids = null;
        String body = request.text().trim();
        if (!body.isEmpty()) {
            JSONArray idArray = new JSONArray(body);
            ids = new HashSet<>();
            for (int i = 0; i < idArray.length(); i++) ids.add(idArray.getLong(i));
        }
        for (JSONObject e : employees) {
            if (wn != null && e.getLong("mt") <= Long.parseLong(wn)) continue;
            if (ids != null && !ids.contains(e.getLong("i"))) continue;
            found.add(e);
        }

        String ord = request.query.get("ord");
        if (ord != null) {
            String[] o = ord.split(":");
            Comparator<JSONObject> byField = Comparator.comparing(e -> e.optString(o[0]),
                    (a, b) -> isNumber(a) && isNumber(b) ? Long.compare(Long.parseLong(a), Long.parseLong(b)) : a.compareTo(b));
            found.sort(o.length > 1 && o[1].equals("d") ? byField.reversed() : byField);
        }

        int from = 0;
        int to = found.size();
        String pg = request.query.get("pg");
        if (pg != null) {
            String[] p = pg.split(":");
            int size = Integer.parseInt(p[1]);
            from = Math.min(found.size(), (Integer.parseInt(p[0]) - 1) * size);
            to = Math.min(found.size(), from + size);
        }

        String[] fields = request.query.getOrDefault("flds", ALL_FIELDS).split(",");
        JSONArray reply = new JSONArray();
        for (JSONObject e : found.subList(from, to)) {
            JSONObject out = new JSONObject();
            for (String field : fields) {
                if (e.has(field)) out.put(field, e.get(field));
            }
            reply.put(out);
        }
        return reply;
    }

    private static boolean isNumber(String s) {
        return s.matches("-?\\d{1,18}");
    }

    /** By hand: SkudServer <port> <employees.json> [legacy] ("legacy": GET / without "api"). */
    public static void main(String[] args) throws Exception {
        SkudServer server = new SkudServer(portArg(args, 0), new File(args[1]),
                !(args.length > 2 && args[2].equals("legacy")));
        serveForever(server, "SKUD/API stand-in (HTTPS, client certificate)");
    }
}
