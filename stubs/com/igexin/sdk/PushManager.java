// Stand-in for the Getui push SDK's PushManager, which Maven Central does not serve. It keeps the
// registered intent service, makes one client id for this process and, while push is on, hands
// it to that service's onReceiveClientId on the main thread, as the SDK's callback would.
package com.igexin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    private Class<? extends GTIntentService> intentService;
    private String clientId;
    private boolean on;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void preInit(Context context) {}

    public void initialize(Context context, Class<?> pushService) {}

    public synchronized void registerPushIntentService(Context context, Class<? extends GTIntentService> service) {
        intentService = service;
    }

    public synchronized void turnOnPush(Context context) {
        if (clientId == null) clientId = UUID.randomUUID().toString().replace("-", "");
        on = true;
        Class<? extends GTIntentService> service = intentService;
        if (service == null) return;
        String cid = clientId;
        Context app = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                if (!on || !cid.equals(clientId)) return;
            }
            try {
                service.getDeclaredConstructor().newInstance().onReceiveClientId(app, cid);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public synchronized void turnOffPush(Context context) {
        on = false;
    }

    public synchronized String getClientid(Context context) {
        return on ? clientId : null;
    }
}
