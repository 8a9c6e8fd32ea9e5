/*
 * Stand-in for the meeting SDK's meeting service (the meeting SDK and its servers are not rebuilt
 * here). Joining opens the app's meeting screen, as the real SDK does, and the meeting counts as
 * connected once that screen is up; leaving finishes it.
 */
package us.zoom.sdk;

import android.content.Context;
import android.content.Intent;

public class MeetingService {
    /** The activity the SDK opens for a meeting: the app's subclass of MeetingActivity. */
    static final String MEETING_ACTIVITY = "com.telvolor.android.livesdk.LiveSessionActivity";

    String meetingNo;
    MeetingActivity meetingActivity;

    /** @return 0 when the join is accepted, 1 for a missing meeting number, 2 while in a meeting. */
    public int joinMeeting(Context context, String meetingNo, String displayName, JoinMeetingOptions opts) {
        if (meetingNo == null || meetingNo.isEmpty())
            return 1;
        if (this.meetingNo != null)
            return 2;
        this.meetingNo = meetingNo;
        context.startActivity(new Intent().setClassName(context, MEETING_ACTIVITY)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return 0;
    }

    public void leaveCurrentMeeting(boolean endMeeting) {
        // endMeeting is ignored here, whereas the real SDK ends the meeting for everyone when it
        // is true and the user is host.
        final MeetingActivity activity = meetingActivity;
        meetingNo = null;
        meetingActivity = null;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    activity.finish(true);
                }
            });
        }
    }
}
