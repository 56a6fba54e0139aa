/*
 * Wraps HTTP calls from an Android app to one JSON backend origin, holding a bearer access token
 * in memory, a cookie store for the refresh cookie, and an identity epoch that counts session
 * changes. Most methods check their arguments locally, then go through the private request, which
 * attaches token and cookies, reads a size-capped JSON envelope, retries once through refresh when
 * the token is rejected, and clears the session on certain business codes. Login, confirmation,
 * restore and clear bump the epoch, so calls still running under an older identity fail instead of
 * storing cookies or retrying. Image upload and proof download open their own connections but
 * share the same origin, token and cookie store. snapshotSession and restoreSession move the
 * token, refresh cookie and its expiry into and out of a session object bound to origin and client
 * app.
 */
package com.zalretix.nativeapp;

import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class EscrowApiClient {
  /**
   * Default origin, and the only value setOrigin accepts without HTTPS.
   */
  static final String STAGING_ORIGIN = "http://127.0.0.1:18765";

  /**
   * With a null store argument the manager uses its default in-memory store, and
   * ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the responding host. request,
   * snapshotSession, restoreSession and clearSession lock on this object while touching it.
   */
  private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
  private String clientApp = "com.zalretix.nativeapp.local";
  private String origin = STAGING_ORIGIN;
  /**
   * Null means logged out; hasAuthenticatedSession reads it without taking the client lock, which
   * the volatile modifier allows.
   */
  private volatile String accessToken;
  /**
   * Wall-clock milliseconds at which the refresh cookie expires; 0 tells snapshotSession to
   * recompute it from the cookie's max-age.
   */
  private volatile long refreshCookieExpiresAt;
  /**
   * Bumped by login, confirmation, restore and clearSession but not by refresh; request compares
   * it with the value captured at start to detect an identity change during the call.
   */
  private volatile long identityEpoch;

  /**
   * Only a bare scheme, host and optional port pass: any user info, query, fragment or non-empty
   * path, even a single "/", is rejected. URI.create fails with an unchecked exception on bad
   * syntax, and that failure becomes the same invalid-address error.
   */
  synchronized void setOrigin(String candidate) {
    URI uri;
    try {
      uri = URI.create(candidate);
    } catch (Exception ignored) {
      throw new IllegalArgumentException("业务后台地址无效");
    }
    if (uri.getUserInfo() != null ||
      uri.getQuery() != null ||
      uri.getFragment() != null ||
      uri.getHost() == null ||
      (uri.getPath() != null && !uri.getPath().isEmpty())) {
      throw new IllegalArgumentException("业务后台地址无效");
    }
    boolean localStaging = STAGING_ORIGIN.equals(candidate);
    boolean trustedHttps = "https".equals(uri.getScheme()) &&
        (uri.getPort() == -1 || uri.getPort() == 443);
    if (!localStaging && !trustedHttps) {
      throw new IllegalArgumentException("业务后台必须使用 HTTPS");
    }
    origin = candidate;
  }

  synchronized void setClientApp(String candidate) {
    // Three to 100 characters, starting with a letter, then letters, digits, underscores or dots;
    // the value is sent when binding push, stored in snapshots, and a ".internal" suffix turns on
    // timing logs.
    if (candidate == null || !candidate.matches("^[A-Za-z][A-Za-z0-9_.]{2,99}$")) {
      throw new IllegalArgumentException("客户端包名无效");
    }
    clientApp = candidate;
  }

  /**
   * Server code 1021 with a non-empty signature in its data becomes a challenge result for
   * sendLoginCode and confirmLogin; any other failure is rethrown. The 1021 exception that carries
   * data comes from request, while the one built by requireLoginData has null data and is always
   * rethrown. Exactly one of user and challenge ends up non-null.
   */
  synchronized AuthResult beginLoginWithPassword(String account, String password) throws Exception {
    try {
      return new AuthResult(loginWithPassword(account, password), null);
    } catch (BusinessException missingCode) {
      if (missingCode.code != 1021 || missingCode.data == null ||
          missingCode.data.optString("signature").isEmpty()) throw missingCode;
      return new AuthResult(null, missingCode.data);
    }
  }

  synchronized JSONObject loginWithPassword(String account, String password) throws Exception {
    // An 11-digit number starting with 1 and then 3 to 9, such as 13812345678, is sent as type 1;
    // anything else, emails included, as type 2.
    int type = account.matches("^1[3-9]\\d{9}$") ? 1 : 2;
    JSONObject payload = new JSONObject().put("type", type).put("account", account)
        .put("password", password);
    JSONObject response = requireLoginData(request("POST", "/api/user/login", payload));
    accessToken = response.getString("token");
    // Resetting the expiry to 0 makes the next snapshot read the new cookie's max-age, and the
    // epoch bump makes calls still running under the previous identity fail.
    refreshCookieExpiresAt = 0;
    identityEpoch++;
    return response.getJSONObject("user");
  }

  synchronized JSONObject confirmLogin(String signature, String code, int codeType)
      throws Exception {
    // The signature comes from the challenge data; the code must be six digits and the code type 1
    // to 3. On success the token is installed the same way as after a password login.
    if (signature == null || signature.isEmpty() || !code.matches("[0-9]{6}") ||
        codeType < 1 || codeType > 3) throw new IllegalArgumentException("请输入 6 位验证码");
    JSONObject payload = new JSONObject().put("signature", signature).put("code", code)
        .put("code_type", codeType);
    JSONObject response = requireLoginData(
        request("POST", "/api/user/loginConfirm", payload));
    accessToken = response.getString("token");
    refreshCookieExpiresAt = 0;
    identityEpoch++;
    return response.getJSONObject("user");
  }

  /**
   * Login data is usable only when it holds a non-empty token and a user object. Otherwise the
   * server message is reused unless it is blank or contains the success word, in which case a
   * fixed retry message replaces it; the exception carries status 200 and the envelope code, or
   * -1.
   */
  static JSONObject requireLoginData(JSONObject envelope) throws BusinessException {
    JSONObject response = envelope.optJSONObject("data");
    if (response == null || response.optString("token").isEmpty() ||
        response.optJSONObject("user") == null) {
      String message = envelope.optString("message", "");
      if (message.trim().isEmpty() || message.contains("成功")) {
        message = "登录响应缺少账号信息，请稍后重试";
      }
      throw new BusinessException(200, envelope.optInt("code", -1), message);
    }
    return response;
  }

  synchronized void sendLoginCode(String signature, int type) throws Exception {
    // Type 1 requests an SMS code and type 2 an email code for the pending challenge; the response
    // body is discarded, so only a thrown error signals failure.
    if (signature == null || signature.isEmpty() || (type != 1 && type != 2)) {
      throw new IllegalArgumentException("验证码方式不可用");
    }
    request("POST", type == 1
            ? "/api/login/sendSmsCodeBeforeLogin"
            : "/api/login/sendEmailCodeBeforeLogin",
        new JSONObject().put("signature", signature));
  }

  synchronized void sendRegistrationCode(String email) throws Exception {
    if (email == null || !email.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) {
      throw new IllegalArgumentException("请输入有效邮箱地址");
    }
    request("POST", "/api/register/sendEmailCode",
        new JSONObject().put("email", email).put("type", 1));
  }

  void sendPasswordResetCode(String account) throws Exception {
    // passwordResetAccount picks the SMS or email target and throws before any network call when
    // the account fits neither.
    post("/api/auth/reset-password/send-code", passwordResetAccount(account));
  }

  void resetLoginPassword(String account, String code, String password, String confirmation)
      throws Exception {
    // The code must be six digits and the password 8 to 16 UTF-16 characters, equal to its
    // confirmation.
    if (!code.matches("[0-9]{6}")) throw new IllegalArgumentException("请输入 6 位验证码");
    if (password.length() < 8 || password.length() > 16 ||
        !password.equals(confirmation)) {
      throw new IllegalArgumentException("请填写一致的 8–16 位登录密码");
    }
    post("/api/auth/reset-password", passwordResetAccount(account)
        .put("code", code)
        .put("password", password)
        .put("password_confirmation", confirmation));
  }

  /**
   * The phone pattern is tried first: "13912345678" yields reset_type sms. Otherwise the account
   * must be at most 254 characters and email-shaped, or IllegalArgumentException is thrown.
   */
  static JSONObject passwordResetAccount(String account) throws JSONException {
    if (account.matches("^1[3-9]\\d{9}$")) {
      return new JSONObject().put("reset_type", "sms").put("phone", account);
    }
    if (account.length() > 254 ||
        !account.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) {
      throw new IllegalArgumentException("请输入有效邮箱或手机号");
    }
    return new JSONObject().put("reset_type", "email").put("email", account);
  }

  synchronized void registerEmail(String email, String code, String password,
      String confirm, String payword, String inviteCode) throws Exception {
    // Checks run in field order, so the first failing field decides the message; the invite code
    // is sent trimmed, the passwords as typed. Registration stores no token, so the user still has
    // to log in afterwards.
    if (email == null || !email.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) {
      throw new IllegalArgumentException("请输入有效邮箱地址");
    }
    if (code == null || !code.matches("[0-9]{6}")) {
      throw new IllegalArgumentException("请输入 6 位邮箱验证码");
    }
    if (password == null || password.length() < 8 || password.length() > 16 ||
        !password.equals(confirm)) {
      throw new IllegalArgumentException("请填写一致的 8–16 位登录密码");
    }
    if (payword == null || !payword.matches("[0-9]{6}")) {
      throw new IllegalArgumentException("请输入 6 位数字交易密码");
    }
    if (inviteCode == null || inviteCode.trim().isEmpty()) {
      throw new IllegalArgumentException("请输入邀请码");
    }
    request("POST", "/api/user/register", new JSONObject()
        .put("type", 2)
        .put("account", email)
        .put("code", code)
        .put("password", password)
        .put("password_confirmation", confirm)
        .put("payword", payword)
        .put("invite_code", inviteCode.trim()));
  }

  synchronized void refresh() throws Exception {
    // allowRetry is false, and request attaches no Authorization header for this path, so the
    // refresh cookie alone authenticates it. A missing data object or token throws JSONException
    // and leaves the old token in place; the epoch is not bumped, so a request waiting to retry
    // still sees its own identity.
    JSONObject response = request("POST", "/api/auth/refresh", new JSONObject(), false);
    accessToken = response.getJSONObject("data").getString("token");
    // The refresh also rotates the refresh cookie, so the next snapshotSession takes its new expiry.
    refreshCookieExpiresAt = 0;
  }

  /**
   * Verb wrappers that call request with retry allowed; they take no lock of their own, so their
   * callers decide whether the client monitor is held.
   */
  JSONObject get(String path) throws Exception { return request("GET", path, null); }
  JSONObject post(String path, JSONObject body) throws Exception {
    return request("POST", path, body);
  }
  JSONObject put(String path, JSONObject body) throws Exception {
    return request("PUT", path, body);
  }
  JSONObject delete(String path) throws Exception {
    return request("DELETE", path, null);
  }

  /**
   * Downloads an order's proof image on its own connection, since the body is binary, not a JSON
   * envelope. It sends the token and stored cookies but stores no response cookies, never retries
   * through refresh and never clears the session. Any status but 200, redirects included since
   * following is off, becomes a BusinessException.
   */
  synchronized byte[] fetchPaymentProof(int orderId) throws Exception {
    if (orderId <= 0) throw new IllegalArgumentException("订单编号无效");
    if (!hasAuthenticatedSession()) throw new IllegalStateException("请先登录");
    URL url = new URL(origin + "/api/escrow/order/" + orderId + "/payment-proof");
    URI cookieUri = url.toURI();
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(5000);
    connection.setReadTimeout(10000);
    connection.setRequestProperty("Accept", "image/*");
    connection.setRequestProperty("Authorization", "Bearer " + accessToken);
    for (Map.Entry<String, List<String>> header : cookies.get(cookieUri, Collections.emptyMap()).entrySet()) {
      if (header.getKey() == null) continue;
      for (String value : header.getValue()) connection.addRequestProperty(header.getKey(), value);
    }
    try {
      int status = connection.getResponseCode();
      if (status != 200) throw new BusinessException(status, -1, "付款凭证暂不可访问");
      // Matching is by prefix, so a type with a parameter such as "image/png; charset=x" still
      // passes.
      String type = connection.getContentType();
      if (type == null || (!type.startsWith("image/jpeg") && !type.startsWith("image/png") &&
          !type.startsWith("image/webp") && !type.startsWith("image/gif"))) {
        throw new IllegalStateException("付款凭证不是图片");
      }
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      try (InputStream input = connection.getInputStream()) {
        byte[] buffer = new byte[8192];
        int read;
        // The cap is checked before each write: a body of exactly 5 MiB (5,242,880 bytes) is
        // accepted, and one more byte aborts the read.
        while ((read = input.read(buffer)) >= 0) {
          if (output.size() + read > 5 * 1024 * 1024) throw new IllegalStateException("付款凭证超过 5MB");
          output.write(buffer, 0, read);
        }
      }
      if (output.size() == 0) throw new IllegalStateException("付款凭证为空");
      return output.toByteArray();
    } finally {
      connection.disconnect();
    }
  }

  synchronized String uploadKycImage(byte[] bytes, String contentType) throws Exception {
    // The kyc type must come back as a private storage reference, while payment proofs and QR
    // codes use the payment type and need a URL; proofs are always declared as JPEG.
    return uploadEscrowImage(bytes, contentType, "kyc", "实名照片");
  }

  synchronized String uploadPaymentProof(byte[] bytes) throws Exception {
    return uploadEscrowImage(bytes, "image/jpeg", "payment", "付款凭证");
  }

  synchronized String uploadAlipayQr(byte[] bytes, String contentType) throws Exception {
    return uploadEscrowImage(bytes, contentType, "payment", "支付宝收款码");
  }

  /**
   * Builds the multipart body by hand: a prefix with the type field and the image part headers,
   * then the raw bytes, then the closing boundary, so the exact length is known in advance. Unlike
   * request, it stores response cookies whatever happened meanwhile, has no refresh retry, and
   * clears the session on status 401 or code 1003.
   */
  private String uploadEscrowImage(byte[] bytes, String contentType, String type, String label)
      throws Exception {
    boolean requireStored = "kyc".equals(type);
    if (!hasAuthenticatedSession()) throw new IllegalStateException("请先登录");
    // Limit is 5 MiB inclusive; an empty array fails too.
    if (bytes == null || bytes.length == 0 || bytes.length > 5 * 1024 * 1024) {
      throw new IllegalArgumentException("图片大小必须在 5MB 以内");
    }
    if (!"image/jpeg".equals(contentType) &&
        !"image/png".equals(contentType) &&
        !"image/webp".equals(contentType) &&
        !"image/gif".equals(contentType)) {
      throw new IllegalArgumentException("请选择 JPEG、PNG、GIF 或 WebP 图片");
    }
    // A dash-free random UUID makes a boundary unlikely to appear inside the image bytes.
    String boundary = "Zalretix" + UUID.randomUUID().toString().replace("-", "");
    URL url = new URL(origin + "/api/escrow/upload/image");
    URI cookieUri = url.toURI();
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(90000);
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("Authorization", "Bearer " + accessToken);
    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    for (Map.Entry<String, List<String>> header : cookies.get(cookieUri, Collections.emptyMap()).entrySet()) {
      if (header.getKey() == null) continue;
      for (String value : header.getValue()) connection.addRequestProperty(header.getKey(), value);
    }
    connection.setDoOutput(true);
    // After the earlier check only JPEG remains for the fallback, which gives the jpg extension.
    String extension = "image/png".equals(contentType) ? "png" :
        "image/webp".equals(contentType) ? "webp" :
        "image/gif".equals(contentType) ? "gif" : "jpg";
    byte[] prefix = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"type\"\r\n\r\n" +
        type + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"document." +
        extension + "\"\r\nContent-Type: " + contentType + "\r\n\r\n")
        .getBytes(StandardCharsets.UTF_8);
    byte[] suffix = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
    // For a 100,000-byte image the declared length is prefix bytes + 100,000 + suffix bytes;
    // HttpURLConnection refuses writes past that count, so the three writes below must sum to it
    // exactly.
    connection.setFixedLengthStreamingMode(prefix.length + bytes.length + suffix.length);
    long startedAt = SystemClock.elapsedRealtime();
    int status = -1;
    try {
      try (OutputStream output = connection.getOutputStream()) {
        output.write(prefix);
        output.write(bytes);
        output.write(suffix);
      }
      status = connection.getResponseCode();
      cookies.put(cookieUri, connection.getHeaderFields());
      // Error statuses are read from the error stream so the server's JSON message can still be
      // reported; the body is capped at 1 MiB.
      InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      if (stream == null) throw new BusinessException(status, -1, "图片上传无响应");
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      try (InputStream input = stream) {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) >= 0) {
          if (output.size() + read > 1024 * 1024) {
            throw new BusinessException(status, -1, "图片上传响应过大");
          }
          output.write(buffer, 0, read);
        }
      }
      // A non-JSON body throws JSONException here, before the status is checked.
      JSONObject data = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
      int code = data.optInt("code", -1);
      // The session is cleared before the failure is thrown, so callers see
      // hasAuthenticatedSession false afterwards.
      if (status == 401 || code == 1003) clearSession();
      if (status < 200 || status >= 300 || (code != 0 && code != 200)) {
        throw new BusinessException(status, code, data.optString("message", "图片上传失败"));
      }
      String uploadedUrl = data.getJSONObject("data").getString("url");
      if (requireStored) {
        // KYC photos must be stored under the private kyc prefix.
        if (!uploadedUrl.startsWith("minio-private://kyc/") || uploadedUrl.contains("..")) {
          throw new IllegalStateException("实名照片未存入私有目录");
        }
      } else {
        // Non-KYC results must use https, or http from the loopback host, with a host, a path
        // containing /payment/, no "..", and at most 1000 characters.
        URI uploaded = new URI(uploadedUrl);
        boolean publicHttps = "https".equals(uploaded.getScheme());
        // Plain HTTP is accepted only from the loopback staging host.
        boolean stagingHttp = "http".equals(uploaded.getScheme()) &&
            "127.0.0.1".equals(uploaded.getHost());
        if (!(publicHttps || stagingHttp) ||
            uploaded.getHost() == null || uploaded.getPath() == null ||
            !uploaded.getPath().contains("/payment/") || uploadedUrl.contains("..") ||
            uploadedUrl.length() > 1000) {
          throw new IllegalStateException("后台未返回有效的" + label);
        }
      }
      return uploadedUrl;
    } catch (SocketTimeoutException exception) {
      throw new IllegalStateException(label + "上传超时，请检查网络后重试", exception);
    } finally {
      // status stays -1 in the log when no response code was read.
      if (clientApp.endsWith(".internal")) {
        Log.i("ZALRETIX_API_TIMING", type + "_upload bytes=" + bytes.length +
            " ms=" + (SystemClock.elapsedRealtime() - startedAt) + " http=" + status);
      }
      connection.disconnect();
    }
  }

  /**
   * Checks only for an in-memory token; it neither contacts the server nor takes the client lock.
   */
  boolean hasAuthenticatedSession() { return accessToken != null; }

  /**
   * Keeps refresh_token cookies that are unexpired, 64 lowercase hex characters, and with a
   * max-age from 1 second to 30 days (2,592,000 seconds). The remembered expiry is recomputed as
   * now plus max-age only after it was reset to 0 or has passed, so repeated snapshots do not push
   * it forward. If several cookies match, the last one iterated wins; with none, the snapshot
   * holds an empty cookie and expiry 0.
   */
  synchronized SecureSessionStore.Session snapshotSession(JSONObject user) {
    String refreshCookie = "";
    long expiresAt = 0;
    // Keep the last valid refresh cookie together with its expiry time.
    synchronized (cookies) {
      for (HttpCookie cookie : cookies.getCookieStore().getCookies()) {
        if (!"refresh_token".equals(cookie.getName()) || cookie.hasExpired()) continue;
        if (!cookie.getValue().matches("[a-f0-9]{64}")) continue;
        long maxAge = cookie.getMaxAge();
        if (maxAge <= 0 || maxAge > 30L * 24L * 60L * 60L) continue;
        refreshCookie = cookie.getValue();
        if (refreshCookieExpiresAt <= System.currentTimeMillis()) {
          refreshCookieExpiresAt = System.currentTimeMillis() + maxAge * 1000;
        }
        expiresAt = refreshCookieExpiresAt;
      }
    }
    return new SecureSessionStore.Session(origin, clientApp, accessToken, refreshCookie,
        expiresAt, user);
  }

  /**
   * Refuses sessions saved for another origin or client app, or without a token. Everything is
   * cleared first, then the token and expiry are restored; the cookie is re-added only when
   * well-formed and still in the future, with max-age set to the remaining whole seconds, at least
   * 1, so 90,500 ms left gives 90 seconds.
   */
  synchronized void restoreSession(SecureSessionStore.Session session) {
    if (session == null || !origin.equals(session.origin) ||
        !clientApp.equals(session.clientApp) || session.accessToken == null ||
        session.accessToken.isEmpty()) {
      throw new IllegalArgumentException("登录状态无效");
    }
    clearSession();
    accessToken = session.accessToken;
    identityEpoch++;
    refreshCookieExpiresAt = session.refreshExpiresAt;
    if (session.refreshCookie != null && session.refreshCookie.matches("[a-f0-9]{64}") &&
        session.refreshExpiresAt > System.currentTimeMillis()) {
      HttpCookie cookie = new HttpCookie("refresh_token", session.refreshCookie);
      cookie.setVersion(0);
      cookie.setPath("/");
      cookie.setHttpOnly(true);
      // Marked secure only for an https origin, so the loopback staging origin still receives it.
      cookie.setSecure(origin.startsWith("https://"));
      long seconds = Math.max(1, (session.refreshExpiresAt - System.currentTimeMillis()) / 1000L);
      cookie.setMaxAge(seconds);
      synchronized (cookies) { cookies.getCookieStore().add(URI.create(origin), cookie); }
    }
  }

  synchronized void bindPushDevice(String cid) throws Exception {
    // The bind and status calls throw when logged out, whereas unbindPushDevice and
    // acknowledgePush return without sending anything.
    if (!hasAuthenticatedSession()) throw new IllegalStateException("请先登录");
    post("/api/escrow/merchant-push/device",
        new JSONObject().put("client_app", clientApp).put("cid", cid));
  }

  synchronized void bindHuaweiToken(String cid, String token) throws Exception {
    if (!hasAuthenticatedSession()) throw new IllegalStateException("请先登录");
    post("/api/escrow/merchant-push/device/huawei",
        new JSONObject().put("cid", cid).put("token", token));
  }

  synchronized JSONObject pushDeviceStatus() throws Exception {
    if (!hasAuthenticatedSession()) throw new IllegalStateException("请先登录");
    // setClientApp limits the value to letters, digits, dots and underscores, which need no
    // escaping in a query string.
    return get("/api/escrow/merchant-push/device?client_app=" + clientApp).getJSONObject("data");
  }

  synchronized void claimHarmonyPush(String code) throws Exception {
    if (!hasAuthenticatedSession()) throw new IllegalStateException("请先登录");
    post("/api/escrow/merchant-push/harmony/claim", new JSONObject().put("code", code));
  }

  synchronized boolean harmonyPushBound() throws Exception {
    if (!hasAuthenticatedSession()) throw new IllegalStateException("请先登录");
    return get("/api/escrow/merchant-push/harmony/status").getJSONObject("data")
        .optBoolean("bound", false);
  }

  synchronized void unbindPushDevice(String cid) throws Exception {
    if (!hasAuthenticatedSession()) return;
    post("/api/escrow/merchant-push/device/revoke", new JSONObject().put("cid", cid));
  }

  synchronized void acknowledgePush(String cid, String eventId, String taskId, String stage)
      throws Exception {
    // event_id takes precedence over task_id; with neither, nothing is sent.
    if (!hasAuthenticatedSession()) return;
    JSONObject payload = new JSONObject().put("cid", cid).put("stage", stage);
    if (eventId != null) payload.put("event_id", eventId);
    else if (taskId != null) payload.put("task_id", taskId);
    else return;
    post("/api/escrow/merchant-push/ack", payload);
  }

  synchronized JSONObject resolvePushEvent(String eventId) throws Exception {
    // The pattern allows 1 to 80 letters, digits, colons, underscores or hyphens, keeping the id a
    // single path segment; being logged out produces the same invalid-event error.
    if (!hasAuthenticatedSession() || !eventId.matches("^[A-Za-z0-9:_-]{1,80}$")) {
      throw new IllegalArgumentException("无效通知事件");
    }
    return get("/api/escrow/merchant-push/event/" + eventId).getJSONObject("data");
  }

  // Resolves a push event and loads the order detail or support messages it points to.
  synchronized JSONObject resolveAndLoadPush(String eventId) throws Exception {
    // Each get may refresh and retry on its own. An order target without a positive order_id
    // fails, and an unknown target returns only the event.
    JSONObject event = resolvePushEvent(eventId);
    JSONObject content = new JSONObject().put("event", event);
    if ("order".equals(event.optString("target"))) {
      int orderId = event.optInt("order_id", 0);
      if (orderId <= 0) throw new IllegalStateException("订单已不可访问");
      content.put("order", get("/api/escrow/order/" + orderId).getJSONObject("data"));
    } else if ("support".equals(event.optString("target"))) {
      content.put("messages", get("/api/escrow/customer-service/messages").getJSONArray("data"));
    }
    return content;
  }

  synchronized void logout() throws Exception {
    // clearSession runs only after the logout post returns without throwing.
    if (hasAuthenticatedSession()) post("/api/user/logout", new JSONObject());
    clearSession();
  }

  synchronized void clearSession() {
    accessToken = null;
    // Bumping the epoch makes any call already in flight skip storing cookies and fail with the
    // changed-identity error; removeAll drops cookies for every host.
    identityEpoch++;
    refreshCookieExpiresAt = 0;
    synchronized (cookies) { cookies.getCookieStore().removeAll(); }
  }

  private JSONObject request(String method, String path, JSONObject body) throws Exception {
    return request(method, path, body, true);
  }

  private JSONObject request(String method, String path, JSONObject body, boolean allowRetry)
      throws Exception {
    // Rejects paths outside /api/ or containing "..", "//", CR, LF or '#'.
    if (!path.startsWith("/api/") || path.contains("..") || path.contains("//") ||
        path.indexOf('\r') >= 0 || path.indexOf('\n') >= 0 || path.indexOf('#') >= 0) {
      throw new IllegalArgumentException("非法业务接口路径");
    }
    URL url = new URL(origin + path);
    URI cookieUri = url.toURI();
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    long startedAt = SystemClock.elapsedRealtime();
    int status = -1, code = -1;
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(5000);
    connection.setReadTimeout(15000);
    connection.setRequestMethod(method);
    connection.setRequestProperty("Accept", "application/json");
    // Captured before sending; later comparisons use them to tell whether a login, restore, clear
    // or refresh happened in the meantime.
    long startedEpoch = identityEpoch;
    String startedToken = accessToken;
    // The refresh call authenticates only by cookie, so it gets no bearer header.
    if (startedToken != null && !path.equals("/api/auth/refresh")) {
      connection.setRequestProperty("Authorization", "Bearer " + startedToken);
    }
    Map<String, List<String>> outbound;
    synchronized (cookies) { outbound = cookies.get(cookieUri, Collections.emptyMap()); }
    for (Map.Entry<String, List<String>> header : outbound.entrySet()) {
      if (header.getKey() == null) continue;
      for (String value : header.getValue()) connection.addRequestProperty(header.getKey(), value);
    }
    try {
      if (body != null) {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
      }
      status = connection.getResponseCode();
      // Cookies are stored only if neither identity nor token changed during the call, so a slow
      // response cannot put cookies back after clearSession.
      if (identityEpoch == startedEpoch && Objects.equals(accessToken, startedToken)) {
        synchronized (cookies) { cookies.put(cookieUri, connection.getHeaderFields()); }
      }
      InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      if (input == null) throw new BusinessException(status, -1, "业务后台无响应");
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      try (input) {
        byte[] chunk = new byte[8192];
        int read;
        while ((read = input.read(chunk)) >= 0) {
          if (output.size() + read > 4 * 1024 * 1024) throw new BusinessException(status, -1, "响应过大");
          output.write(chunk, 0, read);
        }
      }
      JSONObject json = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
      code = json.optInt("code", -1);
      // A changed epoch fails the call with 401/1003 even when the server succeeded, since the
      // result belongs to an earlier identity.
      if (identityEpoch != startedEpoch) {
        throw new BusinessException(401, 1003, "账号状态已变化，请重新操作");
      }
      // When a call that carried a token gets 401 or code 1003, it locks the client, refreshes
      // only if no other thread has already replaced the token, then repeats the call once with
      // retry off. Login and refresh themselves are never retried this way.
      boolean eligibleForRefresh = allowRetry && startedToken != null &&
          !path.equals("/api/user/login") &&
          !path.equals("/api/auth/refresh");
      if (eligibleForRefresh && (code == 1003 || status == 401)) {
        synchronized (this) {
          if (identityEpoch != startedEpoch) {
            throw new BusinessException(401, 1003, "账号状态已变化，请重新操作");
          }
          if (Objects.equals(accessToken, startedToken)) refresh();
        }
        // Reached only after a refresh succeeded or another thread changed the token; a cleared
        // token or new epoch here means the user must log in again.
        if (identityEpoch != startedEpoch || accessToken == null) {
          throw new BusinessException(401, 1003, "登录已失效，请重新登录");
        }
        return request(method, path, body, false);
      }
      // Codes 0 and 200 both count as success. The envelope's data rides on the exception, which
      // is how beginLoginWithPassword receives the 1021 challenge.
      if (status < 200 || status >= 300 || (code != 0 && code != 200)) {
        if (code == 1003 || code == 1004 || code == 1006 || code == 1007) {
          // Only clear the session this request was sent with.
          if (Objects.equals(accessToken, startedToken)) clearSession();
        }
        throw new BusinessException(status, code, json.optString("message", "业务请求失败"),
            json.optJSONObject("data"));
      }
      return json;
    } finally {
      // Internal builds log timing; numeric ids and long tokens in the route are masked.
      if (clientApp.endsWith(".internal")) {
        // For example "/api/escrow/order/12345/payment-proof?x=1" is logged as
        // "/api/escrow/order/:id/payment-proof"; single-digit segments are left as they are.
        String route = path.split("\\?", 2)[0]
            .replaceAll("/[0-9]{2,}(?=/|$)", "/:id")
            .replaceAll("/[A-Za-z0-9_-]{20,}(?=/|$)", "/:token");
        Log.i("ZALRETIX_API_TIMING", "method=" + method +
            " route=" + route +
            " ms=" + (SystemClock.elapsedRealtime() - startedAt) +
            " http=" + status + " code=" + code);
      }
      connection.disconnect();
    }
  }

  /**
   * When built by beginLoginWithPassword, exactly one field is non-null: the user after a direct
   * login, or the challenge data holding the signature for the code step.
   */
  static final class AuthResult {
    final JSONObject user;
    final JSONObject challenge;

    AuthResult(JSONObject user, JSONObject challenge) {
      this.user = user;
      this.challenge = challenge;
    }
  }

  /**
   * httpStatus is the real status, -1 when none was read, 200 for a login envelope without usable
   * data, or 401 for identity changes detected locally. code is the envelope code, or -1 when none
   * was read; data is the envelope's data object on server-reported failures.
   */
  static final class BusinessException extends Exception {
    final int httpStatus, code;
    final JSONObject data;

    BusinessException(int httpStatus, int code, String message) {
      this(httpStatus, code, message, null);
    }

    BusinessException(int httpStatus, int code, String message, JSONObject data) {
      super(message);
      this.httpStatus = httpStatus;
      this.code = code;
      this.data = data;
    }
  }
}
