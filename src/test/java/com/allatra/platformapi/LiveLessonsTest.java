/*
 * Tests that the page's voip calls reach the Live API server started in setUp and come back to the
 * page as callback answers. setUp starts that server on the port of the app's sandbox URL. It also
 * registers LiveService's binder for bindService and then starts the activity. Each test calls a
 * bridge method by reflection through send and then polls the URLs recorded by RecordingWebView
 * until the matching resultForCallback answer appears. Both shadows are needed for answers to
 * arrive: one lets results sent through a parcelled receiver reach the original, and the other
 * keeps every loaded URL rather than only the last.
 */
package com.allatra.platformapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.allatra.AppRun;
import com.allatra.R;
import com.allatra.WIGActivity;
import com.telvolor.android.livesdk.LiveSDK;
import com.telvolor.android.livesdk.LiveSDKException;
import com.telvolor.android.livesdk.LiveSDKResultListener;
import com.telvolor.android.livesdk.LiveService;
import com.telvolor.android.livesdk.LiveSessionActivity;
import com.telvolor.android.livesdk.LiveTestActivity;
import com.telvolor.android.livesdk.SessionRequest;

import liveapi.LiveApiServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** J25 live lessons: the page's voip* calls through VoipAPI, LiveSDK and LiveService to the Live API replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LiveLessonsTest.DeliveringResultReceiver.class, LiveLessonsTest.RecordingWebView.class})
public class LiveLessonsTest {
    /**
     * Robolectric's ResultReceiver shadow calls onReceiveResult on the very object send is called
     * on, so a receiver read back from a Parcel (livesdk's Utils.receiverForSending) drops every
     * result. A phone hands it to the original through its binder: this runs the real send.
     */
    @Implements(ResultReceiver.class)
    public static class DeliveringResultReceiver {
        /**
         * The ResultReceiver instance this shadow is attached to.
         */
        @RealObject ResultReceiver real;

        @Implementation
        protected void send(int resultCode, Bundle resultData) {
            // Calling real.send directly would come back into this shadow method; the @Direct
            // reflector reaches the framework's own send instead.
            reflector(Real.class, real).send(resultCode, resultData);
        }

        @ForType(ResultReceiver.class)
        interface Real {
            @Direct void send(int resultCode, Bundle resultData);
        }
    }

    /** Keeps every URL a WebView loads: startSession answers twice on one callback. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static because answers may be loaded by any WebView instance; setUp clears it so answers
         * left by an earlier test cannot match a reused callback id.
         */
        static final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The URL is recorded before delegating, so ShadowWebView still tracks its last loaded
            // URL, which the meeting test reads.
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    // 1,800,000 ms: the spacing the tests expect between offered start times and the length of a
    // booked session.
    private static final long HALF_HOUR = 30 * 60 * 1000L;
    private Application app;
    private int port;
    private LiveApiServer server;
    private WIGActivity activity;
    private JavaBridge.JavaScriptInterface bridge;
    // A fresh counter for each test instance, so the first send in a test uses callback 1, as the
    // first test asserts.
    private int lastCallback;

    @Before
    public void setUp() throws Exception {
        AppRun.newProcess();
        app = RuntimeEnvironment.getApplication();
        // The test server listens on the same port the app's sandbox URL names, so the app's Live
        // API requests reach it; onServer also uses this port.
        port = Uri.parse(app.getString(R.string.sandbox_base_url)).getPort();
        server = new LiveApiServer(port);
        server.start();
        // What Android does on bindService: create the service and hand its binder to the caller.
        LiveService service = Robolectric.buildService(LiveService.class).create().get();
        // Without this, Robolectric's bindService would hand the app no binder; the service
        // created here answers every bind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LiveService.class), service.onBind(null));
        // Cleared before the activity starts, so answers from an earlier test are gone even when
        // callback ids repeat.
        RecordingWebView.loaded.clear();
        activity = AppRun.start();
        bridge = AppRun.bridge(activity);
    }

    @After
    public void tearDown() {
        server.stop();
        // The microphone source is static state of ShadowAudioRecord and would otherwise carry
        // over into the next test.
        ShadowAudioRecord.clearSource();
    }

