// Stand-in for the Baidu push service client (com.baidu.android.pushservice). The push service itself is
// not rebuilt: startWork only records that push is working for this API key, stopWork ends it.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {
    private static String workingApiKey;

    public static synchronized void startWork(Context context, int loginType, String apiKey) {
        workingApiKey = apiKey;
    }

    public static synchronized void stopWork(Context context) {
        workingApiKey = null;
    }
}
