/*
 * Shows a camera preview for a video test, starting the camera one second after the fragment
 * resumes and stopping it when it pauses. The delayed start waits on a handler, so a pause within
 * that second removes the pending start before stopping the camera. This keeps each start and stop
 * paired. The views are found in onActivityCreated, which must run before onResume reaches
 * onBecomeActive.
 */
package com.telvolor.android.livesdk;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.cameraview.CameraView;

public class LiveVideoTestFragment extends Fragment implements LiveTestActivity.PageListener {
    
    public void onBecomeInactive() {
        // Pending starts are dropped first; without this a start queued less than a second ago
        // could turn the camera on after it was stopped.
        handler.removeCallbacksAndMessages(null);
        cameraV.stop();
    }
    
    public void onBecomeActive() {
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                cameraV.start();
            }
        }, 1000);
    }
    
    private CameraView cameraV;
    private TextView promptTv;
    /**
     * Tied to the looper of the thread that builds the fragment; its queue holds only the delayed
     * camera start.
     */
    private final Handler handler = new Handler();
    
    public static LiveVideoTestFragment newInstance() {
        return new LiveVideoTestFragment();
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_live_video_test, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        cameraV = (CameraView) getView().findViewById(R.id.cameraV);
        promptTv = (TextView) getView().findViewById(R.id.promptTv);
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
}
