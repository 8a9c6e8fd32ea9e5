/*
 * Records 8 kHz mono 16-bit audio from the microphone, or from a WAV file when a file location is
 * set, encodes it with BV32Encoder, sends it over a TCP socket for speech recognition and reports
 * each stage to the Handler passed in. The constructor opens the socket (unless sockets are opened
 * per attempt) and posts a readiness message. The caller then sets the grammar, calls
 * setRecording(true) and runs the object on a thread; RecStop or the encoder's end detection ends
 * capture. run falls back to raw PCM for short recordings, sends the request with one retry,
 * caches the sent audio under a hash of the URL in the reply, and normally finishes with either
 * QASAR_RESULT_MSG or a RECORDER_ERROR_MSG tag string. The volatile recording and cancel flags,
 * the socket and the static timing statistics are shared between the caller's thread, the
 * recording thread and the volume threads, and release closes the socket and encoder once the
 * Recorder is done.
 */
package com.allatra.qasar;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import com.allatra.service.Helper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Recorder implements Runnable
{
  public static final String TAG = Recorder.class.getSimpleName();
  public static final int QASAR_NO_ERROR = 0;
  public static final int QASAR_ERROR_CONNECT_FAILED = 1;
  public static final int QASAR_ERROR_NO_CONNECTION = 2;
  /**
   * Message codes posted to the Handler given to the constructor: error messages carry a string
   * tag in obj, VOLUME_NOTIFY_MSG carries the level in arg1, INFO_NOTIFY_MSG carries start and end
   * milliseconds in arg1 and arg2, and QASAR_RESULT_MSG carries the server's reply line in obj.
   */
  public static final int INIT_SUCCESS_MSG = 1001;
  public static final int QASAR_CONNECTION_ERROR_MSG = 1002;
  public static final int NO_CONNECTION_ERROR_MSG = 1003;
  public static final int VOLUME_NOTIFY_MSG = 1004;
  public static final int RECORDER_ERROR_MSG = 1005;
  public static final int QASAR_RECOGNIZING_MSG = 1006;
  public static final int QASAR_RESULT_MSG = 1007;
  public static final int INFO_NOTIFY_MSG = 1008;

  /**
   * Constant true, so the capture and encode block in run always executes.
   */
  private final boolean mUseBV32 = true;
  private final boolean mUseBV32TestServer = false;
  private final boolean mCollectPCMData = true;
  /**
   * All three debug save flags are overwritten in the constructor from the SaveDebugASRAudio
   * preference; mSavePCMToFile also lifts the PCM size cap in run.
   */
  private boolean mSavePCMToFile = false;
  private boolean mSaveBV32ToFile = false;
  private boolean mSaveJSONManifestToFile = false;

  /**
   * Recordings whose PCM length is at or under this many milliseconds are sent as raw PCM instead
   * of BV32, provided they are not judged silent.
   */
  private final static int BV32_MINIMAL_DURATION = 1200; //ms

  /**
   * When false, one socket is opened in the constructor and kept across runs; when true, the
   * constructor only reports success, run connects on demand, and the socket is closed after each
   * successful recognition.
   */
  private boolean OPEN_SOCKET_EVERY_RECOGNITION_ATTEMPT = false;

  /**
   * Read timeout in milliseconds set on the socket, so waiting for the server's reply line gives
   * up after 10 s and counts as a failed attempt.
   */
  private final static int REC_TIMEOUT = 10000;
  /**
   * Volatile because ConnectSocket and closeSocket replace or clear it from the recording thread,
   * and release can clear it from the caller's thread.
   */
  private volatile Socket mSocket;

  /**
   * Cleared by RecStop or setRecording from another thread and read by the capture loop; volatile
   * so the loop sees the change on its next iteration.
   */
  private volatile boolean isRecording = false;
  private volatile boolean isCancelled = false;

  private Handler mHandler;
  private Context mContext;
  private AudioRecord recordInstance = null;
  /**
   * 8000 Hz mono 16-bit means one second of PCM is 16000 bytes, the figure behind the duration and
   * size numbers in run.
   */
  private static final int frequency = 8000;
  private static final int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO; // mono
  private static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT; // 16-bit PCM
  private static final int bytesPerSample = 2;
  private String mQasarId;
  private String mGrammar;
  private String mTargetLanguage;
  private URL mRecordUrl;
  /**
   * Suspends the capture loop while true. The loop waits on this object's monitor, so whoever
   * clears the field must call notify on this Recorder from inside a block synchronized on it.
   */
  public boolean pleaseWait = false;

  /**
   * Last computed input level, written by the volume threads and sent to the Handler in arg1.
   */
  public volatile int volume = 0;
  private int mMicTimeOut = 1200;
  private long mLastSilenceTime = 0;
  private int mMicVolume = 100;
  private int mBufferSize = 1024;
  /**
   * Only used with file input: when true the loop stops at end of file; when false it keeps
   * feeding zero blocks so the encoder can still report an end.
   */
  private boolean mManualStop = true;
  /**
   * When non-null, run reads samples from the file at this location instead of the microphone and
   * then clears it, so the file is used for one run only.
   */
  private String mFileURL = null;
  private BV32Encoder mBv32Encoder;
  /**
   * Shared by all instances: the running mean of recognition round-trip time and the number of
   * successful requests it covers.
   */
  private static long averageASRTime = 0;
  private static long countASRAttempts = 0;

  /**
   * Reads the debug preference, creates and initializes the encoder, then reports readiness:
   * NO_CONNECTION_ERROR_MSG when offline or when the host is the test value, otherwise it connects
   * now (unless sockets are opened per attempt) and posts QASAR_CONNECTION_ERROR_MSG on failure or
   * INIT_SUCCESS_MSG. The message is posted before the constructor returns, so the Handler must
   * already be usable.
   */
  public Recorder(Context context, Handler mainHandler, String qasarId, URL url,
      String targlangcode)
  {

    super();
    this.mContext = context;

    mHandler = mainHandler;
    mQasarId = qasarId;
    mRecordUrl = url;
    mTargetLanguage = targlangcode;

    String host = mRecordUrl.getHost();

    mSavePCMToFile = mSaveJSONManifestToFile = mSaveBV32ToFile = PreferenceManager
        .getDefaultSharedPreferences(context)
        .getBoolean("SaveDebugASRAudio", false);

    mBv32Encoder = new BV32Encoder();
    mBv32Encoder.init();
    boolean bIsConnected = com.allatra.helper.Utils.isConnected(mContext);
    if (!bIsConnected || host.equals("TEST_NO_CONNECTION_ERROR"))
    {
      SendMessage(NO_CONNECTION_ERROR_MSG, "NO_CONNECTION_ERROR");
    }
    else
    {
      if (OPEN_SOCKET_EVERY_RECOGNITION_ATTEMPT)
      {
        SendMessage(INIT_SUCCESS_MSG, null);
      }
      else
      {
        boolean bConnectError = ConnectSocket();
        if (bConnectError)
        {
          SendMessage(QASAR_CONNECTION_ERROR_MSG, "QASAR_CONNECTION_ERROR");
        }
        else
        {
          SendMessage(INIT_SUCCESS_MSG, null);
        }
      }
    }
  }

  /**
   * Opens a socket to the URL's host and port and returns true on failure, leaving mSocket null;
   * callers treat a true result as the error case.
   */
  private boolean ConnectSocket()
  {
    boolean bConnectError = false;
    String host = mRecordUrl.getHost();
    try
    {
      mSocket = new Socket(host, mRecordUrl.getPort());
      if (mSocket != null)
      {
        Log.v("Allatra", "Connected to " + mSocket.getInetAddress() + ":" + mSocket.getPort());
        mSocket.setSoTimeout(REC_TIMEOUT);
      }
      else
      {
        bConnectError = true;
      }
    } catch (UnknownHostException e1)
    {
      e1.printStackTrace();
      mSocket = null;
      bConnectError = true;
    } catch (IOException e1)
    {
      e1.printStackTrace();
      mSocket = null;
      bConnectError = true;
    }
    return bConnectError;
  }

  /**
   * info travels as the Message obj; for error messages it is the tag string.
   */
  private void SendMessage(int what, String info)
  {
    mHandler.sendMessage(mHandler.obtainMessage(what, info));
  }

  public void setMicVolume(int volume) {mMicVolume = volume;}

  public void setBufferSize(int bufferSize) {mBufferSize = bufferSize;}

  public void setManualStop(boolean manualStop) {mManualStop = manualStop;}

  public void setFileURL(String fileURL) {mFileURL = fileURL;}

  public void setTargetLanguage(String language) {mTargetLanguage = language;}

  public void setRecording(boolean isRecording)
  {
    this.isRecording = isRecording;
  }

  public boolean isRecording()
  {
    return isRecording;
  }

  public void setRecGrammar(String gram)
  {
    mGrammar = gram;
  }

  public void setMicTimeOut(int timeout)
  {
    mMicTimeOut = timeout;
  }

  /**
   * Only acts while recording. isCancelled is set before the recording flag is cleared, so when
   * the loop exits run already knows whether to drop the audio (sendAudio false, reported as
   * QASAR_RECORDING_CANCELLED) or send it.
   */
  public void RecStop(boolean sendAudio)
  {
    if (isRecording())
    {
      isCancelled = !sendAudio;
      setRecording(false);
      mBv32Encoder.stop();
    }
  }

  private void closeSocket()
  {
    if (mSocket != null)
    {
      try
      {
        mSocket.close();
      } catch (IOException e)
      {
        e.printStackTrace();
      }
      mSocket = null;
    }
  }

  /**
   * Closes the shared socket and releases the encoder. Call it when the Recorder is discarded,
   * because run leaves the socket open between recognitions unless per-attempt sockets are
   * enabled.
   */
  public void release()
  {
    closeSocket();

    if (mBv32Encoder != null)
    {
      try
      {
        mBv32Encoder.release();
      } catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Stops the AudioRecord only if it is recording, then releases it. Runtime errors from either
   * call are caught, so a non-null field still ends up null; run calls this from its finally
   * block.
   */
  public void TerminateRecording()
  {
    Log.v("Allatra", "Terminate recorder");
    if (recordInstance != null)
    {
      try
      {
        if (recordInstance.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
        {
          recordInstance.stop();
        }
      } catch (RuntimeException e)
      {
        e.printStackTrace();
      }

      if (recordInstance != null)
      {
        try
        {
          Log.v("Allatra", "Release audio recorder");
          recordInstance.release();
        } catch (RuntimeException e)
        {
          e.printStackTrace();
        }
      }
      recordInstance = null;
    }
  }

  /**
   * Computes the level of a byte buffer on a new thread and posts it as VOLUME_NOTIFY_MSG;
   * synchronized on this, the same monitor the pause wait uses.
   */
  private synchronized void volumeNotify(final byte[] buffer, final int len)
  {
    Thread thread = new Thread(new Runnable()
    {
      public void run()
      {
        calculateVolume(buffer, len);
        Message msg = mHandler.obtainMessage(VOLUME_NOTIFY_MSG, null);
        msg.arg1 = volume;
        mHandler.sendMessage(msg);
      }
    });
    thread.start();
  }

  private synchronized void volumeNotifyBv32(short[] block, final int len)
  {
    // the loop refills its buffer while the volume is computed, so the thread reads a copy
    final short[] buffer = block.clone();

    // Each block gets its own thread; the result is stored in the shared volatile field and sent
    // in arg1.
    Thread thread = new Thread(new Runnable()
    {
      public void run()
      {
        volume = mBv32Encoder.calculateVolumeIntValue(buffer, len);
        Message msg = mHandler.obtainMessage(VOLUME_NOTIFY_MSG, null);
        msg.arg1 = volume;
        mHandler.sendMessage(msg);
      }
    });
    thread.start();
  }

  /**
   * Reads buffer as little-endian 16-bit samples and sums each squared sample divided by the
   * sample count, then scales and rounds. Example: len 4 with samples 100 and -100 gives
   * meanSquare 10000, then 0.25*10000/10 = 250 and 0.166*250/6 ≈ 6.92, rounded up to 7. Results
   * are clamped to 0..10000.
   */
  private int calculateVolume(byte[] buffer, int len)
  {
    double volumetemp;
    int sample = 0;
    int meanSquare = 0;
    // A zero length becomes 1 so the divisor len/2.0 is not zero.
    if (len == 0) len = 1;
    byte[] sampleBytes = new byte[2];
    for (int j = 0; j < len; j += 2)
    {
      sampleBytes[0] = buffer[j];
      sampleBytes[1] = buffer[j + 1];
      try
      {
        sample = ByteArrayToShort(sampleBytes);
      } catch (Exception e)
      {
        e.printStackTrace();
      }
      // Each term is divided by the sample count before it is added, so the total approaches the
      // mean square. The cast drops the fraction after every addition.
      meanSquare = (int) (meanSquare + sample * sample / (len / 2.0));
    }

    volumetemp = 0.25 * meanSquare / 10;
    // Normalize the volume
    volumetemp = 0.166 * volumetemp / 6;
    volume = (int) volumetemp;
    // Rounds by hand: a fractional part above 0.5 raises the truncated value by one.
    if (volumetemp - volume > 0.5)
    {
      volume = volume + 1;
    }

    if (volume > 10000) volume = 10000;
    if (volume < 0) volume = 0;

    return volume;
  }

  /**
   * Combines two bytes little-endian, with b[0] as the low byte and b[1] as the high byte, so
   * {0x34, 0x12} gives 0x1234 = 4660. The compound addition narrows to short, so a high byte of
   * 0x80 or more yields a negative value. Needs an array of at least two bytes.
   */
  public static short ByteArrayToShort(byte[] b) throws Exception
  {
    short value = 0;
    for (int i = 0; i < 2; i++)
    {
      int shift = (2 - 1 - i) * 8;
      value += (b[2 - 1 - i] & 0x000000FF) << shift;
    }
    return value;
  }

  /**
   * Scales samples in place by mMicVolume percent, returning at once for 100. The product is
   * computed as long, and the cast back to short keeps only the low 16 bits; at volume 50, for
   * example, 1001 becomes 500 because integer division truncates.
   */
  private void changeVolume(short[] buffer, int len)
  {
    if (mMicVolume == 100) return;
    for (int i = 0; i < len; i++)
    {
      long value = (long) buffer[i] * mMicVolume / 100L;
      buffer[i] = (short) value;
    }
  }

  /**
   * Close that tolerates null. Closing a ByteArrayOutputStream does not affect its contents, so
   * the buffer stays readable afterwards.
   */
  private void closeOutputStream(ByteArrayOutputStream stream)
  {
    if (stream != null)
    {
      try
      {
        stream.close();
      } catch (IOException e1)
      {
        e1.printStackTrace();
      }
    }
  }

  /**
   * Skips the 4 header bytes that run writes first, reads the rest as little-endian shorts and
   * computes their standard deviation; below 500 counts as silence. Example: samples alternating
   * +600 and -600 have mean 0 and deviation 600, so they are not silence.
   */
  private boolean detectSilence(ByteArrayOutputStream stream)
  {
    ShortBuffer buff = ByteBuffer.wrap(stream.toByteArray(), 4, stream.size() - 4)
        .order(ByteOrder.LITTLE_ENDIAN)
        .asShortBuffer();

    // With no samples the mean and deviation are NaN and the comparison below is false, so an
    // empty recording is not reported as silence.
    short[] samples = new short[buff.capacity()];
    buff.get(samples);
    float sum = 0f;
    int i = 0;
    for (i = 0; i < samples.length; i++)
    {
      sum += samples[i];
    }

    double mean = sum / samples.length;
    sum = 0f;
    for (i = 0; i < samples.length; i++)
    {
      sum = (float) (sum + Math.pow(((double) samples[i]) - mean, 2));
    }

    double sd = Math.sqrt(sum / samples.length);
    Log.d("Recorder Recorder", "SD = " + sd);

    return (sd < 500.0);
  }

  @Override
  public void run()
  {
    // Posts nothing when there is no URL. Callers set the grammar and call setRecording(true)
    // before starting the thread, since the loop only runs while the flag is set and mGrammar is
    // dereferenced throughout.
    if (mRecordUrl == null) return;

    boolean bUseFileInsteadOfMic = mFileURL != null;

    // Used two ways: as a cap of 160000 zero-padding shorts (20 s at 8 kHz) for file input, and as
    // a 160000-byte cap on collected PCM (about 10 s) when PCM is not saved to file.
    final int sizeOfZeroDataBytes = 160000;

    BufferedInputStream fileInputStream = null;
    String testInputFilePath = null;
    if (bUseFileInsteadOfMic)
    {
      boolean preferToSaveInExternalStorage = true;
      testInputFilePath = com.allatra.helper.Utils.getFileFromURL(mContext, mFileURL, true, null, preferToSaveInExternalStorage);
      // Clearing the location makes file input apply to this run only.
      setFileURL(null);
    }

    ByteArrayOutputStream audioData = new ByteArrayOutputStream();
    ByteArrayOutputStream pcmData = new ByteArrayOutputStream();

    isCancelled = false;

    // Raises the recording thread to the audio priority level.
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
    boolean bRecordingError = false;
    boolean bManualStop = true;

    final int in_buf_size = 8192; //minimal AudioRecord buffer size
    // Bytes per read: 2048 from the microphone, which is 1024 samples or 128 ms at 8 kHz, and
    // mBufferSize*2 from a file, where the default 1024 gives the same 1024 samples.
    final int enc_buf_size = bUseFileInsteadOfMic ? mBufferSize * 2 : 2048; //size of one read in bytes

    final int maxnumberSamples = enc_buf_size / bytesPerSample;

    if (mUseBV32)
    {
      Log.i("Recorder", "useBV32true");
      try
      {
        // Test hook: this grammar throws into the catch below and is reported as RECORDING_ERROR.
        if (mGrammar.equals("TEST_RECORDING_ERROR")) throw new IllegalArgumentException();

        if (!bUseFileInsteadOfMic)
        {
          int rec_buf_size = AudioRecord.getMinBufferSize(frequency,
              channelConfiguration, audioEncoding);

          // The recorder buffer is at least 8192 bytes (4096 samples, 512 ms) even when the
          // platform minimum is smaller.
          if (rec_buf_size <= in_buf_size)
          {
            rec_buf_size = in_buf_size;
          }

          recordInstance = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency,
              channelConfiguration, audioEncoding, rec_buf_size);
        }
        else {
          int wavHederSizeInBytes = 44;
          fileInputStream = new BufferedInputStream(new FileInputStream(testInputFilePath));
          // Skips a fixed 44-byte WAV header; the rest is read as raw little-endian 16-bit mono
          // samples at the rate above, without checking the header's format.
          fileInputStream.skip(wavHederSizeInBytes);
        }

        // The encoder is configured and started before any block is encoded; its start and end
        // times are read after the loop.
        mBv32Encoder.setMicTimeout(mMicTimeOut);
        mBv32Encoder.start();
        // Compared against counts of shorts, not bytes.
        int maxSizeOfZeroDataInShorts = sizeOfZeroDataBytes;
        int zeroDataSizeInShorts = 0;

        int bufferRead;
        int bv32readlen;
        short[] datBuffer = new short[maxnumberSamples];
        byte[] bv32Buffer = new byte[mBv32Encoder.getBufferSize()];
        int msEnd = 0;
        int msStart = 0;
        byte[] datBufferInBytes = null;

        if (!bUseFileInsteadOfMic)
        {
          recordInstance.startRecording();
        }
        else {
          datBufferInBytes = new byte[enc_buf_size];
        }

        // 4-byte header before the PCM samples
        pcmData.write(1);
        pcmData.write(0);
        pcmData.write(0);
        pcmData.write(0);

        while (isRecording)
        {
          //suspend support
          synchronized (this)
          {
            while (pleaseWait)
            {
              try
              {
                wait();
              } catch (Exception e)
              {
              }
            }
          }

          bufferRead = -1;
          if (!bUseFileInsteadOfMic) {
            bufferRead = recordInstance.read(datBuffer, 0, maxnumberSamples);
            // A negative count is an AudioRecord error code; the loop ends and whatever was
            // captured so far is still processed.
            if (bufferRead < 0) break;
            changeVolume(datBuffer, bufferRead);
          }
          else
          {
            // bufferRead stays -1 when nothing is available or the read returns no bytes, which
            // selects the end-of-file handling below.
            if (fileInputStream.available() > 0)
            {
              int numberOfBytesRead = fileInputStream.read(datBufferInBytes, 0, enc_buf_size);
              if (numberOfBytesRead > 0) {
                Log.d("Allatra BV32", "[TEST WARNING] numberOfBytesRead: " + numberOfBytesRead);
                bufferRead = numberOfBytesRead / bytesPerSample;
              }
              // The short view covers enc_buf_size bytes, which is exactly maxnumberSamples
              // shorts, so it fills datBuffer without underflow. After a short read, bytes past
              // numberOfBytesRead are left over from the previous block; bufferRead excludes them.
              ByteBuffer.wrap(datBufferInBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(datBuffer);
            }

            if (bufferRead <= 0)
            {
              //Make sure we send all bytes from the input wave file
              if (mManualStop) break;
              //Special case for big endSilence. We stop when we reach maximumum size of the data
              if (zeroDataSizeInShorts >= maxSizeOfZeroDataInShorts) {
                Log.d("Allatra BV32", "[TEST WARNING] End of file reached. Max size of additional zero data reached: " + zeroDataSizeInShorts + " shorts");
                break;
              }
              // Zero blocks go through the encoder like real audio. With 1024-sample blocks the
              // cap is reached after 157 blocks (157*1024 = 160768 shorts), and the next empty
              // read ends the loop.
              Arrays.fill(datBuffer, (short) 0);
              bufferRead = datBuffer.length;
              zeroDataSizeInShorts += datBuffer.length;
              Log.d("Allatra BV32", "[TEST WARNING] End of file reached. Adding zero data: " + zeroDataSizeInShorts + " shorts");
            }
          }
          // The level is posted for every block, padding included, before encoding.
          volumeNotifyBv32(datBuffer, bufferRead);
          bv32readlen = mBv32Encoder.encode(datBuffer, bufferRead, bv32Buffer,
              mBv32Encoder.getBufferSize());
          // encode returns the number of encoded bytes placed in bv32Buffer, and only that many
          // are appended.
          audioData.write(bv32Buffer, 0, bv32readlen);

          int detectFlag = mBv32Encoder.getDetectFlag();
          // A flag above 1 from the encoder ends the capture.
          if (detectFlag > 1)
          {
            //Make sure we have something recorded
            if (audioData.size() > 0)
            {
              Log.d("Allatra BV32", "Detected end: " + detectFlag);
              msEnd = mBv32Encoder.getEndTime();
              bManualStop = false;
              // Clearing the flag ends the loop after this iteration, so this block is still added
              // to the PCM data; bManualStop false records that detection, not the caller, stopped
              // recording.
              setRecording(false);
              if (bUseFileInsteadOfMic) {
                if (fileInputStream.available() > 0) {
                  Log.d("Allatra BV32", "[TEST WARNING] Unexpected early end detected: " + detectFlag);
                }
              }
            }
            else
            {
              //Make sure we use reset counters for the time calculation
              mBv32Encoder.stop();
              mBv32Encoder.start();
            }
          }

          // Keep the whole PCM stream when it is saved to file, otherwise cap its size
          if (mSavePCMToFile || pcmData.size() < sizeOfZeroDataBytes)
          {
            // Samples are stored little-endian, low byte first, the order detectSilence and the
            // WAV writer read. The size check runs once per block, so capped data can exceed
            // 160000 bytes by up to one block.
            for (int i = 0; i < bufferRead; i++)
            {
              pcmData.write(datBuffer[i] & 0xFF);
              pcmData.write((datBuffer[i] >> 8) & 0xFF);
            }
          }
        }
        if (bUseFileInsteadOfMic) fileInputStream.close();

        Arrays.fill(datBuffer, (short)0);
        // After capture, eight all-zero blocks of maxnumberSamples samples each (1024 ms in total
        // for 1024-sample blocks) are encoded and appended to the BV32 stream.
        for (int i=0; i < 8; i++) {
          bv32readlen = mBv32Encoder.encode(datBuffer, maxnumberSamples, bv32Buffer,mBv32Encoder.getBufferSize());
          audioData.write(bv32Buffer, 0, bv32readlen);
        }

        if (audioData.size() > 0)
        {
          msStart = mBv32Encoder.getStartTime();
          Log.d("Allatra BV32", " startTime:" + msStart + " endTime:" + msEnd + " duration:" + (msEnd - msStart));
        }
        mBv32Encoder.stop();
        // Whole milliseconds of collected PCM, counting its 4 header bytes: 16004 bytes gives
        // 1000*16004/16000 = 1000 ms. When the encoder gave no end time, this length is used as
        // the end.
        int msDuration = 1000 * pcmData.size()/(bytesPerSample * frequency);
        if (msEnd == 0) msEnd = msDuration;

        Log.d("Allatra Recorder", "pcm audio duration: " + msDuration);
        // If duration is small or we have not found BV32 -- use PCM data
        if (msDuration <= BV32_MINIMAL_DURATION || (audioData.size() == 0))
        {
          closeOutputStream(audioData);
          if (!detectSilence(pcmData))
          {
            msStart = 0;
            msEnd = msDuration;
            Log.d("Allatra Recorder", "Sending pcm data instead of bv32: " + " startTime:" + msStart + " startTime:" + msEnd + " duration:" + (msEnd - msStart));
            audioData = new ByteArrayOutputStream();
            audioData.write(pcmData.toByteArray());
          }
        }

        if (audioData.size() > 0)
        {
          // The end is clamped to the start so the duration implied by arg1 and arg2 is never
          // negative.
          if (msEnd <= msStart) msEnd = msStart;
          Log.d("Allatra Recorder", "Send notification: startTime:" + msStart
              + " startTime:" + msEnd + " duration:" + (msEnd - msStart));
          Message msg = mHandler.obtainMessage(INFO_NOTIFY_MSG, null);
          msg.arg1 = msStart;
          msg.arg2 = msEnd;
          mHandler.sendMessage(msg);
        }
      } catch (IllegalArgumentException e)
      {
        e.printStackTrace();
        e.toString();
        bRecordingError = true;
      } catch (IllegalStateException e)
      {
        e.printStackTrace();
        e.toString();
        bRecordingError = true;
      } catch (Exception e)
      {
        e.printStackTrace();
        bRecordingError = true;
        e.toString();
      } finally
      {
        TerminateRecording();
      }
    }

    // Test hook: the emptied buffer leads to the NO_SPEECH error below.
    if (mGrammar.equals("TEST_NO_SPEECH"))
    {
      audioData.reset();
    }

    final String currentDateTimeString = DateFormat.format("yyyy.MM.dd-kk_mm_ss",
        new Date()).toString();
    final String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    // File stem made of the timestamp plus the grammar, with every character other than ASCII
    // letters, digits, dot and hyphen replaced by an underscore, so a grammar of "a b/c" gives
    // "a_b_c".
    final String currentDateTimeWithGrammarString = currentDateTimeString + "_"
        + mGrammar.replaceAll("[^a-zA-Z0-9.-]", "_");

    // Save recorded data into files on the sdcard
    try
    {
      // Debug copies go to the external storage root; any failure is ignored and does not affect
      // recognition.
      if (mSaveBV32ToFile || mSavePCMToFile)
      {
        if (mSaveBV32ToFile)
        {
          String fileName = String.format(sdcardPath + "/mic%s.bv", currentDateTimeWithGrammarString);
          FileOutputStream fileOutputStream = new FileOutputStream(fileName);
          fileOutputStream.write(audioData.toByteArray(), 0, audioData.size());
          fileOutputStream.flush();
          fileOutputStream.close();
          Log.d("Allatra BV32", "fileName=" + fileName + " bytes=" + audioData.size());
        }

        if (mSavePCMToFile)
        {
          String fileName = String.format(sdcardPath + "/mic%s.wav", currentDateTimeWithGrammarString);
          FileOutputStream fileOutputStream = new FileOutputStream(fileName);
          DataOutputStream out = new DataOutputStream(fileOutputStream);
          Log.d("Allatra Recorder", "Save WAV to file: " + fileName);
          out.writeBytes("RIFF");                                 // 0:
          out.writeInt(Integer.reverseBytes(36 + pcmData.size()));// 4: File size minus 8
          out.writeBytes("WAVE");                                 // 8:
          out.writeBytes("fmt ");                                 //12:
          out.writeInt(Integer.reverseBytes(16));                 //16: Length of format data = 16
          out.writeShort(Short.reverseBytes((short) 1));          //20: Type of format (1 = PCM)
          out.writeShort(Short.reverseBytes((short) 1));          //22: Number of channels
          out.writeInt(Integer.reverseBytes(frequency));          //24: Sample rate
          // For mono 16-bit at 8000 Hz the byte rate is 8000*2*1 = 16000 and the block align is 2.
          out.writeInt(Integer.reverseBytes(frequency*bytesPerSample*1));  //28: Byte Rate
          out.writeShort(Short.reverseBytes((short) (bytesPerSample)));  //32: Block Align
          out.writeShort(Short.reverseBytes((short) (bytesPerSample * 8)));  //34: Bits per Sample
          out.writeBytes("data");                                 //36:
          out.writeInt(Integer.reverseBytes(pcmData.size()));              //40: Size of the data section.
          // The data section is all of pcmData, including its 4 leading header bytes.
          out.write(pcmData.toByteArray(), 0, pcmData.size());
          out.close();

          fileOutputStream.flush();
          fileOutputStream.close();
          Log.d("Allatra BV32", "fileName=" + fileName + " bytes=" + pcmData.size());
        }
      }
    } catch (FileNotFoundException e)
    {
    } catch (IOException e)
    {
    } catch (Exception e)
    {
    }

    // A recording error takes precedence over cancellation, and cancellation over an empty result,
    // which is reported as NO_SPEECH. The socket stays open for the next run.
    if (bRecordingError || isCancelled || audioData.size() == 0)
    {
      closeOutputStream(audioData);
      closeOutputStream(pcmData);
      setRecording(false);

      String errorStr = "RECORDING_ERROR";

      if (!bRecordingError)
      {
        errorStr = isCancelled ? "QASAR_RECORDING_CANCELLED" : "NO_SPEECH";
      }

      SendMessage(RECORDER_ERROR_MSG, errorStr);
      return;
    }

    ByteArrayOutputStream qasarData = new ByteArrayOutputStream();
    SendMessage(QASAR_RECOGNIZING_MSG, null);
    DataOutputStream out;
    boolean bDataStreamWriteError = false;
    try
    {
      out = new DataOutputStream(qasarData);
      // Request layout: the tag AUDIO, the id, the language and the grammar, each followed by
      // ";==;", then the audio length as a 4-byte big-endian int and the audio bytes. writeBytes
      // keeps only the low 8 bits of each char, so these fields go out as single-byte text.
      out.writeBytes("AUDIO;==;");
      out.writeBytes(mQasarId + ";==;");
      out.writeBytes(mTargetLanguage + ";==;");
      Log.v("Allatra", "Language: " + mTargetLanguage);
      out.writeBytes(mGrammar + ";==;");
      Log.v("Allatra", "Grammar: " + mGrammar);
      out.writeInt(audioData.size());
      out.write(audioData.toByteArray());
      out.flush();
    } catch (IOException e2)
    {
      bDataStreamWriteError = true;
    }

    String response = "";
    int nAttempts = 0;
    boolean bSendingSucceeded = false;
    if (!bDataStreamWriteError)
    {
      // Timing starts before the first attempt, so a retried request's elapsed time includes the
      // failed attempt.
      long startTime = System.currentTimeMillis();
      // At most two attempts; a failed attempt closes the socket so the next one reconnects.
      do
      {
        try
        {
          // Establish connection and send data
          Log.v("Allatra", "Sending data for recognition, attempt: " + (nAttempts + 1));

          // Test hooks: both grammars make every attempt fail.
          if (mGrammar.equals("TEST_CONNECTION_ERROR")
              || mGrammar.equals("TEST_NO_CONNECTION_ERROR"))
          { throw new IOException(); }

          if (mSocket == null)
          {
            Log.d("Allatra",
                "Socket is not connected when trying to send Qasar data. Trying to reconnect socket...");
            boolean bConnectError = ConnectSocket();
            if (bConnectError) Log.d("Allatra", "Socket reconnecting failed");
          }
          if (mSocket != null && !mSocket.isOutputShutdown())
          {
            Log.v("Allatra", "Start sending.. " + qasarData.size() + " bytes");
            mSocket.getOutputStream().write(qasarData.toByteArray());
            Log.v("Allatra", "Sent... receiving...");

            if (mSocket != null && !mSocket.isInputShutdown())
            {
              // Read response:
              DataInputStream inFromServer = new DataInputStream(mSocket.getInputStream());
              // The reply is one line. The socket timeout limits the wait to 10 s, and a timeout
              // or a null or empty line counts as a failure.
              response = inFromServer.readLine();
              Log.v("Allatra", "Received: " + response);
              if (response != null && response.length() != 0)
              {
                bSendingSucceeded = true;
                long elapsedTime = System.currentTimeMillis() - startTime;
                // Integer running mean: with a mean of 800 ms over 3 requests and a new time of
                // 1200 ms, (800*3 + 1200)/4 = 900. These statics are shared by all instances
                // without locking.
                averageASRTime = (averageASRTime * countASRAttempts + elapsedTime) / (countASRAttempts + 1L);
                countASRAttempts++;
                Log.d(TAG, "ASR operation #" + countASRAttempts + ", time: " + elapsedTime + " ms , averageTime: " + averageASRTime + " ms");
              }
            }
            else
            {
              Log.d("Allatra",
                  "Socket is not opened or isOutputShutdown()==true, cannot send data");
            }
          }
          else
          {
            Log.d("Allatra",
                "Socket is not opened or isOutputShutdown()==true, cannot send data");
          }
        } catch (IOException e1)
        {
          e1.printStackTrace();
        } catch (Exception e)
        {
          e.printStackTrace();
        }
        if (!bSendingSucceeded) closeSocket();
        if (bSendingSucceeded) break;
      }
      while (++nAttempts < 2);
    }

    // Reports CONNECTION_ERROR when the device is online and NO_CONNECTION_ERROR otherwise; the
    // two test grammars force each outcome.
    if (bDataStreamWriteError || !bSendingSucceeded)
    {
      closeOutputStream(audioData);
      closeOutputStream(pcmData);
      closeOutputStream(qasarData);
      setRecording(false);
      boolean bIsConnected = com.allatra.helper.Utils.isConnected(mContext);

      if (mGrammar.equals("TEST_CONNECTION_ERROR"))
      {
        bIsConnected = true;
      }
      else if (mGrammar.equals("TEST_NO_CONNECTION_ERROR"))
      {
        bIsConnected = false;
      }

      String errorStr = bIsConnected ? "CONNECTION_ERROR" : "NO_CONNECTION_ERROR";

      SendMessage(RECORDER_ERROR_MSG, errorStr);
      return;
    }

    // With per-attempt sockets the connection is closed after a successful request; otherwise it
    // stays open for the next run.
    if (OPEN_SOCKET_EVERY_RECOGNITION_ATTEMPT) closeSocket();

    try
    {
      // Debug manifest: the response must parse as a JSON array, and any failure here is ignored.
      if (mSaveJSONManifestToFile)
      {
        //Write response to SDCARD
        String fileName = String.format(sdcardPath + "/mic%s.json", currentDateTimeWithGrammarString);
        FileOutputStream fileOutputStream = new FileOutputStream(fileName);
        JSONArray responseJsonArrays = new JSONArray(response);
        JSONObject manifestJSON = new JSONObject();
        manifestJSON.put("ASRGrammar", mGrammar);
        manifestJSON.put("language", mTargetLanguage);
        manifestJSON.put("response", responseJsonArrays);
        manifestJSON.put("manualStop", bManualStop);
        manifestJSON.put("micTimeout", mMicTimeOut);
        manifestJSON.put("bufferSize", maxnumberSamples);
        manifestJSON.put("audioDataSize", audioData.size());
        manifestJSON.put("pcmDataSize", pcmData.size());

        fileOutputStream.write(manifestJSON.toString(4).getBytes());
        fileOutputStream.flush();
        fileOutputStream.close();
      }
    } catch (FileNotFoundException e1)
    {
    } catch (IOException e1)
    {
    } catch (Exception e)
    {
    }

    boolean bSaveError = false, bParsingError = false;
    boolean bIsSDCard = false;
    OutputStream output = null;
    DataOutputStream dataOutputStream = null;
    try
    {
      // Test hooks that simulate a storage failure on primary or external storage.
      if (mGrammar.equals("TEST_PRIMARY_DATA_STORAGE_ERROR")) {bIsSDCard = false; throw new IOException();}
      if (mGrammar.equals("TEST_SD_DATA_STORAGE_ERROR")) {bIsSDCard = true; throw new IOException();}

      String userAudioUrl = getAudioUrlFromResponse(response);
      Log.d("Allatra BV32", "userAudioUrl=" + userAudioUrl);
      // An empty URL means the response did not have the expected shape and becomes
      // RESPONSE_PARSING_ERROR. The "#failed#" marker skips caching but still delivers the
      // response as a result.
      if (userAudioUrl.length() == 0) {
        bParsingError = true;
      } else if (!userAudioUrl.equals("#failed#")) {
        // Save user's record data into the cache file
        String fileName = Helper.getHash(userAudioUrl);
        Log.d("Allatra BV32", "fileName=" + fileName);
        final com.allatra.helper.Utils.CacheDirectory cacheDirectory = com.allatra.helper.Utils.getAvailableCacheDir(mContext);
        bIsSDCard = cacheDirectory.isExternal;
        File cacheFile = new File(cacheDirectory.file, fileName);
        output = new FileOutputStream(cacheFile);

        dataOutputStream = new DataOutputStream(output);
        dataOutputStream.write(audioData.toByteArray());
        dataOutputStream.flush();
        output.flush();
      }
    } catch (IOException e1)
    {
      bSaveError = true;
      e1.printStackTrace();
    } catch (Exception e)
    {
      bSaveError = true;
      e.printStackTrace();
    } finally
    {
      if (dataOutputStream != null)
      {
        try
        {
          dataOutputStream.close();
        } catch (Exception e)
        {
        }
      }
      if (output != null)
      {
        try
        {
          output.close();
        } catch (Exception e)
        {
        }
      }
    }

    if (mGrammar.equals("TEST_RESPONSE_PARSING_ERROR")) bParsingError = true;

    // Storage failures take precedence over parsing failures, and the storage tag depends on
    // whether the chosen cache directory was external.
    if (bSaveError || bParsingError)
    {
      closeOutputStream(audioData);
      closeOutputStream(pcmData);
      closeOutputStream(qasarData);
      setRecording(false);
      SendMessage(RECORDER_ERROR_MSG,
          bSaveError ? bIsSDCard ? "SD_DATA_STORAGE_ERROR" : "PRIMARY_DATA_STORAGE_ERROR"
              : "RESPONSE_PARSING_ERROR");
      return;
    }

    // Success posts the raw reply line; the socket is kept unless per-attempt sockets are enabled.
    SendMessage(QASAR_RESULT_MSG, response);

    closeOutputStream(audioData);
    closeOutputStream(pcmData);
    closeOutputStream(qasarData);
    setRecording(false);
    Log.v("Allatra", "Exit from the recording thread");
  }

  /**
   * Expects an array of arrays. If the first inner array starts with "#failed#", that marker is
   * returned. Otherwise element 6 of the first inner array is an index: with value 2, the URL is
   * element 0 of the outer array's element 3. A missing element or a JSON error returns an empty
   * string.
   */
  private String getAudioUrlFromResponse(String response)
  {
    String userAudioUrl = "";
    JSONArray jsonArrays;
    try
    {
      jsonArrays = new JSONArray(response);
      if (jsonArrays.length() > 0)
      {
        JSONArray jsonArray = jsonArrays.getJSONArray(0);
        if (jsonArray.length() > 0)
        {
          String firstValue = jsonArray.optString(0, "");
          if (firstValue.equals("#failed#")) return firstValue;
        }

        if (jsonArray.length() > 6)
        {
          int wordNum = jsonArray.getInt(6);
          if (jsonArrays.length() > wordNum + 1)
          {
            jsonArray = jsonArrays.getJSONArray(wordNum + 1);
            if (jsonArray.length() > 0) userAudioUrl = jsonArray.getString(0);
          }
        }
      }
    } catch (JSONException e)
    {
      e.printStackTrace();
    }
    return userAudioUrl;
  }
}//class end
