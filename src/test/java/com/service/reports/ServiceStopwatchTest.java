package com.service.reports;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** Timing field service. The app's classes are instrumented so that the test clock drives the stopwatch. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.service.reports")
public class ServiceStopwatchTest {

    static void minutes(int count) {
        // 10 s more, away from a minute's edge (the form takes the time once a second)
        ShadowLooper.idleMainLooper(count * 60 + 10, TimeUnit.SECONDS);
    }

    static Notification timerNotification(Activity a) {
        List<Notification> all = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    /** The start screen's new report with its stopwatch started. */
    static ServiceDetailSave startTimer(Activity main) {
        ServiceDetailSave form = ServiceReportsTest.add(main);
        form.findViewById(R.id.fabAction).performClick();
        ShadowLooper.idleMainLooper();
        return form;
    }

    /** Start, +placement and pause from the notification, and the time carried into the saved report. */
    @Test
    public void timeAndNotificationReachTheReport() throws Exception {
        Activity main = StartTest.startLauncher();
        ShadowLooper.idleMainLooper();
        ServiceDetailSave form = startTimer(main);
        minutes(95);
        assertTrue(ServiceReportsTest.screen(form), ServiceReportsTest.screen(form).contains("Hours, 1, Minutes, 35"));

        Notification timer = timerNotification(main);
        assertTrue((timer.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(3, timer.actions.length); // start/pause, +placement, +video
        timer.actions[1].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertTrue(ServiceReportsTest.screen(form).contains("Placements, 1"));
        timer.actions[0].actionIntent.send(); // pause
        minutes(30);
        assertEquals("1:35", ServiceReportsTest.service.getTimeData().hours + ":" + ServiceReportsTest.service.getTimeData().minutes);

        ServiceReportsTest.save(main, form);
        assertTrue(ServiceReportsTest.list(main).contains("1:35, Placements: 1"));
        assertTrue(ServiceReportsTest.card(main).startsWith("[1:35"));
    }

    /** A paused stopwatch resumes from where it stopped; leaving while it runs keeps it and its counts for the next opening. */
    @Test
    public void pauseResumeAndLeaveWhileRunning() throws Exception {
        Activity main = StartTest.startLauncher();
        ShadowLooper.idleMainLooper();
        ServiceDetailSave form = startTimer(main);
        minutes(40);
        form.findViewById(R.id.fabAction).performClick();
        minutes(60);
        form.findViewById(R.id.fabAction).performClick();
        minutes(20);
        form.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertTrue(form.isFinishing());
        assertTrue(ServiceReportsTest.service.isRunning());
        minutes(5);
        timerNotification(main).actions[2].actionIntent.send(); // +video, the form closed
        ShadowLooper.idleMainLooper();

        // the notification reopens the form above the main screen
        Intent[] stack = shadowOf(timerNotification(main).contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
        ServiceReportsTest.bindStopwatch(main);
        ServiceDetailSave again = Robolectric.buildActivity(ServiceDetailSave.class, stack[1]).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(ServiceReportsTest.screen(again), ServiceReportsTest.screen(again).contains("Hours, 1, Minutes, 5, Placements, Video showings, 1"));
    }
}
