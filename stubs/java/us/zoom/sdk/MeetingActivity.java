/*
 * Stand-in for the meeting SDK's meeting screen (the meeting SDK and its servers are not rebuilt
 * here): shows the subclass's layout, keeps the learner's audio and video switches, and leaves the
 * meeting through MeetingService. No call media flows.
 */
package us.zoom.sdk;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

public abstract class MeetingActivity extends FragmentActivity {
    private boolean audioMuted = true;
    private boolean videoStarted;

    protected abstract int getLayout();

    protected boolean isAlwaysFullScreen() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isAlwaysFullScreen())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(getLayout());
    }

    /** The meeting joined through MeetingService counts as connected once the screen is built. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        MeetingService service = ZoomSDK.getInstance().meetingService;
        if (service.meetingNo != null) {
            service.meetingActivity = this;
            if (savedInstanceState == null)
                onMeetingConnected();
        }
    }

    protected void onMeetingConnected() {
    }

    protected void onAudioStatusChanged() {
    }

    protected void onMyVideoStatusChanged() {
    }

    public void muteAudio(boolean mute) {
        audioMuted = mute;
        onAudioStatusChanged();
    }

    public void muteVideo(boolean mute) {
        videoStarted = !mute;
        onMyVideoStatusChanged();
    }

    public boolean isAudioMuted() {
        return audioMuted;
    }

    public boolean getIsVideoStarted() {
        return videoStarted;
    }

    /** The leave button: leaves at once. */
    protected void onClickLeave() {
        leaveCall();
    }

    public void leaveCall() {
        finish(true);
    }

    public void finish(boolean isLeavingConference) {
        MeetingService service = ZoomSDK.getInstance().meetingService;
        if (isLeavingConference && service.meetingActivity == this) {
            service.meetingNo = null;
            service.meetingActivity = null;
        }
        finish();
    }
}
