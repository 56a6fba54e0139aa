/*
 * Sends a JSON body by POST to a fixed service on the local loopback address and returns its reply
 * parsed as JSON. The reply is read in 8 KiB chunks with a size cap. The call throws when the path
 * fails the pattern, when there is no reply stream, when the reply is too large, or when the
 * status is not 200.
 */
package com.zalretix.nativeapp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class LocalApi {
    private static final int MAX_RESPONSE_BYTES = 9 * 1024 * 1024;
    static JSONObject request(String path, JSONObject body, String token) throws Exception {
        // The path may hold only lowercase letters, slashes and hyphens after "/api/", so digits,
        // dots, queries and fragments are all refused before any connection is opened.
        if (!path.matches("/api/[a-z/-]+")) throw new IllegalArgumentException("非法本地接口");
        URL url = new URL("http://127.0.0.1:18764" + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // A 3xx reply is not followed; since it is not 200 it ends in the exception below, if its
        // body parses as JSON at all.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(4000);
        c.setReadTimeout(8000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("X-Local-Test", "1");
        c.setRequestProperty("Authorization", "Bearer " + token);
        try {
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            // Status 400 and above is read from the error stream, which can be null, hence the
            // check that follows.
            try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
                if (in == null) throw new IOException("本地后台无响应");
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                byte[] data = new byte[8192];
                int read;
                while ((read = in.read(data)) != -1) {
                    // The cap is checked before each write, so at most 9 × 1024 × 1024 = 9437184
                    // bytes are ever buffered.
                    if (raw.size() + read > MAX_RESPONSE_BYTES) throw new IOException("响应过大");
                    raw.write(data, 0, read);
                }
                JSONObject json = new JSONObject(raw.toString("UTF-8"));
                // For a non-200 reply, the JSON "error" field becomes the exception message, with
                // a default text as fallback.
                if (code != 200) throw new IOException(json.optString("error", "本地后台请求失败"));
                return json;
            }
        } finally {
            c.disconnect();
        }
    }
}
