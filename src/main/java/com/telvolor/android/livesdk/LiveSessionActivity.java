/*
 * Shows a live session screen that splits the meeting SDK's MeetingActivity video view with a web
 * fragment holding lesson content, and reflows that split on rotation. onCreate finds the panes,
 * wires two buttons that unmute audio and video, restores or adds the LiveWebFragment, then
 * applies the layout for the current orientation. onConfigurationChanged repeats the layout step
 * for each new orientation. Meeting callbacks from the base class keep the unmute buttons in step
 * with the mute state. Back goes through the base leave flow, and finish tells the fragment the
 * session ended before the activity closes.
 */
package com.telvolor.android.livesdk;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import us.zoom.sdk.MeetingActivity;

/**
 * Hosts an Live session that connects to a running Lesson
 */
public class LiveSessionActivity extends MeetingActivity {

    /**
     * Kept across recreation through the fragment manager, because finish() calls into it.
     */
    private LiveWebFragment webFragment;
    private static final String WEB_FRAGMENT = "webFragment";

    /**
     * Both values are in dp and converted with Utils.dpToPixels: a fixed width for the meeting
     * pane in landscape, and a fixed height in portrait.
     */
    private static final int VIDEO_WIDTH_LANDSCAPE = 400;
    private static final int VIDEO_HEIGHT_PORTRAIT = 250;
    /**
     * Used as a 0 size along the parent's axis for the lesson pane, so LinearLayout weights decide
     * its size.
     */
    private static final int FILL_LINEAR_LAYOUT_PARENT = 0;

    private LinearLayout parentLayout;
    private FrameLayout meetingLayout;
    private FrameLayout exerciseContent;
    private Button unmuteAudioB;
    private Button unmuteVideoB;

    @Override
    protected int getLayout() {
        return R.layout.activity_live_session;
    }

    @Override
    protected boolean isAlwaysFullScreen() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        parentLayout = (LinearLayout) findViewById(R.id.parentLayout);
        meetingLayout = (FrameLayout) findViewById(R.id.meetingContent);
        exerciseContent = (FrameLayout) findViewById(R.id.lessonContent);

