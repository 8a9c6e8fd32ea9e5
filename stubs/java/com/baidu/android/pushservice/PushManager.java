// Stand-in for the Baidu push service client (com.baidu.android.pushservice). The push service itself is
// not rebuilt: startWork records that push is working for this API key and answers the registration as
// the service does, by a broadcast to the app's PushMessageReceiver with the channel id of this device
// and app (here derived from the package and the key); stopWork ends it.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager {
    private static String workingApiKey;

    public static synchronized void startWork(Context context, int loginType, String apiKey) {
        workingApiKey = apiKey;
        UUID channel = UUID.nameUUIDFromBytes((context.getPackageName() + "/" + apiKey).getBytes());
        Intent answer = new Intent(PushMessageReceiver.ACTION_RECEIVE);
        answer.setPackage(context.getPackageName());
        answer.putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, 0);
        answer.putExtra(PushMessageReceiver.EXTRA_CHANNEL_ID, Long.toString(channel.getMostSignificantBits() >>> 1));
        context.sendBroadcast(answer);
    }

    public static synchronized void stopWork(Context context) {
        workingApiKey = null;
    }
}
