// Stand-in for the tmfe30 speech front end (cn.thinkit.libtmfe.test.JNI: a native BV32 codec with
// speech detection), in plain Java; System.loadLibrary("tmfe30") finds the empty library from
// stubs/native. It finds speech from the energy of 16 ms frames; speech ends after the trailing-silence
// frames set as parameter 3.
// Its codec is a simple scheme of its own, not BV32, with the callers' framing (8 kHz, 20 bytes for each
// 80 samples): after a 4-byte header (first byte 0; a first byte 1 marks PCM for the .bv player), each
// frame holds the frame's RMS (2 bytes, big-endian), the signs of its 80 samples (10 bytes, one bit each,
// 1 = negative, first sample in the top bit) and 8 zero bytes. The decoder gives each sample the frame's
// RMS with its sign, so level and length are kept. The coded bytes of a take are handed out once speech
// was found in it; a take without speech gives none (callers then send PCM).
package cn.thinkit.libtmfe.test;

import java.io.ByteArrayOutputStream;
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
    /** Samples in a coded frame and the frame's bytes. */
    private static final int CODED_SAMPLES = 80;
    private static final int CODED_BYTES = 20;

    private final HashMap<Integer, Integer> params = new HashMap<Integer, Integer>();
    private int frameSize = 128;
    private int frame;
    private int firstSpeechFrame;
    private int lastSpeechFrame;
    private double frameEnergy;
    private int frameSamples;
    private final short[] codedFrame = new short[CODED_SAMPLES];
    private int codedSamples;
    private final ByteArrayOutputStream coded = new ByteArrayOutputStream();
    private int handedOut;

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
        codedSamples = 0;
        coded.reset();
        coded.write(new byte[4], 0, 4);
        handedOut = 0;
        return 0;
    }

    public void mfeStop() {
        frameEnergy = 0;
        frameSamples = 0;
    }

    public void mfeSendData(short[] data, int len) {
        for (int i = 0; i < len; i++) {
            codedFrame[codedSamples++] = data[i];
            if (codedSamples == CODED_SAMPLES) {
                byte[] frameBytes = encodeFrame(codedFrame);
                coded.write(frameBytes, 0, frameBytes.length);
                codedSamples = 0;
            }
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

    /** Copies coded bytes not handed out yet into out (at most outLen); none before speech was found. */
    public int mfeGetCallbackData(byte[] out, int outLen) {
        if (firstSpeechFrame < 0) {
            return 0;
        }
        int count = Math.min(coded.size() - handedOut, outLen);
        System.arraycopy(coded.toByteArray(), handedOut, out, 0, count);
        handedOut += count;
        return count;
    }

    private static byte[] encodeFrame(short[] samples) {
        double energy = 0;
        for (short sample : samples) {
            energy += (double) sample * sample;
        }
        int rms = (int) Math.min(Short.MAX_VALUE, Math.round(Math.sqrt(energy / samples.length)));
        byte[] frame = new byte[CODED_BYTES];
        frame[0] = (byte) (rms >> 8);
        frame[1] = (byte) rms;
        for (int i = 0; i < samples.length; i++) {
            if (samples[i] < 0) {
                frame[2 + i / 8] |= 0x80 >> (i % 8);
            }
        }
        return frame;
    }

    public int mfeGetStartFrame() {
        return Math.max(firstSpeechFrame, 0);
    }

    public int mfeGetEndFrame() {
        return lastSpeechFrame + 1;
    }

    public void mfeDecStart(int mode) {
    }

    /** Decodes one 20-byte frame into the first 80 samples of out. */
    public void mfeDecRun(byte[] in, short[] out, int mode) {
        int rms = (in[0] & 0xFF) << 8 | in[1] & 0xFF;
        for (int i = 0; i < CODED_SAMPLES; i++) {
            out[i] = (short) ((in[2 + i / 8] & 0x80 >> (i % 8)) != 0 ? -rms : rms);
        }
    }

    public void mfeDecStop(int mode) {
    }
}
