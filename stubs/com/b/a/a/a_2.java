// Stand-in for the ad SDK's shrunk async HTTP client (a working replacement on httpclient): POSTs the params on a background thread, answers on the main looper.
package com.b.a.a;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.nio.charset.StandardCharsets;

public class a_2 {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void a(String url, g params, c handler) {
        new Thread(() -> {
            DefaultHttpClient client = new DefaultHttpClient();
            try {
                HttpPost post = new HttpPost(url);
                post.setEntity(new UrlEncodedFormEntity(params.pairs(), StandardCharsets.UTF_8));
                HttpResponse response = client.execute(post);
                HttpEntity entity = response.getEntity();
                int status = response.getStatusLine().getStatusCode();
                Header[] headers = response.getAllHeaders();
                byte[] body = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
                if (status >= 200 && status < 300) {
                    mainHandler.post(() -> handler.onSuccess(status, headers, body));
                } else {
                    Exception error = new Exception("HTTP " + status);
                    mainHandler.post(() -> handler.onFailure(status, headers, body, error));
                }
            } catch (Exception e) {
                mainHandler.post(() -> handler.onFailure(0, null, null, e));
            } finally {
                client.getConnectionManager().shutdown();
            }
        }).start();
    }
}
