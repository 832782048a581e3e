// Stand-in for the ad SDK's shrunk HTTP request parameters (a working replacement on httpclient).
package com.b.a.a;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class g {

    private final Map<String, String> params = new LinkedHashMap<>();

    /** Puts one parameter; a null value removes it. */
    public void a(String key, String value) {
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
    }

    List<NameValuePair> pairs() {
        List<NameValuePair> pairs = new ArrayList<>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
        }
        return pairs;
    }

    @Override
    public String toString() {
        return URLEncodedUtils.format(pairs(), StandardCharsets.UTF_8);
    }
}
