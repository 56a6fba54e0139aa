/*
 * Sets up server state for tests by calling the local EscrowBackend over HTTP, as another client
 * device or an admin would, without going through the UI. account and merchant are built from
 * call, and call wraps send. send applies the method, an optional bearer token and an optional
 * body, then reads the JSON envelope. It fails the test unless the envelope's code is 0 and
 * returns the envelope's data. merchant runs its steps in order, and each step needs the token or
 * state from the one before.
 */
package com.zalretix.nativeapp;

import static org.junit.Assert.assertTrue;

import backend.EscrowBackend;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Calls to the business backend stand-in as other devices and its admins make them. */
final class BackendCalls {
    /**
     * Plain http to the loopback address, on the port the tests start EscrowBackend on.
     */
    private static final String ORIGIN = "http://127.0.0.1:" + EscrowBackend.PORT;

    private BackendCalls() {}

    /** Registers an account through the backend's own API, as another device would. */
    static void account(String email) {
        // The email code request comes before registration. Registration then sends code 000000,
        // login password pass1234 and payword 123456, which the tests later log in with.
        call("POST", "/api/register/sendEmailCode", "{\"email\":\"" + email + "\",\"type\":1}", null);
        call("POST", "/api/user/register", "{\"type\":2,\"account\":\"" + email + "\",\"code\":\"000000\","
                + "\"password\":\"pass1234\",\"password_confirmation\":\"pass1234\",\"payword\":\"123456\","
                + "\"invite_code\":\"STAGING\"}", null);
    }

    /** An account that has passed KYC and the merchant application; answers its user object. */
    static JsonObject merchant(String email) {
        account(email);
        String token = call("POST", "/api/user/login", "{\"account\":\"" + email + "\",\"password\":\"pass1234\"}",
                null).getAsJsonObject().get("token").getAsString();
        // A single upload is made, and its URL is used for all three ID pictures in the KYC
        // submission.
        String url = upload(token);
        call("POST", "/api/escrow/user/kyc/submit", "{\"realName\":\"李四\",\"idCard\":\"110105194912310021\","
                + "\"idCardFrontUrl\":\"" + url + "\",\"idCardBackUrl\":\"" + url + "\",\"idCardHandUrl\":\"" + url
                + "\"}", token);
        // Approval goes through the admin route, which needs no token.
        admin("/admin/kyc/approve", "{\"account\":\"" + email + "\"}");
        // The current terms version is read first, so the application echoes whatever value the
        // backend expects.
        String terms = call("GET", "/api/escrow/merchant/apply/requirements", null, token).getAsJsonObject()
                .get("terms_version").getAsString();
        call("POST", "/api/escrow/merchant/apply", "{\"terms_version\":\"" + terms + "\",\"acknowledged\":true}", token);
        return call("GET", "/api/user/getUserInfo", null, token).getAsJsonObject();
    }

    static void admin(String path, String json) {
        call("POST", path, json, null);
    }

    static String upload(String token) {
        String boundary = "TestBoundary";
        // Two multipart parts: a field named type with value kyc, and a file part named image
        // (id.png, image/png) whose content is the three bytes PNG. Each part opens with
        // --TestBoundary and the body ends with --TestBoundary--. Lines are separated by CRLF.
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"type\"\r\n\r\nkyc\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"id.png\"\r\nContent-Type: image/png"
                + "\r\n\r\nPNG\r\n--" + boundary + "--\r\n";
        return send("POST", "/api/escrow/upload/image", "multipart/form-data; boundary=" + boundary, body, token)
                .getAsJsonObject().get("url").getAsString();
    }

    /**
     * Always sends JSON. A null json means no body, as the GET calls use.
     */
    static JsonElement call(String method, String path, String json, String token) {
        return send(method, path, "application/json", json, token);
    }

    /** One request to the stand-in; fails the test unless the envelope's code is 0. Answers data. */
    static JsonElement send(String method, String path, String type, String body, String token) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + path).openConnection();
            connection.setRequestMethod(method);
            // The bearer header is added only when a token is given, so admin and pre-login calls
            // go out without it.
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setDoOutput(true);
                // Content-Type is set only when there is a body, which is why the boundary-bearing
                // multipart type is passed in here.
                connection.setRequestProperty("Content-Type", type);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // For status 400 and above, HttpURLConnection's getInputStream throws, so the error
            // stream is read instead. This keeps the backend's envelope available for the
            // assertion message.
            JsonObject envelope = JsonParser.parseString(new String((status >= 400 ? connection.getErrorStream()
                    : connection.getInputStream()).readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            // The failure message carries the path and the whole envelope.
            assertTrue(path + " " + envelope, envelope.get("code").getAsInt() == 0);
            return envelope.get("data");
        } catch (java.io.IOException e) {
            // IOException becomes AssertionError, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }
}
