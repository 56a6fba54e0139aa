// Stand-in for the Getui push SDK's PushService, the service class handed to
// PushManager.initialize. The stand-in SDK keeps no connection, so it binds to nothing.
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {
    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
