/*
 * Stand-in for the Telegram bot API that the app sends test results to (the url stored with each
 * Telegram result, and TelegramSender's reports). Plain HTTP on this machine; paths
 * /bot<token>/<method>, any token. Written from the app's callers (MainActivity.resendTelegramResults,
 * FinishTestFragment through TelegramSender):
 *   sendMediaGroup  chat_id, media (a JSON array of {type: "photo", media: "attach://<part>",
 *                   caption?, parse_mode?}) and the file parts it names, as multipart/form-data
 *   sendMessage     chat_id, text, parse_mode? (a report without photos)
 * Parameters may come as multipart, url-encoded form, JSON body or query. A good call answers 200
 * {"ok": true, "result": ...} with the messages it made; a bad one 400 {"ok": false, "error_code",
 * "description"}. Every message made is kept in messages().
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Any token passes over plain HTTP here; the Bot API runs on HTTPS and answers 401 Unauthorized to
 * an unknown token.
 */
public class TelegramServer extends StandinServer {

    /** One message posted to a chat: a photo (with the group's caption on the first) or a text. */
    public static final class Message {
        public final String chatId;
        public final String text;
        public final String parseMode;
        public final byte[] photo;

        Message(String chatId, String text, String parseMode, byte[] photo) {
            this.chatId = chatId;
            this.text = text;
            this.parseMode = parseMode;
            this.photo = photo;
        }
    }

    private final List<Message> messages = new ArrayList<>();

    public TelegramServer(int port) {
        super(port, Tls.NONE);
    }

    /** The base url of the bot with this token, e.g. for the url stored with a result. */
    public String botUrl(String token) {
        return "http://" + address() + "/bot" + token + "/";
    }

    public synchronized List<Message> messages() {
        return new ArrayList<>(messages);
    }

    @Override
    protected synchronized Reply handle(Request request) throws Exception {
        String[] path = request.path.split("/");
        if (path.length != 3 || !path[1].startsWith("bot")) return error(404, "Not Found");
        Map<String, String> params = new LinkedHashMap<>(request.query);
        Map<String, byte[]> files = new LinkedHashMap<>();
        readParams(request, params, files);

        String chatId = params.get("chat_id");
        // Any non-empty chat_id is taken; the Bot API answers 400 "Bad Request: chat not found"
        // for a chat the bot can't reach.
        if (chatId == null || chatId.isEmpty()) return error(400, "Bad Request: chat_id is empty");
        switch (path[2]) {
            case "sendMessage": {
                String text = params.get("text");
                // Text isn't length-checked or parsed for parse_mode; the Bot API rejects text
                // over 4096 characters and unparsable markup.
                if (text == null || text.isEmpty()) return error(400, "Bad Request: message text is empty");
                Message m = new Message(chatId, text, params.get("parse_mode"), null);
                return ok(result(m, messages.size() + 1));
            }
            case "sendMediaGroup": {
                JSONArray media = new JSONArray(params.getOrDefault("media", "[]"));
                // One item is enough here, whereas the Bot API's sendMediaGroup needs 2 to 10.
                if (media.length() == 0) return error(400, "Bad Request: media is empty");
                List<Message> group = new ArrayList<>();
                for (int i = 0; i < media.length(); i++) {
                    JSONObject item = media.getJSONObject(i);
                    String ref = item.optString("media");
                    byte[] photo = ref.startsWith("attach://") ? files.get(ref.substring("attach://".length())) : null;
                    // Only uploaded photos pass; the Bot API also takes video, audio and document
                    // items and media given by file_id or HTTP URL.
                    if (!"photo".equals(item.optString("type")) || photo == null || photo.length == 0) {
                        return error(400, "Bad Request: wrong file identifier/HTTP URL specified in media " + (i + 1));
                    }
                    group.add(new Message(chatId, item.optString("caption", null), item.optString("parse_mode", null), photo));
                }
                JSONArray result = new JSONArray();
                for (Message m : group) result.put(result(m, messages.size() + 1));
                return ok(result);
            }
            default:
                return error(404, "Not Found: method not found");
        }
    }

    private JSONObject result(Message m, int id) throws Exception {
        messages.add(m);
        JSONObject json = new JSONObject()
                .put("message_id", id)
                .put("date", System.currentTimeMillis() / 1000)
                .put("chat", new JSONObject().put("id", m.chatId));
        if (m.photo == null) json.put("text", m.text);
        else {
            // One size with a made-up file_id is returned, while the Bot API gives several
            // PhotoSize entries with width and height, and its chat object also carries a type.
            json.put("photo", new JSONArray().put(new JSONObject().put("file_id", "photo" + id).put("file_size", m.photo.length)));
            if (m.text != null) json.put("caption", m.text);
        }
        return json;
    }

    private static Reply ok(Object result) throws Exception {
        return Reply.json(200, new JSONObject().put("ok", true).put("result", result));
    }

    private static Reply error(int code, String description) throws Exception {
        return Reply.json(code, new JSONObject().put("ok", false).put("error_code", code).put("description", description));
    }

    private static void readParams(Request request, Map<String, String> params, Map<String, byte[]> files)
            throws Exception {
        String type = request.contentType.toLowerCase();
        if (type.startsWith("multipart/form-data")) {
            readMultipart(request.body, boundary(request.contentType), params, files);
        } else if (type.startsWith("application/json")) {
            JSONObject json = new JSONObject(request.text());
            for (String key : json.keySet()) params.put(key, String.valueOf(json.get(key)));
        } else if (request.body.length > 0) {
            params.putAll(parseQuery(request.text()));
        }
    }

    private static String boundary(String contentType) {
        for (String part : contentType.split(";")) {
            part = part.trim();
            if (part.startsWith("boundary=")) return part.substring("boundary=".length()).replace("\"", "");
        }
        throw new IllegalArgumentException("multipart without boundary");
    }

    /** Splits a multipart/form-data body: parts with a filename go to files, the others to params. */
    private static void readMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2); // CRLF before the next delimiter
            String name = dispositionValue(headers, "name");
            String fileName = dispositionValue(headers, "filename");
            if (name != null) {
                if (fileName != null) files.put(name, content);
                else params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static String dispositionValue(String headers, String key) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) continue;
            for (String item : line.split(";")) {
                item = item.trim();
                if (item.startsWith(key + "=")) return item.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** By hand: TelegramServer [port]. */
    public static void main(String[] args) throws Exception {
        serveForever(new TelegramServer(portArg(args, 0)), "Telegram bot API stand-in (HTTP)");
    }
}
