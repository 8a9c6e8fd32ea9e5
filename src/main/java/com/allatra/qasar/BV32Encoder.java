/*
 * Drives a native voice front-end engine: 16-bit samples go in, and speech detection flags and
 * encoded bytes come out. A single engine, created when the class loads, is shared by all
 * instances. Calls must therefore run in order: init, start, encode repeatedly, stop, then
 * release.
 */
package com.allatra.qasar;

import android.util.Log;

import cn.thinkit.libtmfe.test.JNI;

public class BV32Encoder {

	private final int DEF_BV32_BUF_SIZE = 1024;
	private static JNI mVREngine;
	int detectFlag;

	static {
		// Runs once per class load, before any instance exists, and raises an engine parameter by
		// one over its current value.
		System.loadLibrary("tmfe30");
		mVREngine = new JNI();
		int nOffset = mVREngine.mfeGetParam(8);
		mVREngine.mfeSetParam(8, nOffset + 1);
	}

	public int getBufferSize() {
		return DEF_BV32_BUF_SIZE;
	}

	public int getDetectFlag() {
		return detectFlag;
	}

	/**
	 * The engine counts in 16 ms frames, so frame 50 gives 800 ms; setMicTimeout divides by 16 to
	 * go the other way.
	 */
	public int getStartTime() {
		return mVREngine.mfeGetStartFrame() * 16;
	}

	public int getEndTime() {
		return mVREngine.mfeGetEndFrame() * 16;
	}

	public void setMicTimeout(int timeout) {// ms
		mVREngine.mfeSetParam(3, timeout / 16);
	}

	public void init() {
		mVREngine.mfeEnableNoiseDetection(false);
		mVREngine.mfeSetParam(44, 0);
		mVREngine.mfeInit(8000, 0);
		mVREngine.mfeSetParam(10, 0);
		mVREngine.mfeSetParam(2, 1000);
		mVREngine.mfeOpen();
	}

	public void release() {
		mVREngine.mfeClose();
		mVREngine.mfeExit();
	}

	public void start() {
		detectFlag = 0;
		int ret = mVREngine.mfeStart();
		if (ret != 0) {
			mVREngine.mfeStop();
			throw new IllegalStateException("mfeStart failed: " + ret);
		}
	}

	public int encode(short[] inBuffer, int inBufLen, byte[] outBuffer, int outBufferLen) {
		mVREngine.mfeSendData(inBuffer, inBufLen);
		detectFlag = mVREngine.mfeDetect();
		Log.d("Allatra BV32", "Detect flag source " + detectFlag);
		if (detectFlag >= 0) {
			// keep only the low nibble as the detect flag
			int noisyFlag = detectFlag - (detectFlag & 15);
			// For 0x35, noisyFlag becomes 0x30 and detectFlag becomes 5; negative flags skip this
			// block and are kept whole.
			detectFlag = detectFlag - noisyFlag;
			noisyFlag = noisyFlag >> 4;
			int jfRatio = noisyFlag - (noisyFlag & 3);
			int noisyLevel = noisyFlag - jfRatio;
			int jfRatioValue = jfRatio >> 2;
		}
		return mVREngine.mfeGetCallbackData(outBuffer, outBufferLen);

	}

	public void stop() {
		mVREngine.mfeStop();
	}

	public int calculateVolumeIntValue(short[] buffer, int len) {
		// Scales the 0 to 100 level by 100 and rounds half up, so the result runs from 0 to 10000.
		double volume = calculateVolumeEx(buffer, len) * 100.0;

		return (int) (0.5 + volume);
	}

	private double calculateVolume(short[] buffer, int len) {
		int temp = 0;
		if (len == 0)
			len = 1;
		for (int j = 0; j < len; j++) {
			temp += buffer[j] * buffer[j] / len;
		}
		double volume = 20 * Math.log10(temp / 32767);
		if (volume < 0)
			volume = 0;
		if (volume > 100)
			volume = 100;
		return volume;
	}

	private double calculateVolumeEx(short[] buffer, int len) {
		double volume = 0.f;
		double temp = 0;
		if (len != 0) {
			for (int j = 0; j < len; j++) {
				temp += buffer[j] * buffer[j];
			}
			// The RMS level, in decibels against full scale 32767, is shifted by 50 and doubled,
			// so -25 dB gives 50. An empty buffer gives 0.
			volume = 20 * Math.log10(Math.sqrt(temp / len) / 32767);
			volume = (volume + 50) * 2;
			if (volume < 0)
				volume = 0;
			if (volume > 100)
				volume = 100;
		}
		return volume;
	}
}
