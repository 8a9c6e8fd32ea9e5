// Stand-in for the Baidu push service client (com.baidu.android.pushservice). The push service itself is
// not rebuilt: startWork answers the registration as the service does, by a broadcast to the app's
// PushMessageReceiver with the channel id of this device and app (here derived from the package and the
// key). No connection is held, so stopWork has nothing to end.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager {
    public static void startWork(Context context, int loginType, String apiKey) {
        UUID channel = UUID.nameUUIDFromBytes((context.getPackageName() + "/" + apiKey).getBytes());
        Intent answer = new Intent(PushMessageReceiver.ACTION_RECEIVE);
        answer.setPackage(context.getPackageName());
        answer.putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, 0);
        // The real service gets the channel id from its server; here it is the top 63 bits of a
        // name-based UUID, so it is never negative and is the same on every call.
        answer.putExtra(PushMessageReceiver.EXTRA_CHANNEL_ID, Long.toString(channel.getMostSignificantBits() >>> 1));
        context.sendBroadcast(answer);
    }

    public static void stopWork(Context context) {
    }
}
