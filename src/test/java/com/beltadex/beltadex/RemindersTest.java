/*
 * Checks the reminders channel and the alarms and notifications it drives. Slots sent by
 * replaceSchedule are stored, read back through ReminderScheduler.loadSlots and armed as one alarm
 * each. An alarm firing is simulated by broadcasting FIRE with a slot's JSON. settle then lets the
 * receiver post its notification and arm the slot again. assertFinished confirms that the receiver
 * ended its asynchronous broadcast. The helpers read alarms and notifications from Robolectric's
 * shadow services.
 */
package com.beltadex.beltadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;

import app.archive.ReminderScheduler;
import app.archive.ReminderSlot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import studyplan.WeeklyStudyPlan;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** Jobs 4 and 5: the reminders channel and the reminder alarms. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    static final String CHANNEL = "com.beltadex.beltadex/reminders_v14";
    static final String FIRE = "com.beltadex.beltadex.action.FIRE_LEARNING_REMINDER";
    /**
     * EVENING and EVENING_JSON describe the same slot: the map goes to replaceSchedule, and the
     * JSON is the payload sent with FIRE. Weekday 5 means Friday.
     */
    static final Map<String, Object> EVENING = Map.of("id", "evening", "weekday", 5, "hour", 20, "minute", 0, "kinds", List.of("dueReview", "newWordsNotStarted"));
    static final String EVENING_JSON = "{\"id\":\"evening\",\"weekday\":5,\"hour\":20,\"minute\":0,\"kinds\":[\"dueReview\",\"newWordsNotStarted\"]}";

    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        AppHost.restartProcess();
        host.launch();
    }

    @Test
    public void replaceScheduleStoresValidSlotsAndArmsOneAlarmEach() {
        Map<String, Object> morning = Map.of("id", "morning", "weekday", 1, "hour", 8, "minute", 30, "kinds", List.of("dueReview"));
        assertEquals("= null", host.answer(CHANNEL, "replaceSchedule", Map.of("slots", List.of(morning, EVENING))));
        assertEquals(2, ReminderScheduler.loadSlots(app).size());
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms();
        assertEquals(2, alarms.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            Calendar trigger = Calendar.getInstance();
            trigger.setTimeInMillis(alarm.triggerAtTime);
            // Each trigger lies after now and within 7 × 86 400 000 ms, one week, so a slot is
            // armed at its next occurrence. Weekday 1 maps to Monday at 08:30 and 5 to Friday at
            // 20:00.
            assertTrue(alarm.triggerAtTime > System.currentTimeMillis() && alarm.triggerAtTime <= System.currentTimeMillis() + 7 * 86_400_000L);
            int weekday = trigger.get(Calendar.DAY_OF_WEEK);
            assertTrue(weekday == Calendar.MONDAY && trigger.get(Calendar.MINUTE) == 30 || weekday == Calendar.FRIDAY && trigger.get(Calendar.HOUR_OF_DAY) == 20);
        }

        Map<String, Object> noWeekday = Map.of("id", "bad", "weekday", 0, "hour", 8, "minute", 0, "kinds", List.of("dueReview"));
        Map<String, Object> unknownKind = Map.of("id", "bad", "weekday", 1, "hour", 8, "minute", 0, "kinds", List.of("sleep"));
        // A schedule with one bad slot is rejected whole: weekday 0 is out of range, "sleep" is
        // not a known kind, and the two stored slots remain.
        assertEquals("! schedule_failed: Failed requirement.", host.answer(CHANNEL, "replaceSchedule", Map.of("slots", List.of(morning, noWeekday))));
        assertEquals("! schedule_failed: Failed requirement.", host.answer(CHANNEL, "replaceSchedule", Map.of("slots", List.of(unknownKind))));
        assertEquals(2, ReminderScheduler.loadSlots(app).size());

        // Counts are accepted both as Integer and as Long.
        assertEquals("= null", host.answer(CHANNEL, "updateFacts", Map.of("dueReviewCount", 3, "newWordsRemaining", 5L, "studyDay", "2026-01-01")));
        assertEquals("! facts_failed: Missing reminder facts.", host.answer(CHANNEL, "updateFacts", null));
    }

    @Test
    public void dueOnlyRemindersArmEveryWeekdayAndNotifyOncePerDay() {
        // Grants notification permission so that firing can post.
        AppHost.permission(app, true);
        Map<String, Object> config = Map.of("hour", 7, "minute", 0, "dueAt", List.of(0, 5L), "enabled", true, "title", "Bricks due", "countBody", "{count} waiting");
        assertEquals("= null", host.answer(CHANNEL, "configureDueOnly", config));
        // With a due-only config one alarm is armed per weekday, seven in all.
        assertEquals(7, alarms().size());

        host.broadcast(FIRE, "{\"id\":\"due-only-v2-3\",\"weekday\":3,\"hour\":7,\"minute\":0,\"kinds\":[\"dueReview\"]}");
        host.settle();
        List<Notification> posted = notifications();
        assertEquals(1, posted.size());
        assertEquals("Bricks due", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The {count} placeholder in countBody becomes 2, matching the two entries of dueAt.
        assertEquals("2 waiting", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        host.broadcast(FIRE, "{\"id\":\"due-only-v2-3\",\"weekday\":3,\"hour\":7,\"minute\":0,\"kinds\":[\"dueReview\"]}");
        host.settle();
        // Firing the same slot again on the same day posts nothing new.
        assertEquals(1, notifications().size());

        assertEquals("! due_only_failed: Missing hour", host.answer(CHANNEL, "configureDueOnly", Map.of("minute", 0)));
        assertEquals("= null", host.answer(CHANNEL, "configureDueOnly", Map.of("hour", 7, "minute", 0, "dueAt", List.of(), "enabled", false)));
        // Disabling with an empty dueAt cancels every due-only alarm.
        assertEquals(0, alarms().size());
    }

    @Test
    public void notificationPermissionIsAskedOnceAndAnsweredWithTheResult() {
        // Before any request the status is notRequested, while notifications and the channel
        // report enabled.
        assertEquals("= {\"availability\":\"available\",\"permissionStatus\":\"notRequested\",\"canOpenSystemSettings\":true,"
                + "\"notificationsEnabled\":true,\"channelEnabled\":true}", host.answer(CHANNEL, "inspectCapability", null));
        assertEquals("(pending)", host.answer(CHANNEL, "requestPermission", null));
        // 7414 is the request code the permission dialog is started with.
        assertEquals(7414, shadowOf(host.activity).getNextStartedActivityForResult().requestCode);
        assertEquals("! permission_request_busy: A permission request is already open.", host.answer(CHANNEL, "requestPermission", null));

        // Granting answers the pending request through replies; a later request is answered at
        // once with granted.
        host.permission(true);
        assertTrue(host.replies.remove(0).contains("\"permissionStatus\":\"granted\""));
        assertTrue(host.answer(CHANNEL, "requestPermission", null).contains("\"permissionStatus\":\"granted\""));

        assertEquals("= null", host.answer(CHANNEL, "openSystemNotificationSettings", null));
        Intent settings = shadowOf(host.activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        // The settings intent names this app's package in the APP_PACKAGE extra.
        assertEquals(app.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void aFiredSlotNotifiesFromTheFactsAndIsArmedAgain() {
        host.answer(CHANNEL, "replaceSchedule", Map.of("slots", List.of(EVENING)));
        // dueReviewCount is 0 but dueAt has two entries, and the title reads "2 bricks are due",
        // so the count follows dueAt. newWordsRemaining 4 gives the new-word body.
        host.answer(CHANNEL, "updateFacts", Map.of("dueReviewCount", 0, "newWordsRemaining", 4, "studyDay", "2000-01-01", "dueAt", List.of(0, 1)));
        ShadowAlarmManager.ScheduledAlarm first = alarms().get(0);

        host.broadcast(FIRE, EVENING_JSON);
        host.settle();
        Notification posted = notifications().get(0);
        assertEquals("2 bricks are due", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your new-word session is still waiting.", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A new alarm object shows that the fired slot was armed again.
        assertTrue(alarms().get(0) != first);
        assertFinished();

        // A slot id that is not stored posts nothing, yet the receiver must still finish.
        host.broadcast(FIRE, EVENING_JSON.replace("evening", "removed"));
        host.settle();
        assertEquals(1, notifications().size());
        assertFinished();
    }

    @Test
    public void bootArmsEveryStoredSlotAgain() {
        host.answer(CHANNEL, "replaceSchedule", Map.of("slots", List.of(EVENING)));
        // Cancels the only alarm, so that only the boot broadcast can arm it again.
        app.getSystemService(AlarmManager.class).cancel(alarms().get(0).operation);
        assertEquals(0, alarms().size());
        host.broadcast(Intent.ACTION_BOOT_COMPLETED, null);
        host.settle();
        assertEquals(1, alarms().size());
        assertFinished();
    }

    @Test
    public void onlyPendingKindsAreShown() {
        host.answer(CHANNEL, "replaceSchedule", Map.of("slots", List.of(EVENING)));
        // No brick due and today's new words done: nothing to say, and the slot is armed again.
        host.answer(CHANNEL, "updateFacts", Map.of("dueReviewCount", 0, "newWordsRemaining", 0, "studyDay", studyDay(), "dueAt", List.of()));
        host.broadcast(FIRE, EVENING_JSON);
        host.settle();
        assertEquals(0, notifications().size());
        assertEquals(1, alarms().size());

        // Without facts, every kind but dueReview stays.
        app.getSharedPreferences("beltadex_v14_reminder_schedule", 0).edit().remove("facts").commit();
        host.broadcast(FIRE, EVENING_JSON);
        host.settle();
        assertEquals("Today's new words", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void aWeeklyPlanCountsTheStudyDayFromFourInTokyo() throws Exception {
        // The study day starts at 04:00 Tokyo time. 03:30 on a Tuesday still counts as Monday
        // (weekday 1), while at 04:00 it is Tuesday (weekday 2), and a Sunday noon is weekday 7.
        Calendar tokyo = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.ROOT);
        tokyo.set(2026, Calendar.DECEMBER, 15, 3, 30, 0);
        assertTrue(WeeklyStudyPlan.appliesAt(tokyo.getTimeInMillis(), "{\"weekdays\":[1]}"));
        tokyo.set(Calendar.HOUR_OF_DAY, 4);
        assertFalse(WeeklyStudyPlan.appliesAt(tokyo.getTimeInMillis(), "{\"weekdays\":[1]}"));
        assertTrue(WeeklyStudyPlan.appliesAt(tokyo.getTimeInMillis(), "{\"weekdays\":[2,7]}"));
        tokyo.set(2026, Calendar.DECEMBER, 20, 12, 0, 0);
        assertTrue(WeeklyStudyPlan.appliesAt(tokyo.getTimeInMillis(), "{\"weekdays\":[7]}"));
    }

    /** Today's study day, as fireSlot computes it. */
    static String studyDay() {
        Calendar tokyo = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        // Moving back four hours makes any time before 04:00 fall on the previous date, formatted
        // as year-month-day.
        tokyo.add(Calendar.HOUR_OF_DAY, -4);
        return String.format(Locale.ROOT, "%04d-%02d-%02d", tokyo.get(Calendar.YEAR), tokyo.get(Calendar.MONTH) + 1, tokyo.get(Calendar.DAY_OF_MONTH));
    }

    private void assertFinished() {
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(new Intent(FIRE));
        // Exactly one receiver is registered for FIRE. A done future means its pending broadcast
        // result was finished after the asynchronous work.
        assertEquals(1, receivers.size());
        for (BroadcastReceiver receiver : receivers) {
            assertTrue(shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture().isDone());
        }
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }
}
