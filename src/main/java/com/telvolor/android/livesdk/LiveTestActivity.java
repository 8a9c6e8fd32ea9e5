/*
 * Runs a pre-session test screen, with a video test fragment in the top half, an audio test
 * fragment in the bottom half, and an exit button that acts like Back. An optional close time in
 * the launching intent drives a one-second countdown. The countdown shows the seconds left on the
 * button and finishes the activity at zero. onCreate and onResume both try to create the timer,
 * and onPause cancels and clears it, so it runs only in the foreground and is rebuilt from the
 * same close time on return.
 */
package com.telvolor.android.livesdk;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import java.util.Date;

public class LiveTestActivity extends FragmentActivity {
    
    /**
     * The value must be a serializable Date; without this extra no countdown is shown and the
     * screen stays open until the user leaves.
     */
    static final String INTENT_EXTRA_TIME_TO_CLOSE = "timeToClose";
    
    private CountDownTimer countdownTimer;
    private Button exitB;
    private Date timeToClose;
    
    private LiveVideoTestFragment videoTestFragment = LiveVideoTestFragment.newInstance();
    private LiveAudioTestFragment audioTestFragment = LiveAudioTestFragment.newInstance();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_live_test);
        
        // Fragments are added only on first creation because the fragment manager restores them
        // after recreation, and adding them again would stack duplicates in both halves.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.topHalf, videoTestFragment)
                    .add(R.id.bottomHalf, audioTestFragment)
                    .commit();
        }

        exitB = (Button) this.findViewById(R.id.exitB);
        exitB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveTestActivity.this.onBackPressed();
            }
        });
        
        timeToClose = (Date) getIntent().getSerializableExtra(INTENT_EXTRA_TIME_TO_CLOSE);
        setupCountdown(timeToClose);
    }
    
    /**
     * A timer is made only when a close time exists and none is running, so the onCreate and
     * onResume calls together start just one. Its length is measured from now; a close time 90 s
     * away gives 90000 ms and a label counting down from about 90s.
     */
    void setupCountdown(@Nullable Date closeAt) {
        if (closeAt != null && countdownTimer == null) {

            long initialTimeLeft = closeAt.getTime() - new Date().getTime();
            countdownTimer = new CountDownTimer(
                    initialTimeLeft, 1000) {
                public void onTick(long millisUntilFinished) {
                    // Integer division truncates, so 4500 ms left shows as "4s".
                    exitB.setText(getString(R.string.done_testing) +
                            " (" + (int) (millisUntilFinished / 1000) + "s)");
                }
                public void onFinish() {
                    // Clearing the field before finishing lets any later setupCountdown call build
                    // a fresh timer.
                    countdownTimer = null;
                    finish();
                }
            };
            countdownTimer.start();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        setupCountdown(timeToClose);
    }

    @Override
    protected void onPause() {
        // Nulling the field as well as cancelling lets onResume pass setupCountdown's null check
        // and restart with the time still left until the close time.
        if (countdownTimer != null) countdownTimer.cancel();
        countdownTimer = null;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (countdownTimer != null) countdownTimer.cancel();
        super.onDestroy();
    }

    /**
     * Callbacks a test page implements to start or stop its work when it gains or loses focus.
     */
    interface PageListener {
        void onBecomeActive();
        void onBecomeInactive();
    }
}
