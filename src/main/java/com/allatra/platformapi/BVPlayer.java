package com.allatra.platformapi;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;

import cn.thinkit.libtmfe.test.JNI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;

/**
 * Holds the whole file as 16-bit mono PCM at 8000 Hz in memory and streams it to an AudioTrack in
 * chunks.
 */
public class BVPlayer {

	AudioTrack track = null; // the audio track used for playback
	Context context = null; // the current context
	Handler handler = null; // the Handler object for the current player
	volatile boolean isPlaying = false;
	Thread writer = null; // the thread feeding the track
	private static final int CHUNK_SIZE = 20;
	private final int CHUNK = 256;
	ArrayList<short[]> chunks = new ArrayList<short[]>();
	File file = null;
	private short[] allData;
	private boolean trackLoaded = false;

	/**
	 * A single decoder instance is shared by every player. Each BV32 load brackets its frames with
	 * mfeDecStart and mfeDecStop.
	 */
	private static JNI mVREngine = new JNI();

	/**
	 * Constructs a new player object.
	 */
	public BVPlayer(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		init();
	}

	/**
	 * Initializes the audio track
	 */
	private void init() {

		// MODE_STREAM only needs the minimum buffer, because data is fed continuously by write.
		int minBufferSize = AudioTrack.getMinBufferSize(8000, // Hz
				AudioFormat.CHANNEL_OUT_MONO, // output mono
				AudioFormat.ENCODING_PCM_16BIT); // format PCM16 bit

		track = new AudioTrack(AudioManager.STREAM_MUSIC, // music stream
				8000, // Hz sample rate
				AudioFormat.CHANNEL_OUT_MONO, //output mono
				AudioFormat.ENCODING_PCM_16BIT, // data format is PCM16
				minBufferSize, AudioTrack.MODE_STREAM);

	}

	/**
	 * Method to load the bv32 audio file. The file starts with a 4 byte
	 * header followed by the content. The first byte of the header
	 * indicates whether the content is bv32 data or pcm data which can
	 * be played directly.
	 * @param file
	 */
	public void loadFile(File file) {
		this.file = file;
		boolean doProcess = true;

		FileInputStream fis = null;
		try {

			fis = new FileInputStream(file);
			byte[] mfePacket = new byte[(int) file.length()];
			fis.read(mfePacket);
			// With a file shorter than the header nothing is prepared and allData stays null.
			if (mfePacket.length < 4) {
				doProcess = false;
			}

			if (doProcess) {
				// a first byte of 1 means the content is raw little endian PCM
				if (mfePacket[0] == 1) {
					// The 4 header bytes are skipped and the rest is read as little-endian shorts.
					// For example, 4+8 bytes give 4 samples.
					ShortBuffer buff = ByteBuffer
							.wrap(mfePacket, 4, mfePacket.length - 4)
							.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();

					if (buff != null) {
						allData = new short[buff.capacity()];
						buff.get(allData);
					}

				} else {
					// otherwise the bv32 data is decoded with the mfe decoder
					mVREngine.mfeDecStart(0);

					// decode 20 bytes at a time

					int current_to_convert = 20; // current
					byte[] mfe_data = new byte[20]; // the actual length is
													// current_to_convert
					short[] out = new short[160]; // the pcm output

					int pcm_count = 0;

					// Each 20-byte frame contributes 80 samples, i.e. bytes times 4. For example,
					// a 4-byte header plus 40 bytes gives 160 samples.
					short[] pcm_data = new short[(mfePacket.length - 4) * 4];

					// actual decoding starts
					for (int i = 4; i < mfePacket.length; i += current_to_convert) {
						current_to_convert = 20;
						if (mfePacket.length - i < 20)
							current_to_convert = mfePacket.length - i;
						System.arraycopy(mfePacket, i, mfe_data, 0,
								current_to_convert);

						// decoder proceeds, results are in out
						mVREngine.mfeDecRun(mfe_data, out, 0);

						// concatenates out to pcm_data
						for (int l = 0; l < current_to_convert * 4; l++) {
							pcm_data[pcm_count++] = out[l];
						}
					}
					mVREngine.mfeDecStop(0);
					allData = pcm_data;
				}

				prepare();
			}
		} catch (IOException e) {
			Log.e("Allatra BV32", "Exception while reading file " + e);
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (IOException ioe) {
				// just going to ignore this one
			}
		}
	}

