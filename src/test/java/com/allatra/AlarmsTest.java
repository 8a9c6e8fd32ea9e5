/*
 * Drives the page's alarm calls on the bridge and checks what lands in AlarmManager: one scheduled
 * alarm per weekday or date, each with its alarm id in the PendingIntent's saved intent. An alarm
 * is fired by starting NotifyService with that saved intent, as AlarmManager would. The bridge's
 * answers are read back from the javascript: URL the WebView loaded last. Each test starts from a
 * new app launch in @Before.
 */
package com.allatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.allatra.platformapi.JavaBridge;
import com.allatra.service.NotifyService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** J21: alarms the page sets, fired by AlarmManager into NotifyService, and set again after a reboot. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    /**
     * Weekday 7 is scheduled on a Sunday, as the first test asserts, at 8:30 with a weekly repeat.
     */
    private static final String SUNDAY_LESSON = "{\"callback\":1,\"id\":\"a\",\"title\":\"Lesson\",\"text\":\"Time to learn\","
            + "\"weekDays\":[7],\"hour\":8,\"minute\":30,\"enabled\":1}";
    /**
     * Two weekdays give two scheduled alarms that share the id "b".
     */
    private static final String REVIEW = "{\"callback\":2,\"id\":\"b\",\"title\":\"Review\",\"text\":\"Review words\","
            + "\"weekDays\":[1,3],\"hour\":9,\"minute\":0,\"enabled\":1}";
    /**
     * A single date rather than weekdays, giving one alarm "c".
     */
    private static final String EXAM = "{\"callback\":3,\"id\":\"c\",\"title\":\"Exam\",\"text\":\"Final exam\","
            + "\"day\":1,\"month\":1,\"year\":2099,\"hour\":7,\"minute\":0,\"enabled\":1}";

    private WIGActivity activity;
    private JavaBridge.JavaScriptInterface bridge;
    private AlarmManager alarms;

    @Before
    public void start() {
        activity = AppRun.start();
        bridge = AppRun.bridge(activity);
        alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    }

    /** The alarm id each scheduled alarm will hand NotifyService, in schedule order. */
    private List<String> scheduledIds() {
        List<String> ids = new ArrayList<String>();
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            ids.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("alarmId"));
        }
        // Sorted so the comparison doesn't depend on the order in which alarms were set;
        // duplicates stay, one per weekday.
        java.util.Collections.sort(ids);
        return ids;
    }

    /**
     * Returns the first alarm carrying the id, or null if none does; for "b" that is one of its
     * two weekday alarms.
     */
    private ScheduledAlarm scheduled(String id) {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (id.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("alarmId"))) {
                return alarm;
            }
        }
        return null;
    }

    /** AlarmManager's part: runs the PendingIntent it holds, which starts NotifyService. */
    private void fire(ScheduledAlarm alarm) {
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        // startCommand(0, 1) delivers the intent with no flags and start id 1, as the system does
        // when a started service gets its first command.
        Robolectric.buildService(NotifyService.class, intent).create().startCommand(0, 1);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private JSONObject answer(int callback) throws Exception {
        String url = AppRun.lastUrl(activity);
        String head = "javascript:NativeBridge.resultForCallback(" + callback + ", [";
        assertTrue(url, url.startsWith(head));
        // Drops the head and the trailing "])", leaving the object the bridge passed:
        // "...resultForCallback(3, [{...}])" becomes "{...}".
        return new JSONObject(url.substring(head.length(), url.length() - 2));
    }

    @Test
    public void pageSetsAlarmsThatFireNotificationsAndRemovesThem() throws Exception {
        bridge.createAlarm(SUNDAY_LESSON);
        bridge.createAlarm(REVIEW);
        bridge.createAlarm(EXAM);
        // Each createAlarm answers with every stored alarm keyed by id, so the third answer holds
        // all three.
        JSONObject all = answer(3);
        assertEquals(3, all.length());
        assertEquals("Final exam", all.getJSONObject("c").getString("text"));
        assertEquals("one alarm per weekday and date, none overwriting another",
                java.util.Arrays.asList("a", "b", "b", "c"), scheduledIds());

        ScheduledAlarm sunday = scheduled("a");
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(sunday.triggerAtTime);
        assertEquals(Calendar.SUNDAY, at.get(Calendar.DAY_OF_WEEK));
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        // Repeats every seven days.
        assertEquals(AlarmManager.INTERVAL_DAY * 7, sunday.interval);
        // Firing the Sunday alarm posts a notification built from the title and text stored with
        // it.
        fire(sunday);
        Notification posted = notifications().get(0);
        assertEquals("Lesson", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Time to learn", posted.extras.getString(Notification.EXTRA_TEXT));

        bridge.getAllAlarms("{\"callback\":4}");
        assertEquals(3, answer(4).length());
        // Removing "b" cancels both of its weekday alarms, leaving "a" and "c".
        bridge.removeAlarm("{\"callback\":5,\"id\":\"b\"}");
        assertEquals(2, answer(5).length());
        assertEquals(java.util.Arrays.asList("a", "c"), scheduledIds());
        bridge.removeAllAlarms("{\"callback\":6}");
        assertEquals(0, answer(6).length());
        assertTrue(scheduledIds().isEmpty());
    }

    @Test
    public void bootSetsEnabledAlarmsAgain() throws Exception {
        bridge.createAlarm(SUNDAY_LESSON);
        bridge.createAlarm("{\"callback\":2,\"id\":\"d\",\"title\":\"Off\",\"text\":\"Disabled\",\"weekDays\":[2],"
                + "\"hour\":6,\"minute\":0,\"enabled\":0}");
        assertEquals(java.util.Arrays.asList("a"), scheduledIds());
        long sunday = scheduled("a").triggerAtTime;

        // Clears AlarmManager, as a reboot would, so only the boot broadcast can set the alarms
        // again.
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            alarms.cancel(alarm.operation);
        }
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Lets the boot broadcast reach the app's receiver and the work it posts run.
        AppRun.idle();
        assertEquals(java.util.Arrays.asList("a"), scheduledIds());
        // The same trigger time as before the reboot, so the alarm is rebuilt from what was
        // stored.
        assertEquals(sunday, scheduled("a").triggerAtTime);
    }

    @Test
    public void changedAlarmReplacesTheOldOneAndOtherUsersAlarmIsStopped() throws Exception {
        bridge.createAlarm(SUNDAY_LESSON);
        // The same id with a new hour replaces the earlier alarm instead of adding a second one.
        bridge.createAlarm(SUNDAY_LESSON.replace("\"hour\":8", "\"hour\":10"));
        assertEquals(java.util.Arrays.asList("a"), scheduledIds());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(scheduled("a").triggerAtTime);
        assertEquals(10, at.get(Calendar.HOUR_OF_DAY));
        // Saving "a" again as disabled cancels its scheduled alarm.
        bridge.createAlarm(SUNDAY_LESSON.replace("\"enabled\":1", "\"enabled\":0"));
        assertTrue("a disabled alarm is not set", scheduledIds().isEmpty());

        bridge.createAlarm(REVIEW);
        ScheduledAlarm review = scheduled("b");
        // Switches the stored user id to 42, whose stored alarms don't include "b".
        bridge.putString("{\"key\":\"userid\",\"value\":\"42\"}");
        fire(review);
        assertTrue("user 42 has no such alarm", notifications().isEmpty());
        // The two "b" alarms drop to one: firing an alarm the current user doesn't have also
        // cancels it.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }
}
