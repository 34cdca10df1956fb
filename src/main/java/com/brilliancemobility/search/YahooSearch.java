package com.brilliancemobility.search;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Web search client. The search server is the system property server.url (read at each call;
 * "http://api.example" when unset).
 * <p>
 * Request: {@code GET <server.url>/search?q=<query text>&count=<n>&filter=<true|false>}, the values
 * URL-encoded (UTF-8). The query text of a TumblrWebQuery is the term followed by
 * {@code " site:tumblr.com"}; count is the most hits wanted; filter=true asks to leave adult
 * sites out.
 * <p>
 * Answer (HTTP 200, application/json):
 * <pre>
 * {"bossresponse": {"responsecode": 200,
 *                   "web": {"count": 2, "start": 0, "totalresults": 2,
 *                           "results": [{"url": "http://cats.tumblr.com/", "title": "Cats"},
 *                                       {"url": "http://dogs.tumblr.com/post/1", "title": "Dogs"}]}}}
 * </pre>
 * Only responsecode, web.results and each hit's url are read; other fields are ignored. Any
 * other HTTP status gives a BOSSResponse whose responsecode is that status and no results.
 */
public class YahooSearch {

    public static final String DEFAULT_SERVER = "http://api.example";

    private static final ObjectMapper mapper = new ObjectMapper();

    public SearchResponse execute(Query query) throws IOException {
        String server = System.getProperty("server.url");
        if (server == null || server.trim().length() == 0) {
            server = DEFAULT_SERVER;
        }
        String url = server.replaceAll("/+$", "") + "/search?q=" + URLEncoder.encode(query.getText(), "UTF-8")
                + "&count=" + query.getCount() + "&filter=" + query.isFilter();

        DefaultHttpClient httpclient = new DefaultHttpClient();
        try {
            HttpResponse response = httpclient.execute(new HttpGet(url));
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            SearchResponse result = null;
            if (status == 200 && entity != null) {
                result = mapper.readValue(EntityUtils.toString(entity, "UTF-8"), SearchResponse.class);
            } else {
                EntityUtils.consume(entity);
            }
            if (result == null) {
                result = new SearchResponse();
            }
            if (result.getBossresponse() == null) {
                BOSSResponse boss = new BOSSResponse();
                boss.setResponsecode(status);
                result.setBossresponse(boss);
            }
            return result;
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }
}
