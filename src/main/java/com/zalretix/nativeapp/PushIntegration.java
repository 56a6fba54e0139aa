/*
 * Calls static methods of the GetuiSandboxSession class by reflection, so the app still runs when
 * that class is absent. invoke returns null instead of throwing when the class or method is
 * missing or when the call itself fails. unbindAndClear captures the current client id, stops the
 * local session regardless, and then unbinds that id on the server.
 */
package com.zalretix.nativeapp;

import android.content.Context;

import java.lang.reflect.Method;

final class PushIntegration {
    private static final String SESSION = "com.zalretix.nativeapp.GetuiSandboxSession";

    private PushIntegration() {
    }

    static boolean available() {
        try {
            Class.forName(SESSION);
            return true;
        } catch (Throwable unavailable) {
            return false;
        }
    }

    static void start(Context context, EscrowApiClient client) {
        invoke("start", new Class<?>[]{Context.class, EscrowApiClient.class, boolean.class},
                context, client, true);
    }

    static void rebind(Context context, EscrowApiClient client) {
        invoke("rebind", new Class<?>[]{Context.class, EscrowApiClient.class}, context, client);
    }

    static void viewed(String messageId) {
        invoke("onViewed", new Class<?>[]{String.class}, messageId);
    }

    static String currentClientId() {
        Object value = invoke("currentCid", new Class<?>[0]);
        // A null or non-string result comes back as null.
        return value instanceof String ? (String) value : null;
    }

    static boolean unbindAndClear(EscrowApiClient client) {
        // The id is captured before stopLocal runs, and the local session is stopped whatever
        // happens next.
        Object cid = invoke("currentCid", new Class<?>[0]);
        stopLocal();
        // No client id, including when the class is absent, counts as a successful clear.
        if (cid == null) return true;
        // Without an authenticated session nothing is sent to the server, and false is returned
        // even though the local session has stopped.
        if (!(cid instanceof String) || !client.hasAuthenticatedSession()) return false;
        try {
            client.unbindPushDevice((String) cid);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    static void stopLocal() {
        invoke("forgetSession", new Class<?>[0]);
    }

    private static Object invoke(String name, Class<?>[] parameterTypes, Object... values) {
        try {
            Method method = Class.forName(SESSION).getDeclaredMethod(name, parameterTypes);
            // Allows calling non-public methods of the session class.
            method.setAccessible(true);
            return method.invoke(null, values);
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            return null;
        }
    }
}
