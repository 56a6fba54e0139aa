// Stand-in for Huawei HMS's HmsInstanceId, which Maven Central does not serve: one push token
// per app id for the life of the process.
package com.huawei.hms.aaid;

import android.content.Context;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class HmsInstanceId {
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    public String getToken(String appId, String scope) {
        return TOKENS.computeIfAbsent(appId, id -> UUID.randomUUID().toString().replace("-", ""));
    }
}
