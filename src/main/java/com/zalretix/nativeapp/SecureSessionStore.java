/*
 * Keeps login sessions for one origin and client app in private shared preferences, each encrypted
 * with AES-GCM under an Android Keystore key. Each account has its own slot keyed by user id, an
 * int marker names the active one, and an older single slot is read when no marker is set. save
 * filters and encrypts a session and makes it active. load and accounts decrypt through read,
 * which checks every binding and deletes any slot it cannot use. Writer and reader must use the
 * same binding bytes and key alias, or stored data stops decrypting.
 */
package com.zalretix.nativeapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class SecureSessionStore {
    /**
     * Single-slot entry from before per-account storage; save removes it and select(0) migrates
     * it.
     */
    private static final String LEGACY = "session_v1";
    private static final String ACTIVE = "active_account";
    /**
     * Prefix of per-account slots with the user id appended, so user 42 lives under
     * session_account_42.
     */
    private static final String ACCOUNT = "session_account_";

    private final SharedPreferences preferences;
    private final String origin;
    private final String clientApp;
    private final String alias;

    SecureSessionStore(Context context, String origin, String clientApp) {
        preferences = context.getApplicationContext()
                .getSharedPreferences("zalretix_private_session", Context.MODE_PRIVATE);
        this.origin = origin;
        this.clientApp = clientApp;
        // Each client app gets its own Keystore key under this alias.
        alias = "zalretix.session." + clientApp;
    }

    boolean hasSavedSession() {
        return preferences.contains(ACTIVE) || preferences.contains(LEGACY);
    }

    boolean hasRememberedAccounts() {
        Map<String, ?> values = preferences.getAll();
        for (String key : values.keySet()) {
            if (key.startsWith(ACCOUNT)) return true;
        }
        return false;
    }

    /**
     * Lists remembered accounts other than the active one; slots that fail to read are deleted by
     * read as a side effect and left out.
     */
    List<Session> accounts() {
        List<Session> result = new ArrayList<>();
        int active = preferences.getInt(ACTIVE, 0);
        Map<String, ?> values = preferences.getAll();
        for (String key : values.keySet()) {
            if (!key.startsWith(ACCOUNT) || key.equals(ACCOUNT + active)) continue;
            Session session = read(key);
            if (session != null) result.add(session);
        }
        return result;
    }

    /**
     * Switching to 0 first moves a legacy session into its account slot, then clears the marker;
     * save sets the marker itself, so the removal afterwards still leaves no account active.
     */
    boolean select(int userId) {
        if (userId == 0) {
            if (preferences.contains(LEGACY)) {
                Session legacy = read(LEGACY);
                if (legacy != null && !save(legacy)) return false;
            }
            return preferences.edit().remove(ACTIVE).commit();
        }
        // Only an existing account slot can be made active; the slot is not decrypted here.
        if (!preferences.contains(ACCOUNT + userId)) return false;
        return preferences.edit().putInt(ACTIVE, userId).commit();
    }

    /**
     * Rejects sessions for another origin or client app, empty or over-8192-character tokens, and
     * users without a positive user_id, returning false instead of throwing.
     */
    boolean save(Session session) {
        if (session == null || !origin.equals(session.origin)
                || !clientApp.equals(session.clientApp)
                || session.accessToken == null || session.accessToken.isEmpty()
                || session.accessToken.length() > 8192
                || session.user == null || session.user.optInt("user_id") <= 0) {
            return false;
        }
        try {
            JSONObject user = new JSONObject();
            // Only these user fields are persisted; anything else in session.user is dropped.
            String[] allowed = {"user_id", "email", "phone", "account", "name", "public_uid",
                    "user_auth_level", "isMerchant", "merchantId"};
            for (String key : allowed) {
                if (session.user.has(key)) user.put(key, session.user.opt(key));
            }
            int userId = user.getInt("user_id");
            String field = ACCOUNT + userId;
            JSONObject payload = new JSONObject()
                    .put("version", 1)
                    .put("origin", origin)
                    .put("client_app", clientApp)
                    .put("access_token", session.accessToken)
                    .put("refresh_cookie", session.refreshCookie == null ? "" : session.refreshCookie)
                    .put("refresh_expires_at", session.refreshExpiresAt)
                    .put("user", user);
            // No IV is passed because the key requires randomized encryption, so the provider
            // picks one and getIV returns it for storage.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            // The slot name is in the associated data, so a blob copied into another account's
            // slot fails authentication on read.
            cipher.updateAAD(binding(field));
            byte[] iv = cipher.getIV();
            byte[] encrypted = cipher.doFinal(payload.toString().getBytes(StandardCharsets.UTF_8));
            // Stored layout is the IV followed by the ciphertext with the GCM tag at its end; read
            // splits it the same way.
            byte[] stored = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, stored, 0, iv.length);
            System.arraycopy(encrypted, 0, stored, iv.length, encrypted.length);
            // Writing the slot, marking it active and dropping the legacy entry go in one commit,
            // so they succeed or fail together.
            return preferences.edit()
                    .putString(field, Base64.encodeToString(stored, Base64.NO_WRAP))
                    .putInt(ACTIVE, userId)
                    .remove(LEGACY)
                    .commit();
        } catch (Exception error) {
            Log.w("ZALRETIX_SESSION", "save_failed=" + error.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * With no active marker the legacy slot is read, so a store holding only per-account slots and
     * no marker returns null.
     */
    Session load() {
        int active = preferences.getInt(ACTIVE, 0);
        return read(active == 0 ? LEGACY : ACCOUNT + active);
    }

    /**
     * Decodes, decrypts and validates one slot; any failure logs the exception class, deletes the
     * slot and returns null, so a corrupt or foreign entry is dropped rather than retried.
     */
    private Session read(String field) {
        String encoded = preferences.getString(field, null);
        if (encoded == null) return null;
        try {
            byte[] stored = Base64.decode(encoded, Base64.NO_WRAP);
            // 29 bytes is the least that can hold a 12-byte IV, a 16-byte tag and one byte of
            // ciphertext.
            if (stored.length < 29 || stored.length > 32768) {
                throw new IllegalStateException("size");
            }
            byte[] iv = new byte[12];
            System.arraycopy(stored, 0, iv, 0, iv.length);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            cipher.updateAAD(binding(field));
            JSONObject payload = new JSONObject(new String(cipher.doFinal(stored, iv.length,
                    stored.length - iv.length), StandardCharsets.UTF_8));
            if (payload.optInt("version") != 1
                    || !origin.equals(payload.optString("origin"))
                    || !clientApp.equals(payload.optString("client_app"))) {
                throw new IllegalStateException("binding");
            }
            String accessToken = payload.optString("access_token");
            JSONObject user = payload.optJSONObject("user");
            if (accessToken.isEmpty() || accessToken.length() > 8192
                    || user == null || user.optInt("user_id") <= 0) {
                throw new IllegalStateException("content");
            }
            // An account slot must hold the user it is named after; the legacy slot may hold any
            // user.
            if (!LEGACY.equals(field) && !field.equals(ACCOUNT + user.getInt("user_id"))) {
                throw new IllegalStateException("account");
            }
            String refreshCookie = payload.optString("refresh_cookie", "");
            long refreshExpires = payload.optLong("refresh_expires_at", 0L);
            // A refresh cookie that is not 64 lowercase hex characters, or whose expiry has
            // passed, is blanked along with its expiry, but the session itself is still returned.
            if (!refreshCookie.matches("[a-f0-9]{64}")
                    || refreshExpires <= System.currentTimeMillis()) {
                refreshCookie = "";
                refreshExpires = 0L;
            }
            return new Session(origin, clientApp, accessToken, refreshCookie, refreshExpires, user);
        } catch (Exception error) {
            Log.w("ZALRETIX_SESSION", "load_failed=" + error.getClass().getSimpleName());
            preferences.edit().remove(field).commit();
            return null;
        }
    }

    /**
     * Forgets only the active account and the legacy slot; other remembered accounts stay.
     */
    void clear() {
        int active = preferences.getInt(ACTIVE, 0);
        preferences.edit().remove(ACTIVE).remove(LEGACY).remove(ACCOUNT + active).commit();
    }

    /**
     * Builds GCM associated data: for example, client app web and origin o give
     * v1|web|o|session_account_7 for user 7, while the legacy slot omits the field part.
     */
    private byte[] binding(String field) {
        String value = "v1|" + clientApp + "|" + origin;
        if (!LEGACY.equals(field)) value += "|" + field;
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reuses the alias's key if present, otherwise creates an AES key limited to GCM without
     * padding.
     */
    private SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        SecretKey existing = (SecretKey) keyStore.getKey(alias, null);
        if (existing != null) return existing;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }

    static final class Session {
        final String origin;
        final String clientApp;
        final String accessToken;
        final String refreshCookie;
        final long refreshExpiresAt;
        final JSONObject user;

        Session(String origin, String clientApp, String accessToken, String refreshCookie,
                long refreshExpiresAt, JSONObject user) {
            this.origin = origin;
            this.clientApp = clientApp;
            this.accessToken = accessToken;
            this.refreshCookie = refreshCookie;
            this.refreshExpiresAt = refreshExpiresAt;
            this.user = user;
        }
    }
}
