// Stand-in for the ad server that com.belvabex.sdk asks for ads (plain, no real service): a local HTTP server a caller starts on 127.0.0.1 and reaches through EbzAdServerClient.setBaseUrl(getBaseUrl()).
package com.belvabex.server;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import fi.iki.elonen.NanoHTTPD;

public class AdServerStandIn extends NanoHTTPD {

    private final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

    public AdServerStandIn() {
        super("127.0.0.1", 0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    /** The parameters of each getAd request, in order. */
    public List<Map<String, String>> getRequests() {
        return requests;
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            session.parseBody(new HashMap<>());
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.getMessage());
        }
        if (!"/mobile/api/getAd.htm".equals(session.getUri())) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }
        Map<String, String> params = new HashMap<>(session.getParms());
        requests.add(params);

        String tag = params.get("tag");
        if (tag == null || tag.isEmpty()) {
            return newFixedLengthResponse(Response.Status.OK, MIME_HTML, "");
        }
        Response response = newFixedLengthResponse(Response.Status.OK, MIME_HTML,
                "<html><body><p>Ad: " + TextUtils.htmlEncode(tag) + "</p></body></html>");
        response.addHeader("orientation", size(params, "screenWidth") > size(params, "screenHeight") ? "landscape" : "portrait");
        return response;
    }

    private static int size(Map<String, String> params, String key) {
        try {
            return Integer.parseInt(params.get(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
