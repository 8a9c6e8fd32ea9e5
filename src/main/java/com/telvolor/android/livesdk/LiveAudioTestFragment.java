/*
 * Microphone test page. While active, it records 16-bit mono audio at 8000 Hz and every 50 ms
 * computes the root-mean-square level of one read. It shows that level and marks the test passed
 * once the level exceeds 50. onBecomeActive and onBecomeInactive start and stop both the recorder
 * and the polling loop. They are the PageListener callbacks, and the fragment also calls them from
 * onResume and onPause.
 */
package com.telvolor.android.livesdk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class LiveAudioTestFragment extends Fragment implements LiveTestActivity.PageListener {
    private static final int SAMPLE_RATE = 8000;
    private static final int AMPLITUDE_THRESHOLD = 50;
    /**
     * The buffer is sized to the platform minimum for this format. The same number is used as the
     * length of the short array on each read.
     */
    private final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    private final AudioRecord recorder = new AudioRecord (MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
    private static final int UPDATE_INTERVAL = 50; // In ms

    private TextView audioAmplitudeTv;
    private TextView testPassedTv;

    @Override
    public void onBecomeActive() {
        recorder.startRecording();
        handler.postDelayed(updateAudio, UPDATE_INTERVAL);
    }

    @Override
    public void onBecomeInactive() {
        handler.removeCallbacks(updateAudio);
        recorder.stop();
    }

    private Runnable updateAudio = new Runnable() {
        @Override
        public void run() {
            // Stopping the recorder ends the loop, because a run that finds it stopped does not
            // post itself again.
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                short[] audioSamples = new short[bufferSize];
                double sum = 0;
                int audioSampleLength = recorder.read(audioSamples, 0, audioSamples.length);
                for (int i = 0; i < audioSampleLength; i++) {
                    // Sum of squares. Each product is computed as an int, which fits because a
                    // 16-bit sample squared is at most 2^30.
                    sum += audioSamples[i] * audioSamples[i];
                }
                if (audioSampleLength > 0) {
                    // RMS level. For example, samples 30, -40 and 50 give sqrt(5000/3), about
                    // 40.8, which rounds to 41, below the threshold of 50.
                    long amplitude = Math.round(Math.sqrt(sum / audioSampleLength));
                    // Once set, testPassed stays true for the fragment's lifetime, so the passed
                    // label stays visible after the level drops.
                    if (amplitude > AMPLITUDE_THRESHOLD && !testPassed) {
                        testPassed = true;
                    }
                    audioAmplitudeTv.setText(String.format(getResources().getString(R.string.amplitude), amplitude));
                    if (testPassed)
                        testPassedTv.setVisibility(View.VISIBLE);
                }
                handler.postDelayed(updateAudio, UPDATE_INTERVAL);
            }
        }
    };

    private Handler handler = new Handler();
    private boolean testPassed = false;

    public static LiveAudioTestFragment newInstance() {
        return new LiveAudioTestFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_live_audio_test, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        audioAmplitudeTv = ((TextView) getView().findViewById(R.id.audioAmplitudeTv));
        testPassedTv = ((TextView) getView().findViewById(R.id.testPassedTv));
    }

    @Override
    public void onResume() {
        super.onResume();
        onBecomeActive();
    }

    @Override
    public void onPause() {
        onBecomeInactive();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        recorder.release();
        super.onDestroy();
    }

}
