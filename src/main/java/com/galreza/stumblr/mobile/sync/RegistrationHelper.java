package com.galreza.stumblr.mobile.sync;

import android.util.Log;

import com.brilliancemobility.couture.R;
import com.galreza.stumblr.mobile.BasicActivity;
import com.galreza.stumblr.mobile.db.DeviceRecord;
import com.galreza.stumblr.net.Session;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;

/**
 * Links this device to a backend account, making the account first when asked.
 * <p>
 * Protocol: HTTP POST of form parameters, JSON answers (200).
 * <ul>
 * <li>.../device-create: username, password, email. Makes the account: {"status":"OK"}, or
 * {"status":"ERROR","message":"..."} (e.g. the name is taken).</li>
 * <li>.../device-register: username, password, device (a name for the device, from
 * Session.getAndroidId()). Checks the account and links a new device to it:
 * {"status":"OK","id":12,"password":"..."} (the device's id and password, sent later as did and
 * dpk), or {"status":"ERROR","message":"..."}.</li>
 * </ul>
 * On OK the DeviceRecord is saved through Session, so Session.accountLinked is true.
 */
public class RegistrationHelper {

    private BasicActivity activity;

    private String status;

    private String message;

    public RegistrationHelper(BasicActivity activity) {
        this.activity = activity;
    }

    /** Links this device to an existing account. */
    public void register(String username, String password) {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>(3);
        nvps.add(new BasicNameValuePair("username", username));
        nvps.add(new BasicNameValuePair("password", password));
        nvps.add(new BasicNameValuePair("device", Session.getAndroidId()));
        JsonNode answer = call("http://stumblr.example/r/YOUR_APP_ID//device-register", nvps);
        if (answer != null && "OK".equalsIgnoreCase(status)) {
            try {
                DeviceRecord device = new DeviceRecord();
                device.setId(answer.path("id").asLong());
                device.setPassword(answer.path("password").asText());
                Session.save(activity, Session.getObjectMapper(), device);
            } catch (Exception e) {
                Log.e(getClass().getName(), "register", e);
                status = "ERROR";
                message = activity.getString(R.string.error_unknown);
            }
        }
    }

    /** Makes the account, then links this device to it. */
    public void create(String username, String password, String emailAddress) {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>(3);
        nvps.add(new BasicNameValuePair("username", username));
        nvps.add(new BasicNameValuePair("password", password));
        nvps.add(new BasicNameValuePair("email", emailAddress));
        call("http://stumblr.example/r/YOUR_APP_ID//device-create", nvps);
        if ("OK".equalsIgnoreCase(status)) {
            register(username, password);
        }
    }

    /** "OK" when the last call succeeded. */
    public String getStatus() {
        return status;
    }

    /** The server's message (or a network error) when it did not. */
    public String getMessage() {
        return message;
    }

    private JsonNode call(String url, List<NameValuePair> nvps) {
        try {
            JsonNode answer = DataClass.post(Session.serverUrl(url), nvps);
            status = answer.path("status").asText();
            message = answer.path("message").asText();
            return answer;
        } catch (Exception e) {
            Log.e(getClass().getName(), url, e);
            status = "ERROR";
            message = activity.getString(R.string.error_network);
            return null;
        }
    }
}