    /** Calls javaBridge.voip<name> with a new callback id, without waiting; gives the id. */
    private int send(String name, String args) throws Exception {
        int id = ++lastCallback;
        // The method name is built as "voip" + name; for example, send("Authorize",
        // "\"clientId\":\"partner-7\"") passes {"callback":3,"clientId":"partner-7"} when
        // lastCallback was 2.
        JavaBridge.JavaScriptInterface.class.getMethod("voip" + name, String.class)
                .invoke(bridge, "{\"callback\":" + id + (args.isEmpty() ? "" : "," + args) + "}");
        return id;
    }

    /** The count-th answer on callback id, once it arrived. */
    private JSONObject answer(int id, int count) throws Exception {
        // The prefix ends with "[", so the substring from prefix.length() - 1 keeps that bracket
        // and drops the closing ")", and "[{...}]" parses as a JSON array.
        String prefix = "javascript:NativeBridge.resultForCallback(" + id + ",[";
        // Polls for up to 10 s, letting the app run between scans; the list is copied first
        // because other threads may add to it during the scan.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            AppRun.idle();
            List<JSONObject> answers = new ArrayList<>();
            for (String url : new ArrayList<>(RecordingWebView.loaded))
                if (url.startsWith(prefix))
                    answers.add(new JSONArray(url.substring(prefix.length() - 1, url.length() - 1)).getJSONObject(0));
            // count is 1-based: StartSession answers once when the meeting opens and a second time
            // when the call is left.
            if (answers.size() >= count)
                return answers.get(count - 1);
        }
        // Reached only after the 10 s deadline passes with fewer than count answers on this
        // callback.
        throw new AssertionError("no answer " + count + " on callback " + id);
    }

    private JSONObject call(String name, String args) throws Exception {
        return answer(send(name, args), 1);
    }

    // Successful answers carry "result" and failed ones carry "code"; the whole answer becomes the
    // failure message when "result" is missing.
    private Object result(String name, String args) throws Exception {
        JSONObject answer = call(name, args);
        assertTrue(answer.toString(), answer.has("result"));
        return answer.get("result");
    }

    private String code(String name, String args) throws Exception {
        return call(name, args).getString("code");
    }

    private static String id(String sessionRequestId) {
        return "\"sessionRequestId\":\"" + sessionRequestId + "\"";
    }

    private void authorize(String learnerId) throws Exception {
        // A successful Authorize answers with a JSON null result.
        assertEquals(JSONObject.NULL, result("Authorize", "\"clientId\":\"partner-7\",\"learnerId\":\"" + learnerId + "\",\"hmac\":\"9f2c\""));
    }

    private JSONObject book(long startAt, String lessonId) throws Exception {
        return (JSONObject) result("CreateSessionRequest", "\"learnerName\":\"Olga\",\"lessonId\":\"" + lessonId
                + "\",\"sessionStartAt\":" + startAt + ",\"learnerPhotoUrl\":\"http://127.0.0.1/olga.png\",\"hmac\":\"c0de\"");
    }

    private List<Long> times() throws Exception {
        JSONArray array = (JSONArray) result("GetNextAvailableTimes", "");
        List<Long> times = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            times.add(array.getLong(i));
        return times;
    }

    /** The session request as the Live API keeps it, read with the token the app stored. */
    private JSONObject onServer(String sessionRequestId) throws Exception {
        // The token LiveService stored in SharedPreferences named after its class, under
        // "liveToken"; onServer sends it as the bearer token.
        String token = app.getSharedPreferences(LiveService.class.getName(), 0).getString("liveToken", null);
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port
                + "/v1/sessionRequests/" + sessionRequestId).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + token);
        try (InputStream in = connection.getInputStream()) {
            // The "\A" delimiter makes Scanner return the whole body as one token; the server
            // wraps the session request in "data".
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONObject("data");
        }
    }

    @Test
    public void voipCallReachesLiveSdkAndAnswersOn20000() throws Exception {
        assertEquals("{\"callback\":1,\"result\":null}", call("Initialize", "").toString());
        assertEquals("{\"callback\":2,\"result\":false}", call("IsAuthorized", "").toString());
        // LiveService refuses a missing argument itself.
        assertEquals("NULL_POINTER", code("Authorize", "\"clientId\":\"partner-7\",\"learnerId\":\"learner-1\""));
        assertEquals(false, result("IsAuthorized", ""));
    }

    @Test
    public void bookingCancellingAndDeauthorizing() throws Exception {
        call("Initialize", "");
        authorize("learner-1");
        assertEquals(true, result("IsAuthorized", ""));
        // The server offers six start times, all in the future and half an hour apart.
        List<Long> times = times();
        assertEquals(6, times.size());
        assertTrue(times.get(0) > System.currentTimeMillis());
        assertEquals(HALF_HOUR, times.get(1) - times.get(0));
        long slot = times.get(0);

        // Booking the same slot twice gives two different teachers, after which the slot is no
        // longer offered.
        JSONObject first = book(slot, "lesson-12");
        JSONObject second = book(slot, "lesson-13");
        assertEquals("Accepted", first.getString("status"));
        assertEquals("Olga", first.getJSONObject("learner").getString("name"));
        assertEquals(slot + HALF_HOUR, first.getLong("sessionEndAt"));
        assertFalse(first.getJSONObject("teacher").getString("name").equals(second.getJSONObject("teacher").getString("name")));
        assertFalse("both teachers are taken", times().contains(slot));
        // A start one minute off any offered slot gets no teacher: status NoTeachersAvailable and
        // a null teacher.
        JSONObject offSlot = book(slot + 60000, "lesson-14");
        assertEquals("NoTeachersAvailable", offSlot.getString("status"));
        assertEquals(JSONObject.NULL, offSlot.get("teacher"));

        String secondId = second.getString("_id");
        // The regex keeps the path segment after /lessons/ up to any query; for example,
        // ".../lessons/lesson-12?a=b" gives "lesson-12".
        assertEquals("lesson-12", ((JSONObject) result("GetSessionRequest", id(first.getString("_id"))))
                .getString("learnerSideLessonUrl").replaceAll(".*/lessons/([^?]*).*", "$1"));
        JSONObject canceled = (JSONObject) result("CancelSessionRequest", id(secondId));
        assertEquals("LearnerCanceled", canceled.getString("status"));
        assertTrue(canceled.getLong("canceledAt") > 0);
        // Cancelling the second booking frees the slot again.
        assertTrue(times().contains(slot));
        // A request already cancelled cannot be cancelled again or started.
        assertEquals("INVALID_REQUEST", code("CancelSessionRequest", id(secondId)));
        assertEquals("SESSION_CANCELED", code("StartSession", id(secondId)));

        assertEquals(JSONObject.NULL, result("Deauthorize", ""));
        assertEquals(false, result("IsAuthorized", ""));
        // Once deauthorized, even a request this learner booked is refused.
        assertEquals("USER_NOT_AUTHORIZED", code("GetSessionRequest", id(secondId)));
    }

    @Test
    public void meetingScreenLessonPageAndFeedback() throws Exception {
        call("Initialize", "");
        authorize("learner-1");
        String sessionRequestId = book(times().get(0), "lesson-21").getString("_id");

        // All three calls are sent before any answer is awaited, so the second StartSession
        // arrives while the first is still starting and is refused.
        int start = send("StartSession", id(sessionRequestId) + ",\"lessonLocale\":\"zh_CN\"");
        int starting = send("IsStartingSession", "");
        int again = send("StartSession", id(sessionRequestId));
        assertEquals(true, answer(starting, 1).get("result"));
        assertEquals("SESSION_BEING_STARTED", answer(again, 1).getString("code"));
        assertEquals(JSONObject.NULL, answer(start, 1).get("result"));
        // Once the first StartSession has answered, the session no longer counts as starting.
        assertEquals(false, result("IsStartingSession", ""));

        // The meeting SDK opens the meeting screen; its lesson page asks LiveService for the session.
        Intent meetingIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(LiveSessionActivity.class.getName(), meetingIntent.getComponent().getClassName());
        LiveSessionActivity meeting = Robolectric.buildActivity(LiveSessionActivity.class, meetingIntent).setup().get();
        WebView lessonPage = meeting.findViewById(R.id.contentWebview);
        // Waits up to 10 s for the lesson page to load its first URL.
        for (long end = System.currentTimeMillis() + 10000; shadowOf(lessonPage).getLastLoadedUrl() == null
                && System.currentTimeMillis() < end; Thread.sleep(10))
            AppRun.idle();
        Uri page = Uri.parse(shadowOf(lessonPage).getLastLoadedUrl());
        assertEquals("/lessons/lesson-21", page.getPath());
        assertEquals(sessionRequestId, page.getQueryParameter("sessionRequestId"));
        assertEquals(app.getSharedPreferences(LiveService.class.getName(), 0).getString("liveToken", null),
                page.getQueryParameter("authToken"));
        // The lessonLocale given to StartSession reaches the page's locale parameter.
        assertEquals("1.4.0.20170831.935", page.getQueryParameter("sdkVersion"));
        assertEquals("zh_CN", page.getQueryParameter("locale"));
        assertEquals(View.GONE, meeting.findViewById(R.id.mutedAudioMessage).getVisibility());
        assertEquals(View.VISIBLE, meeting.findViewById(R.id.mutedVideoMessage).getVisibility());
        // Opening the meeting is recorded on the server as learnerJoinedAt.
        assertTrue(onServer(sessionRequestId).has("learnerJoinedAt"));

        // The lesson's time runs out: the dialog's dismissal leaves the call, and the page hears of it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        AlertDialog ended = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Lesson ended", shadowOf(ended).getTitle().toString());
        ended.dismiss();
        // The second answer on the StartSession callback; the WebView's last URL alone could have
        // been overwritten by other answers.
        JSONObject left = answer(start, 2);
        assertTrue(meeting.isFinishing());
        assertEquals(sessionRequestId, left.getString("sessionRequestId"));
        // initialTime is over 29 minutes, and by the end at most one second remains.
        assertTrue(left.getLong("initialTime") > 29 * 60 * 1000L);
        assertTrue(left.getLong("timeRemaining") <= 1000);

        // The server stores the rating names as numbers: GREAT as 5, OKAY as 3 and POOR as 1.
        result("SendSessionFeedback", id(sessionRequestId) + ",\"callQuality\":\"GREAT\",\"teacherWasUnderstandable\":false,\"teacherHelpfulness\":\"OKAY\"");
        assertEquals("{\"callQuality\":5,\"teacherWasUnderstandable\":false,\"teacherHelpfulness\":3}",
                onServer(sessionRequestId).getJSONObject("feedback").toString());
        // Call quality may be left out (LiveSDK takes a null one).
        result("SendSessionFeedback", id(sessionRequestId) + ",\"teacherWasUnderstandable\":true,\"teacherHelpfulness\":\"POOR\"");
        assertEquals("{\"teacherWasUnderstandable\":true,\"teacherHelpfulness\":1}",
                onServer(sessionRequestId).getJSONObject("feedback").toString());
        // Helpfulness may not: the caller hears of it.
        final LiveSDKException[] failure = new LiveSDKException[1];
        // LiveSDK is called directly so that a null helpfulness reaches it.
        LiveSDK.getInstance().sendSessionFeedback(sessionRequestId, null, true, null, new LiveSDKResultListener<SessionRequest>() {
            @Override public void onSuccess(SessionRequest result) { }
            @Override public void onFailure(LiveSDKException exception) { failure[0] = exception; }
        });
        // The failure is delivered asynchronously, so the app is idled until it arrives or 10 s
        // pass.
        for (long end = System.currentTimeMillis() + 10000; failure[0] == null && System.currentTimeMillis() < end; Thread.sleep(10))
            AppRun.idle();
        assertEquals(LiveSDKException.ExceptionCode.NULL_POINTER, failure[0].getCode());
    }

    @Test
    public void destroyedServiceEndsItsThread() throws Exception {
        // Threads alive before and after create are compared; of the new ones, exactly one named
        // "BoundService" must exist.
        List<Thread> before = new ArrayList<>(Thread.getAllStackTraces().keySet());
        ServiceController<LiveService> service = Robolectric.buildService(LiveService.class).create();
        List<Thread> started = new ArrayList<>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        started.removeIf(thread -> !thread.getName().equals("BoundService"));
        assertEquals(1, started.size());
        service.destroy();
        // Waits at most 5 s for that thread to exit after destroy.
        started.get(0).join(5000);
        assertFalse(started.get(0).isAlive());
    }

    @Test
    public void audioVideoTestScreenShowsTheMicrophoneAndClosesOnTime() throws Exception {
        call("Initialize", "");
        // The source must be set before the test screen starts so its first reading shows
        // amplitude 30.
        ShadowAudioRecord.setSource(signal(30));
        // timeToClose is an absolute wall-clock time in milliseconds, 20 s from now.
        assertEquals(JSONObject.NULL, result("StartAudioVideoTest", "\"timeToClose\":" + (new Date().getTime() + 20000)));
        // This start is read from the activity's shadow rather than the application's.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LiveTestActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<LiveTestActivity> controller = Robolectric.buildActivity(LiveTestActivity.class, intent).setup();
        LiveTestActivity test = controller.get();
        View camera = test.findViewById(R.id.cameraV);
        TextView amplitude = test.findViewById(R.id.audioAmplitudeTv);

        // At amplitude 30 the test is not passed and the camera view is not activated; at 1000
        // both change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Amplitude: 30", amplitude.getText().toString());
        assertEquals(View.GONE, test.findViewById(R.id.testPassedTv).getVisibility());
        assertFalse(camera.isActivated());
        ShadowAudioRecord.setSource(signal(1000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Amplitude: 1000", amplitude.getText().toString());
        assertEquals(View.VISIBLE, test.findViewById(R.id.testPassedTv).getVisibility());
        assertTrue(camera.isActivated());

        // Paused and back: the screen still closes when its time is up.
        controller.pause();
        assertFalse(camera.isActivated());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertTrue(test.isFinishing());
    }

    /** A microphone hearing a square wave of the given amplitude. */
    private static ShadowAudioRecord.AudioRecordSource signal(final int level) {
        // Alternates +level and -level in every slot it is asked for and reports all of them read;
        // the screen then shows level as the amplitude.
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++)
                    data[offset + i] = (short) (i % 2 == 0 ? level : -level);
                return size;
            }
        };
    }

    @Test
    public void liveApiErrorsReachThePageAsLiveSdkCodes() throws Exception {
        call("Initialize", "");
        // Any Live API call before Authorize is refused.
        assertEquals("USER_NOT_AUTHORIZED", code("GetNextAvailableTimes", ""));
        authorize("learner-a");
        // Authorize while a learner is already authorized is refused, whatever the learner.
        assertEquals("ALREADY_AUTHORIZED", code("Authorize", "\"clientId\":\"partner-7\",\"learnerId\":\"learner-b\",\"hmac\":\"9f2c\""));
        long slot = times().get(0);
        String mine = book(slot, "lesson-31").getString("_id");
        assertEquals("RESOURCE_NOT_FOUND", code("GetSessionRequest", id("000000000000000000000000")));
        String unstaffed = book(slot + 60000, "lesson-32").getString("_id");
        // A booking without a teacher cannot be started, and the refusal leaves no start in
        // progress.
        assertEquals("INVALID_REQUEST", code("StartSession", id(unstaffed)));
        assertEquals(false, result("IsStartingSession", ""));

        result("Deauthorize", "");
        authorize("learner-b");
        // Another learner reading learner-a's request is forbidden.
        assertEquals("ACCESS_FORBIDDEN", code("GetSessionRequest", id(mine)));

        // The Live API restarts and forgets its tokens; then it is gone.
        server.stop();
        // A new server on the same port knows none of the old tokens, so the stored one is
        // rejected; once that server stops, the connection failure reaches the page as NETWORK.
        server = new LiveApiServer(port);
        server.start();
        assertEquals("INVALID_AUTHORIZATION", code("GetNextAvailableTimes", ""));
        server.stop();
        assertEquals("NETWORK", code("GetNextAvailableTimes", ""));
    }
}
