package com.galreza.stumblr.mobile.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.galreza.stumblr.mobile.db.DeviceRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.mobile.db.SyncLogRecord;
import com.galreza.stumblr.mobile.db.SyncRecord;
import com.galreza.stumblr.net.Session;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * One sync pass: a two-way sync of one table with the backend, for the account this device is
 * linked to. It runs through the context the SyncService hands on.
 * <p>
 * Protocol: an HTTP POST of form parameters to the pass's URL (.../sync-history, .../sync-bookmarks,
 * .../sync-likes):
 * <ul>
 * <li>did, dpk: the device id and password (DeviceRecord);</li>
 * <li>since: the server's "time" from the last good pass of this kind ("0" the first time);</li>
 * <li>object: a JSON array of the local changes, each a record as Jackson writes it
 * ({"luid":3,"guid":null,"modified":..,"deleted":false,"name":"gq.tumblr.com","title":"GQ"}):
 * adds have no guid, updates have a guid, deletes have a guid and deleted true.</li>
 * </ul>
 * The server applies adds (giving each a guid; it may give an add the guid of a record it already
 * holds under the same name), updates and deletes, and answers 200 with JSON:
 * {"status":"OK","time":"&lt;its mark for the next since&gt;",
 * "added":[{"luid":3,"guid":"..."}],
 * "records":[{"guid":"...","name":"..","title":"..","deleted":false}]}
 * where records are the account's changes since the given mark, leaving out those this request
 * made. Any other status, or a "status" other than OK (with a "message"), fails the pass.
 * <p>
 * In the client an added record takes its guid, a sent delete is then removed, and each incoming
 * record is matched on guid: deleted removes it, otherwise it updates the match or is added. The
 * marks kept in the settings are "sync.NAME.since" (the server's time) and "sync.NAME.local" (the
 * local time after the last good pass; later local changes go out next time).
 */
public abstract class DataClass<T extends SyncRecord> {

    protected final SyncService service;

    protected final SharedPreferences settings;

    public DataClass(SyncService service, SharedPreferences settings) {
        this.service = service;
        this.settings = settings;
    }

    /** The short name, e.g. "history": names the settings marks. */
    public abstract String getName();

    public abstract String getDisplayName();

    /** The pass's backend URL, through Session.serverUrl. */
    protected abstract String getUrl();

    protected abstract SimpleDAO<T> getDao(Context context);

    protected abstract Class<T> getType();

    /** Runs before the changes are read; nothing by default. */
    protected void prepare(Context context, SimpleDAO<T> dao) throws Exception {
    }

    protected Context getContext() {
        return service.syncContext;
    }

    public SyncLogRecord sync() {
        SyncLogRecord log = new SyncLogRecord();
        try {
            Context context = getContext();
            SimpleDAO<T> dao = getDao(context);
            prepare(context, dao);

            String localKey = "sync." + getName() + ".local";
            String sinceKey = "sync." + getName() + ".since";

            List<T> out = new ArrayList<T>();
            for (T record : dao.changes(settings.getLong(localKey, 0))) {
                if (record.isDeleted() && record.getGuid() == null) {
                    // never reached the server: nothing to pass on
                    dao.delete(record.getLuid(), true);
                } else {
                    out.add(record);
                }
            }

            ObjectMapper mapper = Session.getObjectMapper();
            DeviceRecord device = Session.getDevice(context);
            List<NameValuePair> nvps = new ArrayList<NameValuePair>(4);
            nvps.add(new BasicNameValuePair("did", String.valueOf(device.getId())));
            nvps.add(new BasicNameValuePair("dpk", device.getPassword()));
            nvps.add(new BasicNameValuePair("since", settings.getString(sinceKey, "0")));
            nvps.add(new BasicNameValuePair("object", mapper.writeValueAsString(out)));

            JsonNode answer = post(getUrl(), nvps);
            if (!"OK".equalsIgnoreCase(answer.path("status").asText())) {
                throw new IOException(answer.path("message").asText());
            }

            Map<Long, T> sent = new HashMap<Long, T>();
            for (T record : out) {
                if (record.isDeleted()) {
                    dao.delete(record.getLuid(), true);
                    log.outDeletes++;
                } else {
                    sent.put(record.getLuid(), record);
                    if (record.getGuid() == null) {
                        log.outAdds++;
                    } else {
                        log.outUpdates++;
                    }
                }
            }
            for (JsonNode added : answer.path("added")) {
                T record = sent.get(added.path("luid").asLong());
                if (record != null) {
                    record.setGuid(added.path("guid").asText());
                    dao.save(record);
                }
            }

            for (JsonNode node : answer.path("records")) {
                T incoming = mapper.treeToValue(node, getType());
                if (incoming.getGuid() == null) {
                    continue;
                }
                T local = dao.lookup("guid", incoming.getGuid());
                if (incoming.isDeleted()) {
                    if (local != null) {
                        dao.delete(local.getLuid(), true);
                        log.inDeletes++;
                    }
                } else {
                    if (local != null) {
                        incoming.setLuid(local.getLuid());
                        log.inUpdates++;
                    } else {
                        incoming.setLuid(0);
                        log.inAdds++;
                    }
                    dao.save(incoming);
                }
            }

            SharedPreferences.Editor editor = settings.edit();
            editor.putString(sinceKey, answer.path("time").asText());
            editor.putLong(localKey, System.currentTimeMillis());
            editor.commit();
        } catch (Exception e) {
            Log.e(getClass().getName(), "sync " + getName(), e);
            log.setStatus(1);
        }
        return log;
    }

    /** POSTs the form to the URL and reads the JSON answer; a status other than 200 throws. */
    static JsonNode post(String url, List<NameValuePair> nvps) throws IOException {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);
        httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
        HttpResponse response = httpclient.execute(httppost);
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new IOException(response.getStatusLine().toString());
        }
        InputStream content = response.getEntity().getContent();
        try {
            return Session.getObjectMapper().readTree(content);
        } finally {
            content.close();
        }
    }
}
