/*
 * A Robolectric shadow of Resources that answers getText for R.string.spid itself and passes every
 * other id to the real method.
 */
package com.allatra;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.ForType;

/** Test shadow: the resources answer "1015" for R.string.spid (the FFmpeg video build); all else as shipped. */
@Implements(Resources.class)
public class Spid1015 extends ShadowResources {
    @RealObject
    private Resources real;

    @Implementation
    protected CharSequence getText(int id) {
        return id == R.string.spid ? "1015" : reflector(RealResources.class, real).getText(id);
    }

    /**
     * With direct = true, the call reaches the real Resources.getText instead of this shadow,
     * which would otherwise call itself again.
     */
    @ForType(value = Resources.class, direct = true)
    interface RealResources {
        CharSequence getText(int id);
    }
}
