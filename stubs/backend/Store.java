// Stand-in for the app's business backend: its in-memory state shared by all routes (accounts,
// sessions, stored images). Every request runs while holding this object's monitor.
package backend;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Store {
    static final SecureRandom RANDOM = new SecureRandom();

    final Map<Long, Account> accounts = new LinkedHashMap<>();
    /** Access tokens and refresh tokens: token -> {account id, expiry in ms}. */
    final Map<String, long[]> tokens = new HashMap<>();
    final Map<String, long[]> refreshTokens = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, String> imageTypes = new HashMap<>();
    private long lastId = 1000;

    Account account(long id) { return accounts.get(id); }

    Account byPublicUid(String uid) {
        for (Account a : accounts.values()) if (a.publicUid.equals(uid)) return a;
        return null;
    }

    Account byLogin(String emailOrPhone) {
        if (emailOrPhone == null || emailOrPhone.isEmpty()) return null;
        for (Account a : accounts.values()) {
            if (emailOrPhone.equalsIgnoreCase(a.email) || emailOrPhone.equals(a.phone)) return a;
        }
        return null;
    }

    Account byInviteCode(String code) {
        for (Account a : accounts.values()) if (a.inviteCode.equalsIgnoreCase(code)) return a;
        return null;
    }

    Account byToken(String token) {
        return live(tokens, token);
    }

    /** The account a token names while it has not expired; an expired token is dropped. */
    Account live(Map<String, long[]> map, String token) {
        long[] entry = token == null ? null : map.get(token);
        if (entry == null) return null;
        if (entry[1] < System.currentTimeMillis()) {
            map.remove(token);
            return null;
        }
        return accounts.get(entry[0]);
    }

    /** Ends every session of an account (password reset, admin expiry). */
    void dropSessions(long id, boolean refreshToo) {
        tokens.values().removeIf(e -> e[0] == id);
        if (refreshToo) refreshTokens.values().removeIf(e -> e[0] == id);
    }

    long nextId() { return ++lastId; }

    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder out = new StringBuilder();
        for (byte x : b) out.append(String.format("%02x", x));
        return out.toString();
    }

    /** A new account with its own transfer UID and invite code. */
    Account newAccount(String email, String phone, String password, String payword) {
        Account a = new Account();
        a.id = nextId();
        a.email = email;
        a.phone = phone;
        a.password = password;
        a.payword = payword;
        do {
            a.publicUid = String.valueOf(10000000 + RANDOM.nextInt(90000000));
        } while (byPublicUid(a.publicUid) != null);
        do {
            a.inviteCode = hex(3).toUpperCase();
        } while (byInviteCode(a.inviteCode) != null);
        a.createdAt = now();
        accounts.put(a.id, a);
        return a;
    }

    String saveImage(String type, String contentType, byte[] bytes) {
        String ext = contentType != null && contentType.contains("png") ? "png"
                : contentType != null && contentType.contains("webp") ? "webp" : "jpg";
        long id = nextId();
        String url = "kyc".equals(type) ? "minio-private://kyc/" + id + "." + ext
                : "http://127.0.0.1:" + EscrowBackend.PORT + "/storage/payment/" + id + "." + ext;
        images.put(url, bytes);
        imageTypes.put(url, contentType == null ? "image/jpeg" : contentType);
        return url;
    }

    byte[] image(String url) { return url == null ? null : images.get(url); }

    String imageType(String url) { return url == null ? null : imageTypes.get(url); }
}
