// Stand-in for Fast Android Networking's request, which no reachable registry serves: a form-encoded
// UTF-8 POST over HttpURLConnection on a background thread, its body parsed as JSON, and the listener
// called on the main thread; only the members the app calls.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class ANRequest {
    private final String url;
    private final StringBuilder body = new StringBuilder();

    public ANRequest(String url) {
        this.url = url;
    }

    public ANRequest addBodyParameter(String name, String value) {
        if (body.length() > 0) body.append('&');
        body.append(URLEncoder.encode(name, StandardCharsets.UTF_8))
                .append('=')
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        return this;
    }

    public ANRequest build() {
        return this;
    }

    public void getAsJSONObject(JSONObjectRequestListener listener) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                // Here a status of 400 or more gives an ANError that carries only this message,
                // whereas the library's ANError also carries the status code and the response
                // body.
                if (status >= 400) throw new ANError("HTTP status " + status);
                String text;
                try (InputStream is = connection.getInputStream()) {
                    text = new String(is.readAllBytes(), StandardCharsets.UTF_8);
                }
                JSONObject response = new JSONObject(text);
                mainHandler.post(() -> listener.onResponse(response));
            }
            catch (Exception ex) {
                ANError error = ex instanceof ANError ? (ANError) ex : new ANError(ex.toString());
                mainHandler.post(() -> listener.onError(error));
            }
        }).start();
    }
}
