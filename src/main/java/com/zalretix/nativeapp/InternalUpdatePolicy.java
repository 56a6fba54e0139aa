/*
 * Fetches and validates the small JSON update descriptor for the internal package, exposing the
 * version thresholds, APK location and SHA-256. fetch makes one uncached GET with timeouts and
 * hands the body to parse. parse rejects a descriptor for any other package, or one whose fields
 * fall outside strict shapes. Callers then compare their own version code through requiresUpdate
 * and hasNewerVersion.
 */
package com.zalretix.nativeapp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Update policy published as JSON by the download server. */
final class InternalUpdatePolicy {
    static final String PACKAGE = "com.zalretix.nativeapp.internal";
    static final String URL = "https://updates.example/downloads/internal-update.json";
    static final String DOWNLOAD_PAGE_URL = "https://updates.example/downloads/download.html";

    final int latestCode;
    final int minimumCode;
    final String versionName;
    final String apkUrl;
    final String apkSha256;
    final String message;

    private InternalUpdatePolicy(int latestCode, int minimumCode, String versionName,
            String apkUrl, String apkSha256, String message) {
        this.latestCode = latestCode;
        this.minimumCode = minimumCode;
        this.versionName = versionName;
        this.apkUrl = apkUrl;
        this.apkSha256 = apkSha256;
        this.message = message;
    }

    static InternalUpdatePolicy fetch() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                URL + "?check=" + System.currentTimeMillis()).openConnection();
        // Redirects are not followed, so a 3xx response fails the 200 check below instead of
        // loading from another location.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(10_000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cache-Control", "no-cache");
        try {
            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException("版本服务暂不可用");
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[2048];
                for (int count; (count = input.read(buffer)) != -1; ) {
                    // The size is checked before writing, capping the body at 8192 bytes. For
                    // example, after 7,000 bytes a 2,048-byte read would reach 9,048 and throws.
                    if (output.size() + count > 8192) {
                        throw new IllegalStateException("版本信息过大");
                    }
                    output.write(buffer, 0, count);
                }
            }
            // The body is decoded as UTF-8; malformed JSON throws from the JSONObject constructor.
            return parse(new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8)));
        } finally {
            connection.disconnect();
        }
    }

    static InternalUpdatePolicy parse(JSONObject document) throws Exception {
        if (!PACKAGE.equals(document.optString("package_name"))) {
            throw new IllegalStateException("版本适用范围错误");
        }
        // Missing codes default to 0, which the check below rejects.
        int latest = document.optInt("latest_version_code", 0);
        int minimum = document.optInt("minimum_version_code", 0);
        String name = document.optString("version_name", "");
        String apk = document.optString("apk_url", "");
        String sha = document.optString("apk_sha256", "");
        String notice = document.optString("message", "请安装最新内测版后继续使用。");
        URL parsed = new URL(apk);
        // Accepts names with two to four numeric parts and an optional -internal suffix, so
        // 2.4.1-internal passes and 2 fails. The digest must be 64 lowercase hex characters. The
        // APK URL must be https on the fixed host with the default port and no user info, query or
        // fragment, and its path must sit under /downloads/ and end in .apk.
        if (latest < 1 || minimum < 1 || latest < minimum
                || !name.matches("[0-9]+(\\.[0-9]+){1,3}(-internal)?")
                || !sha.matches("[a-f0-9]{64}") || !"https".equals(parsed.getProtocol())
                || !"updates.example".equals(parsed.getHost()) || parsed.getPort() != -1
                || parsed.getUserInfo() != null || parsed.getQuery() != null
                || parsed.getRef() != null || !parsed.getPath().startsWith("/downloads/")
                || !parsed.getPath().endsWith(".apk") || notice.length() > 300) {
            throw new IllegalStateException("版本信息无效");
        }
        return new InternalUpdatePolicy(latest, minimum, name, apk, sha, notice);
    }

    /**
     * Below minimumCode, the update is mandatory. For example, with latest 40 and minimum 35, code
     * 34 must update, while 37 only has a newer version available.
     */
    boolean requiresUpdate(int versionCode) {
        return versionCode < minimumCode;
    }

    boolean hasNewerVersion(int versionCode) {
        return versionCode < latestCode;
    }
}