        unmuteAudioB = (Button) findViewById(R.id.mutedAudioMessage);
        // This handler does not hide the button; its visibility is only updated in the meeting
        // callbacks further down.
        unmuteAudioB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                muteAudio(false);
            }
        });
        unmuteVideoB = (Button) findViewById(R.id.mutedVideoMessage);
        unmuteVideoB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                muteVideo(false);
            }
        });

        // On recreation the fragment manager has already restored the fragment into lessonContent,
        // so only the reference is fetched here. Adding a new fragment would stack a second one in
        // the same container.
        if (savedInstanceState != null) {
            webFragment = (LiveWebFragment) getSupportFragmentManager().getFragment(savedInstanceState, WEB_FRAGMENT);
        } else {
            webFragment = LiveWebFragment.newInstance();
            // commit() is asynchronous, so the fragment is attached after onCreate returns.
            getSupportFragmentManager().beginTransaction().add(R.id.lessonContent, webFragment).commit();
        }

        // Applies the starting orientation once; later changes arrive through
        // onConfigurationChanged.
        updateLayout(getResources().getConfiguration().orientation);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateLayout(newConfig.orientation);

    }

    /**
     * The update methods change LayoutParams in place, which does not by itself start a new layout
     * pass, so requestLayout is called at the end.
     */
    private void updateLayout(int orientation) {

        updateParentLayout(orientation);
        updateMeetingLayout(orientation);
        updateExerciseLayout(orientation);
        updateVideoDimensions(orientation);

        parentLayout.requestLayout();
    }

    private void updateVideoDimensions(int orientation) {

        View cv = findViewById(R.id.confView);
        // The cast requires confView's parent to be a LinearLayout, otherwise it throws
        // ClassCastException.
        LinearLayout.LayoutParams confViewLP = (LinearLayout.LayoutParams) cv.getLayoutParams();

        switch (orientation) {

            case Configuration.ORIENTATION_LANDSCAPE:

                confViewLP.height = LinearLayout.LayoutParams.MATCH_PARENT;
                confViewLP.width = Utils.dpToPixels(VIDEO_WIDTH_LANDSCAPE, this);
                break;

            case Configuration.ORIENTATION_PORTRAIT:

                confViewLP.height = Utils.dpToPixels(VIDEO_HEIGHT_PORTRAIT, this);
                confViewLP.width = LinearLayout.LayoutParams.MATCH_PARENT;
                break;

            // Square and undefined orientations leave the current sizes untouched, so the previous
            // layout stays in effect. The same holds in the methods below.
            case Configuration.ORIENTATION_SQUARE:

            case Configuration.ORIENTATION_UNDEFINED:
            default:
                break;

        }

    }

    private void updateParentLayout(int orientation) {

        switch (orientation) {

            case Configuration.ORIENTATION_LANDSCAPE:

                // Landscape places the meeting and lesson panes side by side; portrait stacks
                // them.
                parentLayout.setOrientation(LinearLayout.HORIZONTAL);
                break;

            case Configuration.ORIENTATION_PORTRAIT:

                parentLayout.setOrientation(LinearLayout.VERTICAL);
                break;

            case Configuration.ORIENTATION_SQUARE:

            case Configuration.ORIENTATION_UNDEFINED:
            default:
                break;

        }

    }

    private void updateMeetingLayout(int orientation) {

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) meetingLayout.getLayoutParams();

        switch (orientation) {

            case Configuration.ORIENTATION_LANDSCAPE:

                lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
                // Uses the same fixed sizes as the video view, so the meeting pane and the view
                // inside it match.
                lp.width = Utils.dpToPixels(VIDEO_WIDTH_LANDSCAPE, this);
                break;

            case Configuration.ORIENTATION_PORTRAIT:
                lp.height = Utils.dpToPixels(VIDEO_HEIGHT_PORTRAIT, this);
                lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
                break;

            case Configuration.ORIENTATION_SQUARE:

            case Configuration.ORIENTATION_UNDEFINED:
            default:
                break;

        }

    }

    private void updateExerciseLayout(int orientation) {

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) exerciseContent.getLayoutParams();

        switch (orientation) {

            case Configuration.ORIENTATION_LANDSCAPE:

                lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
                // Width 0 in the horizontal row, and height 0 in the vertical column, leave the
                // lesson pane to take the space the fixed-size meeting pane leaves free.
                lp.width = FILL_LINEAR_LAYOUT_PARENT;
                break;

            case Configuration.ORIENTATION_PORTRAIT:

                lp.height = FILL_LINEAR_LAYOUT_PARENT;
                lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
                break;

            case Configuration.ORIENTATION_SQUARE:

            case Configuration.ORIENTATION_UNDEFINED:
            default:
                break;

        }

    }

    @Override
    protected void onMeetingConnected() {
        // Audio is forced on at connect time, then both buttons are refreshed so they reflect the
        // state at that moment.
        super.onMeetingConnected();

        // Make sure audio is unmuted once the meeting is connected.
        if (isAudioMuted()) {
            muteAudio(false);
        }

        updateUnmuteAudioButtonVisibility();
        updateUnmuteVideoButtonVisibility();
    }

    @Override
    protected void onAudioStatusChanged() {
        super.onAudioStatusChanged();
        updateUnmuteAudioButtonVisibility();
    }

    private void updateUnmuteAudioButtonVisibility() {
        // VISIBLE while muted so the user can tap to unmute. GONE, not INVISIBLE, so the button
        // takes no space once audio is on.
        if (isAudioMuted()) {
            unmuteAudioB.setVisibility(View.VISIBLE);
        } else {
            unmuteAudioB.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onMyVideoStatusChanged() {
        super.onMyVideoStatusChanged();
        updateUnmuteVideoButtonVisibility();
    }

    private void updateUnmuteVideoButtonVisibility() {

        // Video counts as muted whenever it has not been started.
        if (getIsVideoStarted() == false) {
            unmuteVideoB.setVisibility(View.VISIBLE);
        } else {
            unmuteVideoB.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // getSupportFragmentManager() should provide the liveWebFragment object that this references.
        super.onSaveInstanceState(outState);
        // The reference is resolved again in onCreate. The fragment must still be attached to this
        // manager, or putFragment throws IllegalStateException.
        getSupportFragmentManager().putFragment(outState, WEB_FRAGMENT, webFragment);

    }

    @Override
    public void onBackPressed() {
        // Back does not use the default handling that finishes the activity; it goes through the
        // base class's onClickLeave instead.
        onClickLeave();
    }

    @Override
    public void finish(boolean isLeavingConference) {
        // The fragment is notified first, while the activity is still alive. webFragment is only
        // set in onCreate, so finish must not run before onCreate.
        webFragment.onSessionLeft();
        super.finish(isLeavingConference);
    }
}
