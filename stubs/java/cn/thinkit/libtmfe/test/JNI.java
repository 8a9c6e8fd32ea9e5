// Stand-in for the tmfe30 speech front end (cn.thinkit.libtmfe.test.JNI: a native BV32 codec with
// speech detection), in plain Java; System.loadLibrary("tmfe30") finds the empty library from
// stubs/native. The encoder hands out no BV32 bytes (callers then send PCM) and finds speech from the
// energy of 16 ms frames; speech ends after the trailing-silence frames set as parameter 3. The decoder
// gives silence.
package cn.thinkit.libtmfe.test;

import java.util.Arrays;
import java.util.HashMap;

public class JNI {
    /** Parameter: frames of silence after speech that end it. */
    private static final int PARAM_TRAILING_SILENCE = 3;
    /** Frame RMS from which a frame counts as speech. */
    private static final double SPEECH_RMS = 500.0;
    /** Detect results: no speech yet, speech going on, speech ended. */
    private static final int DETECT_NONE = 0;
    private static final int DETECT_SPEECH = 1;
    private static final int DETECT_END = 2;

    private final HashMap<Integer, Integer> params = new HashMap<Integer, Integer>();
    private int frameSize = 128;
    private int frame;
    private int firstSpeechFrame;
    private int lastSpeechFrame;
    private double frameEnergy;
    private int frameSamples;

    public int mfeGetParam(int id) {
        Integer value = params.get(id);
        return value == null ? 0 : value;
    }

    public void mfeSetParam(int id, int value) {
        params.put(id, value);
    }

    public void mfeEnableNoiseDetection(boolean enable) {
    }

    public void mfeInit(int sampleRate, int mode) {
        frameSize = sampleRate * 16 / 1000;
    }

    public void mfeOpen() {
    }

    public void mfeClose() {
    }

    public void mfeExit() {
    }

    /** Starts a new utterance; 0 means started. */
    public int mfeStart() {
        frame = 0;
        firstSpeechFrame = -1;
        lastSpeechFrame = -1;
        frameEnergy = 0;
        frameSamples = 0;
        return 0;
    }

    public void mfeStop() {
        frameEnergy = 0;
        frameSamples = 0;
    }

    public void mfeSendData(short[] data, int len) {
        for (int i = 0; i < len; i++) {
            frameEnergy += (double) data[i] * data[i];
            if (++frameSamples == frameSize) {
                if (Math.sqrt(frameEnergy / frameSize) >= SPEECH_RMS) {
                    if (firstSpeechFrame < 0) {
                        firstSpeechFrame = frame;
                    }
                    lastSpeechFrame = frame;
                }
                frame++;
                frameEnergy = 0;
                frameSamples = 0;
            }
        }
    }

    public int mfeDetect() {
        if (firstSpeechFrame < 0) {
            return DETECT_NONE;
        }
        return frame - 1 - lastSpeechFrame >= mfeGetParam(PARAM_TRAILING_SILENCE) ? DETECT_END : DETECT_SPEECH;
    }

    /** Copies encoded bytes into out; this stand-in encodes none. */
    public int mfeGetCallbackData(byte[] out, int outLen) {
        return 0;
    }

    public int mfeGetStartFrame() {
        return Math.max(firstSpeechFrame, 0);
    }

    public int mfeGetEndFrame() {
        return lastSpeechFrame + 1;
    }

    public void mfeDecStart(int mode) {
    }

    /** Decodes one 20-byte frame into out: silence. */
    public void mfeDecRun(byte[] in, short[] out, int mode) {
        Arrays.fill(out, (short) 0);
    }

    public void mfeDecStop(int mode) {
    }
}
