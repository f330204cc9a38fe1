package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend, a server that can't be had: an HTTPS server on this machine
 * (port 8060, both of the app's host names point here) that keeps users, sessions, modes,
 * contacts, pictures, crowds, members and messages in memory and answers the app's requests from
 * them. POST / takes one JSON request with "action"; GET /images/NAME serves a stored picture.
 * A user's picture keeps one name per mode; a new upload replaces it under that name.
 * The key store comes from the system property backend.keystore (password changeit).
 */
public class StubBackend {

    public static final int PORT = 8060;
    public static final String IMAGE_LINK = "https://backend.example:8060/images/";
    private static final String[] PICTURE_MODES = {"img_on", "img_off", "img_pending"};
    private static StubBackend running;

    public final Map<String, User> users = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    public final Map<String, Crowd> crowds = new HashMap<>();
    public final Map<String, byte[]> images = new HashMap<>();
    public final List<JSONObject> feedback = new ArrayList<>();
    /** While true, every request gets HTTP 503, as from a server that is down. */
    public volatile boolean unreachable;
    private long nextId = 1;

    public static class User {
        public final String uid;
        public final String phoneNr;
        public String gcmToken;
        public int pmode;
        public long pmodeTime;
        public final JSONObject profile = new JSONObject();
        /** The states this user set for others with "block", by their number. */
        public final Map<String, Integer> states = new HashMap<>();
        public final Map<String, Long> pictureTimes = new HashMap<>();
        public final List<String> partified = new ArrayList<>();

        User(String uid, String phoneNr) {
            this.uid = uid;
            this.phoneNr = phoneNr;
        }
    }

    public static class Crowd {
        public final String id;
        public final String owner;
        public JSONObject data;
        /** Member numbers with their answer: 0 none yet, 1 accepted, 2 declined. */
        public final Map<String, Integer> members = new HashMap<>();
        public final Map<String, String> memberMsgs = new HashMap<>();
        public final List<JSONObject> messages = new ArrayList<>();

        Crowd(String id, String owner) {
            this.id = id;
            this.owner = owner;
        }
    }

    /** Starts the server once for this JVM and returns it. */
    public static synchronized StubBackend start() throws Exception {
        if (running == null) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("backend.keystore"))) {
                keyStore.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            StubBackend backend = new StubBackend();
            server.createContext("/", backend::handle);
            server.start();
            running = backend;
        }
        return running;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        String path = exchange.getRequestURI().getPath();
        try {
            if (unreachable) {
                status = 503;
                body = new byte[0];
            } else if (path.startsWith("/images/")) {
                synchronized (this) {
                    body = images.get(path.substring("/images/".length()));
                }
                if (body == null) {
                    status = 404;
                    body = new byte[0];
                }
            } else {
                String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                body = answer(new JSONObject(request)).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 400;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Answers one request; an unknown action or crowd throws, which the server sends as 400. */
    public synchronized JSONObject answer(JSONObject req) throws Exception {
        String action = req.getString("action");
        JSONObject res = new JSONObject();
        long now = System.currentTimeMillis() / 1000;
        if (action.equals("login")) {
            String phoneNr = req.getString("phone_nr");
            User user = users.computeIfAbsent(phoneNr, nr -> new User(UUID.randomUUID().toString(), nr));
            String sid = UUID.randomUUID().toString();
            sessions.put(sid, user.uid);
            return res.put("state", "success").put("sid", sid).put("uid", user.uid);
        }
        User user = sessionUser(req.optString("sid"), req.optString("uid"));
        if (user == null) {
            return res.put("state", "not_authenticated");
        }
        res.put("state", "success");
        switch (action) {
            case "gcm":
                user.gcmToken = req.getString("gcm_token");
                break;
            case "set_pmode":
                user.pmode = req.getInt("pmode");
                user.pmodeTime = req.getLong("pmode_time");
                break;
            case "partify":
                user.partified.add(req.getString("partify"));
                break;
            case "block":
                user.states.put(req.getString("phone_nr"), req.getInt("user_state"));
                break;
            case "send_contacts":
                JSONArray numbers = req.getJSONArray("contacts");
                JSONObject contacts = new JSONObject();
                for (int i = 0; i < numbers.length(); i++) {
                    User other = users.get(numbers.getString(i));
                    if (other != null && other != user) {
                        JSONObject contact = new JSONObject()
                                .put("user_state", user.states.getOrDefault(other.phoneNr, 0))
                                .put("pmode", other.pmode)
                                .put("pmode_time", other.pmodeTime);
                        for (String mode : other.pictureTimes.keySet()) {
                            contact.put(mode, pictureName(other, mode)).put(mode + "_lc", other.pictureTimes.get(mode));
                        }
                        contacts.put(other.phoneNr, contact);
                    }
                }
                res.put("contacts", contacts);
                break;
            case "send_profile":
                for (String field : new String[] {"partyname", "firstname", "lastname", "address", "email", "birthday", "gender"}) {
                    user.profile.put(field, req.get(field));
                }
                for (String mode : PICTURE_MODES) {
                    if (req.has(mode)) {
                        images.put(pictureName(user, mode), Base64.getMimeDecoder().decode(req.getString(mode)));
                        user.pictureTimes.put(mode, now);
                    }
                }
                break;
            case "create_crowd":
                Crowd crowd = crowds.get(req.optString("id"));
                if (crowd == null) {
                    crowd = new Crowd(String.valueOf(nextId++), user.phoneNr);
                    crowds.put(crowd.id, crowd);
                }
                crowd.data = new JSONObject(req.toString());
                addMembers(crowd, req.getJSONArray("members"));
                crowd.members.put(user.phoneNr, 1);
                res.put("id", crowd.id);
                break;
            case "add_to_crowd":
                addMembers(crowd(req), req.getJSONArray("members"));
                break;
            case "dec_crowd":
                crowd = crowd(req);
                crowd.members.put(user.phoneNr, req.getInt("status"));
                crowd.memberMsgs.put(user.phoneNr, req.optString("msg"));
                break;
            case "send_msg":
                crowd = crowd(req);
                String msg = req.getString("msg");
                if (req.getBoolean("isimg")) {
                    String name = "msg" + (nextId++) + ".jpg";
                    images.put(name, Base64.getMimeDecoder().decode(msg));
                    msg = IMAGE_LINK + name;
                }
                crowd.messages.add(new JSONObject().put("msgsender", user.phoneNr).put("msg", msg)
                        .put("isimg", req.getBoolean("isimg")).put("msgtime", now));
                res.put("msgtime", now);
                break;
            case "feedback":
                feedback.add(req);
                break;
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
        return res;
    }

    private User sessionUser(String sid, String uid) {
        if (!uid.equals(sessions.get(sid))) return null;
        for (User user : users.values()) {
            if (user.uid.equals(uid)) return user;
        }
        return null;
    }

    private Crowd crowd(JSONObject req) throws Exception {
        Crowd crowd = crowds.get(req.getString("id"));
        if (crowd == null) throw new IllegalArgumentException("unknown crowd");
        return crowd;
    }

    private static void addMembers(Crowd crowd, JSONArray members) throws Exception {
        for (int i = 0; i < members.length(); i++) {
            crowd.members.putIfAbsent(members.getString(i), 0);
        }
    }

    private static String pictureName(User user, String mode) {
        return user.uid + "_" + mode + ".jpg";
    }
}
