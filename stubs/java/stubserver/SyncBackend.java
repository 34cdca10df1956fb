/*
 * Stand-in for the app's own backend: device accounts and the sync of history, bookmarks and
 * likes (POST /r/.../device-*, /r/.../sync-*).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Accounts, linked devices and each account's synced records, in memory. The server's time mark
 * is a counter raised on every record change; a sync answers the changes after the mark it is given.
 */
public class SyncBackend implements HttpHandler {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static class Account {
        String password;
        /** kind (history, bookmarks, likes) -> guid -> record */
        final Map<String, Map<String, Rec>> records = new HashMap<String, Map<String, Rec>>();
    }

    private static class Device {
        Account account;
        String password;
    }

    private static class Rec {
        String guid, name, title;
        boolean deleted;
        long time;
    }

    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<Long, Device> devices = new HashMap<Long, Device>();
    private long clock;

    /** Whether a linked device has this id and key. */
    public synchronized boolean deviceMatches(long id, String password) {
        Device device = devices.get(id);
        return device != null && device.password.equals(password);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String op = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> form = ApiBackend.parse(new String(ApiBackend.read(ex.getRequestBody()), "UTF-8"));
            ObjectNode answer = null;
            synchronized (this) {
                if (op.equals("device-create")) {
                    answer = create(form);
                } else if (op.equals("device-register")) {
                    answer = register(form);
                } else if (op.startsWith("sync-")) {
                    answer = sync(op.substring(5), form);
                }
            }
            if (answer == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ApiBackend.send(ex, 200, "application/json; charset=utf-8", MAPPER.writeValueAsBytes(answer));
            }
        } finally {
            ex.close();
        }
    }

    private ObjectNode create(Map<String, String> form) {
        String name = form.get("username");
        if (accounts.containsKey(name)) {
            return status("The user name " + name + " is taken");
        }
        Account account = new Account();
        account.password = form.get("password");
        accounts.put(name, account);
        return status(null);
    }

    private ObjectNode register(Map<String, String> form) {
        Account account = accounts.get(form.get("username"));
        if (account == null || !account.password.equals(form.get("password"))) {
            return status("Wrong user name or password");
        }
        Device device = new Device();
        device.account = account;
        device.password = UUID.randomUUID().toString().replace("-", "");
        long id = devices.size() + 1;
        devices.put(id, device);
        ObjectNode answer = status(null);
        answer.put("id", id);
        answer.put("password", device.password);
        return answer;
    }

    /** Applies the device's changes, then answers the account's others since the given mark. */
    private ObjectNode sync(String kind, Map<String, String> form) throws IOException {
        Device device = devices.get(Long.parseLong(form.get("did")));
        if (device == null || !device.password.equals(form.get("dpk"))) {
            return status("Unknown device");
        }
        Map<String, Rec> records = device.account.records.get(kind);
        if (records == null) {
            records = new LinkedHashMap<String, Rec>();
            device.account.records.put(kind, records);
        }
        ObjectNode answer = status(null);
        ArrayNode added = answer.putArray("added");
        Set<Rec> touched = new HashSet<Rec>();
        for (JsonNode node : MAPPER.readTree(form.get("object"))) {
            String guid = node.path("guid").getTextValue();
            String name = node.path("name").getTextValue();
            Rec rec = guid == null ? null : records.get(guid);
            if (guid == null) {
                // an add: the record of the same name, if the account holds one
                for (Rec r : records.values()) {
                    if (!r.deleted && r.name != null && r.name.equals(name)) {
                        rec = r;
                    }
                }
            }
            if (rec == null) {
                rec = new Rec();
                rec.guid = guid == null ? UUID.randomUUID().toString() : guid;
                records.put(rec.guid, rec);
            }
            if (guid == null) {
                ObjectNode a = added.addObject();
                a.put("luid", node.path("luid").asLong());
                a.put("guid", rec.guid);
            }
            rec.name = name;
            rec.title = node.path("title").getTextValue();
            rec.deleted = node.path("deleted").asBoolean();
            rec.time = ++clock;
            touched.add(rec);
        }
        long since = Long.parseLong(form.get("since"));
        ArrayNode out = answer.putArray("records");
        for (Rec rec : records.values()) {
            if (rec.time > since && !touched.contains(rec)) {
                ObjectNode n = out.addObject();
                n.put("guid", rec.guid);
                n.put("name", rec.name);
                n.put("title", rec.title);
                n.put("deleted", rec.deleted);
            }
        }
        answer.put("time", String.valueOf(clock));
        return answer;
    }

    /** {"status":"OK"}, or with a message {"status":"ERROR","message":..}. */
    private static ObjectNode status(String message) {
        ObjectNode answer = MAPPER.createObjectNode();
        answer.put("status", message == null ? "OK" : "ERROR");
        if (message != null) {
            answer.put("message", message);
        }
        return answer;
    }
}
