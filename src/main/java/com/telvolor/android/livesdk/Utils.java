/*
 * Static helpers for the SDK's service messaging: preparing a ResultReceiver to be sent, checking
 * arguments for null, and converting dp to pixels.
 */
package com.telvolor.android.livesdk;

import android.content.Context;
import android.os.Parcel;
import android.os.ResultReceiver;

class Utils {

    /**
     * Writes the receiver to a Parcel and reads it back as a plain ResultReceiver, so an anonymous
     * subclass can travel across the Messenger while its results still reach the original.
     */
    static ResultReceiver receiverForSending(ResultReceiver actualReceiver) {
        Parcel parcel = Parcel.obtain();
        actualReceiver.writeToParcel(parcel, 0);
        // Rewinds to the start so createFromParcel reads what writeToParcel just wrote; left at
        // the end, it would read past the data.
        parcel.setDataPosition(0);
        ResultReceiver receiverForSending = ResultReceiver.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return receiverForSending;
    }

    /**
     * Checks the arguments in order and throws on the first null, naming its zero-based index: a
     * null third argument gives "Argument 2 was null.".
     */
    static void ensureNonNull(Object... objects) throws LiveSDKException.CheckedNullException {
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] == null)
                throw new LiveSDKException.CheckedNullException("Argument " + i + " was null.");
        }
    }

    static int dpToPixels(int dp, Context context) {
        // Scales by the screen density and rounds to the nearest pixel: 3 dp at density 1.5 is
        // 4.5, which rounds to 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
