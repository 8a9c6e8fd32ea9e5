/*
 * Plays two short feedback sounds from a SoundPool. The constructor loads both clips and maps each
 * raw resource id to its pool sound id, playShortResource looks one up and plays it, and after
 * release playback does nothing.
 */
package com.telvolor.android.livesdk;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

class LiveSoundPoolPlayer {
    private SoundPool mShortPlayer= null;
    private HashMap mSounds = new HashMap();

    LiveSoundPoolPlayer(Context pContext)
    {
        // setup Soundpool
        mShortPlayer= new SoundPool(4, AudioManager.STREAM_MUSIC, 0);


        // Loading is asynchronous, so a play call made before it finishes can be silent.
        mSounds.put(R.raw.correct, mShortPlayer.load(pContext, R.raw.correct, 1));
        mSounds.put(R.raw.error, mShortPlayer.load(pContext, R.raw.error, 1));
    }

    synchronized void playShortResource(int piResource) {
        if (mShortPlayer != null) {
            // Only R.raw.correct and R.raw.error are mapped. Any other id gets null, and unboxing
            // null throws NullPointerException.
            int iSoundId = (Integer) mSounds.get(piResource);
            // Plays at half volume on both channels, with the lowest priority, no loop and normal
            // rate.
            mShortPlayer.play(iSoundId, 0.5f, 0.5f, 0, 0, 1.0f);
        }
    }

    // Cleanup
    synchronized void release() {
        // Call once; the player is nulled afterwards.
        mShortPlayer.release();
        mShortPlayer= null;
    }
}