	public void play() {
		if (!isPlaying)
			playOrPause();
	}

	public void pause() {
		if (isPlaying)
			playOrPause();
	}

	/**
	 * Starts playing audio if paused, and pauses it if playing.
	 */
	public void playOrPause() {

		// if currently playing, pause
		Log.i("BVPlayer", "Playing: " + isPlaying);
		// play and pause share this toggle, and each calls it only when it goes their way.
		if (isPlaying) {

			track.pause();
			isPlaying = false;
			// if currently paused, restart
		} else {

			// stop the current track before continuing
			if (trackLoaded) {
				// A track already written through by doPlay is stopped first, so the restart
				// begins a new write pass.
				track.stop();
			}
			// A writer still blocked in write on the paused track is ended by stop and waited for,
			// so only one thread feeds the track.
			if (writer != null && writer.isAlive()) {
				track.stop();
				try {
					writer.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}

			// then restart
			track.play();
			isPlaying = true;

			// write blocks in stream mode, so feeding runs off the calling thread. Every start
			// begins again from the first chunk.
			writer = new Thread(new Runnable() {
				@Override
				public void run() {
					doPlay();
				}
			});
			writer.start();
		}
	}

	private void prepare() {

		// split the audio into chunks of CHUNK samples, replacing those of an earlier file
		chunks.clear();
		int numberOfPieces = allData.length / CHUNK;
		// A partial last chunk gets its own piece. For example, 600 samples make 256, 256 and 88.
		if ((allData.length % CHUNK) != 0) {
			numberOfPieces++;
		}
		for (int i = 0; i < numberOfPieces; i++) {
			if (i != numberOfPieces - 1) {
				chunks.add(subArray(allData, i * CHUNK, ((i + 1) * CHUNK)));
			} else {
				chunks.add(subArray(allData, i * CHUNK, allData.length));
			}
		}

		// set the marker reach time in the frame
		track.setNotificationMarkerPosition(allData.length);

		// register a listener to handle the end of audio track
		track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {

			@Override
			public void onMarkerReached(AudioTrack audioTrack) {
				isPlaying = false;
				Log.d("BVPlayer", "Audio track end of file reached...");
				// The marker is set at the total sample count, so this fires once everything has
				// played.
				handler.sendMessage(handler.obtainMessage(AudioPlayer.BV32_AUDIO_FINISH_MSG, null));

			}

			@Override
			public void onPeriodicNotification(AudioTrack audioTrack) {
				// do nothing
			}

		});
	}

	public void stop() {
		track.stop();
		isPlaying = false;
	}

	/**
	 * The playback head counts frames since the last stop, so the position restarts after stop.
	 */
	public int getPosition() 
	{
		// samples at 8 kHz to milliseconds
		return track.getPlaybackHeadPosition() / 8;
	}

	/**
	 * For example, 16000 samples at 8 kHz give 2000 ms.
	 */
	public int getDuration() 
	{
		// samples at 8 kHz to milliseconds
		return allData.length / 8;
	}

	private void doPlay() {
		// write audio data to play
		for (int i = 0; i < chunks.size(); i++) {
			// Checking per chunk lets a pause or stop end the writer after at most one blocked
			// write.
			if (isPlaying) {
				track.write(chunks.get(i), 0, chunks.get(i).length);
			}
		}
		trackLoaded = true;
	}

	public boolean isPlaying() {
		// Both the flag and the track must agree. The flag alone stays set until a pause, stop or
		// end marker.
		return isPlaying
				&& track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
	}

	private short[] subArray(short[] data, int start, int end) {
		short[] shorts = new short[end - start];
		for (int i = start; i < end; i++) {
			shorts[i - start] = data[i];
		}
		return shorts;
	}

	public void release() {
		track.release();
	}

}
