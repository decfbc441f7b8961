/*
 * Runs a stopwatch for a service record and shows it as an ongoing foreground notification with a
 * start/pause button and, outside LDC mode, buttons that add a placement or a video. Bound clients
 * get the service through LocalBinder, hand it the record Bundle with restoreState and a publisher
 * with setPublisherState, then drive it with start, pause, stop and the time setters; both of
 * those must be supplied first, because every notification update reads them. The button
 * broadcasts arrive at a receiver that changes the same Bundle, reposts the notification and
 * mirrors the values into the record preferences. From Lollipop on, the notification's own
 * chronometer shows the time; on older platforms a Handler reposts it every second.
 */
package com.service.reports;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.notification.NotificationHelper;
import com.service.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class StopwatchService extends Service {
    private static final String TAG = "StopwatchService2";
    /**
     * Action strings of the broadcasts fired by the three notification buttons; onCreate builds
     * the pending intents from them and attachActionReceiver filters on them.
     */
    private static final String Chrono = "Chrono2";
    private static final String Placements = "Placements2";
    private static final String Videos = "Videos2";
    /** Held only by apps signed like this one (manifest), so no other app can send the three actions. */
    private static final String ACTIONS_PERMISSION = "com.service.reports.permission.STOPWATCH_ACTIONS";

    /**
     * Binder returned from onBind, letting clients in the same process reach this service instance
     * directly.
     */
    public class LocalBinder extends Binder {
        StopwatchService getService() {
            return StopwatchService.this;
        }
    }
    private BroadcastReceiver receiver;

    private Stopwatch chrono;
    /**
     * Set by showNotification and cleared by hideNotification; the older-platform ticker stops
     * rescheduling once it is false.
     */
    private boolean isShowing = false;
    private boolean isModern;
    /**
     * Holds the Bundle passed to restoreState itself, so counts and times written here land in the
     * caller's object; stop sets it to null.
     */
    private Bundle state;

    private NotificationHelper.NotificationBuilder notification;
    private Intent contentIntent;
    ReportHelper.PublisherState publisherState;

    /**
     * Decides whether elapsed time goes into Hours/Minutes or HoursLDC/MinutesLDC, and whether the
     * placement and video buttons are offered.
     */
    private boolean isLdc;
    private NotificationCompat.Action pauseAction;
    private NotificationCompat.Action placementsAction;
    private NotificationCompat.Action videoAction;

    /**
     * Builds a fresh builder on each call, so any chronometer settings made on the previous one
     * must be applied again afterwards.
     */
    private void buildNotification() {
        Log.d(TAG, "creating notification");
        notification = new NotificationHelper.NotificationBuilder(this, createChannel())
                .setOngoing(true)
                .setColor(getResources().getColor(R.color.loc_colorAccent))
                .addAction(pauseAction)
                .setGroup("")
                .setCategory("service");

        if (!isLdc) {
            notification.addAction(placementsAction);
            if (isVideoActionEnabled()) {
                notification.addAction(videoAction);
            }
        }
        // Stores the opposite of the current mode: built with isLdc false, notifiedLdc becomes
        // true, and once restoreState later sets isLdc to true the two match and
        // updateNotification rebuilds without the extra buttons.
        notifiedLdc = !isLdc;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            notification.setContentTitle(getString(R.string.loc_serviceRecord));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT >= 11) {
            notification.setSmallIcon(R.drawable.ic_timer_white_24px);
        } else {
            notification.setSmallIcon(R.drawable.ic_timer_grey600_36dp);
        }

        // On modern platforms the time is hidden until resumeNotificationTimer turns the
        // chronometer on; older ones show the moment of building.
        if (isModern) {
            notification.setShowWhen(false);
        } else {
            final long timestamp = System.currentTimeMillis();
            notification.setWhen(timestamp);
        }
    }

    private boolean isVideoActionEnabled() {
        final Resources res = getResources();
        return res.getBoolean(R.bool.useActionVideo);
    }

    private NotificationChannel createChannel() {
        return NotificationHelper.createLowChannel(this, "timer", R.string.loc_Timer_2);
    }

    /**
     * Refreshes the notification text, count lines and tap intent, then reposts it as the
     * foreground notification. It needs state and publisherState to be set, so it must not run after
     * stop() has cleared state.
     */
    private void updateNotification() {
        // rebuild when the actions no longer match the LDC mode
        if (notifiedLdc == isLdc) {
            buildNotification();

            // The rebuilt notification has lost its chronometer settings, so they are set again
            // from the current running state.
            if (isModern) {
                if (isRunning()) {
                    resumeNotificationTimer();
                } else {
                    pauseNotificationTimer();
                }
            }
        }

        // The tap intent's extras are refreshed from state on every update, so opening the
        // notification shows the current counts and time.
        contentIntent.putExtras(state);
        publisherState.putIntoIntent(contentIntent);

        notification
                .setContentIntent(buildContentIntent())
                .setInboxLines(buildCountLines());

        final String contentText;
        // From Nougat the title carries the time status and the text the placement count; earlier
        // versions put the time status in the text and at the top of the count lines.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notification.setContentTitle(getTimeStatusText());
            contentText = getPlacementsText();
        } else {
            contentText = getTimeStatusText();
        }

        notification.setContentText(contentText);
        startForegroundNotification();
    }

    private void resumeNotificationTimer() {
        notification.setUsesChronometer(true);
        notification.setShowWhen(true);
        updateElapsedTime();
    }

    private void pauseNotificationTimer() {
        notification.setUsesChronometer(false);
        notification.setShowWhen(false);
    }

    private void updateElapsedTime() {
        // The notification chronometer counts up from this base time: with 1 h 05 min elapsed,
        // when is set to now minus 3,900,000 ms, so it starts showing 1:05:00.
        notification.setWhen(System.currentTimeMillis() - chrono.getElapsedParts().toMillis());
    }

    private String getTimeStatusText() {
        final StringBuilder status = new StringBuilder();
        // While running on a modern platform only the started label is returned, because the
        // chronometer shows the time; in every other case the elapsed clock is appended after a
        // separator.
        if (isModern) {
            if (isRunning()) {
                // the chronometer in the notification shows the time itself
                status.append(getString(R.string.loc_timeStarted_2));
                return status.toString();
            } else {
                status.append(getString(R.string.loc_timePaused_2));
            }
        } else {
            status.append(getString(isRunning() ? R.string.loc_timeStarted_2 : R.string.loc_timePaused_2));
        }

        status.append(getString(R.string.com_sep)).append(" ").append(getElapsedText());

        return status.toString();
    }

    private String getPlacementsText() {
        // Reads from contentIntent, which updateNotification fills from state just before this is
        // called; zero placements gives null, leaving no text.
        final int placements = contentIntent.getIntExtra("Placements", 0);
        return placements > 0 ? StringUtils.format(this, R.string.loc_Placements, String.valueOf(placements)) : null;
    }

    /**
     * One line per positive count, in this fixed order, preceded on pre-Nougat platforms by the
     * time status line.
     */
    private List<String> buildCountLines() {
        final List<String> counts = new ArrayList<>();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            counts.add(getTimeStatusText());
        }

        addCountText(counts, "Miles", R.string.loc_Miles);
        addCountText(counts, "Books", R.string.loc_Books);
        addCountText(counts, "Brochures", R.string.loc_Tracts);
        addCountText(counts, "Placements", R.string.loc_Placements);
        addCountText(counts, "Video", R.string.loc_Video);
        addCountText(counts, "Magazines", R.string.loc_Magazines);
        addCountText(counts, "ReturnVisits", R.string.loc_ReturnVisit_plural);
        addCountText(counts, "BibleStudies", R.string.loc_BibleStudy_plural);

        return counts;
    }

    private boolean addCountText(final List<String> counts, final String key, final int resText) {
        // A missing key reads as 0 and adds no line; the result tells whether a line was added.
        final int count = state.getInt(key);
        if (count > 0) {
            counts.add(StringUtils.format(this, resText, String.valueOf(count)));
            return true;
        }

        return false;
    }

    private void startForegroundNotification() {
        // Reposting under the same fixed id replaces the shown notification instead of adding
        // another.
        startForeground(ReportHelper.NOTIFICATION_ID, notification.build());
    }

    private PendingIntent buildContentIntent() {
        // The back stack puts the main activity under the detail screen so Back from the detail
        // returns to it; FLAG_UPDATE_CURRENT makes an existing PendingIntent take the current
        // extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            final TaskStackBuilder backStack = TaskStackBuilder.create(getApplicationContext());
            backStack.addNextIntent(new Intent(getApplicationContext(), MainActivity.class));
            backStack.addNextIntent(contentIntent);

            return backStack.getPendingIntent(ReportHelper.contentRequestCode(), PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            return PendingIntent.getActivity(getApplicationContext(), ReportHelper.contentRequestCode(), contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    private void hideNotification() {
        // Removes the notification as well as leaving the foreground state.
        stopForeground(true);
        isShowing = false;
    }

    /**
     * Starts counting and records it in state and the preferences, and flips the button to pause;
     * it does not repost the notification, which is left to the caller (start via
     * showNotification, the receiver via updateNotification).
     */
    private void startTimer() {
        chrono.start();
        state.putBoolean("ChronoStarted2", true);
        state.putLong("ChronoStartTime2", chrono.getStartTime());
        pauseAction.icon = R.drawable.ic_pause_white_24px;
        pauseAction.title = getString(R.string.loc_toPause_2);

        if (isModern) {
            resumeNotificationTimer();
        } else {
            // Older platforms get a refresh one second from now, which the ticker then keeps
            // repeating.
            ticker.sendMessageDelayed(Message.obtain(ticker, 2), 1000);
        }

        saveRunning();
    }

    private void pauseTimer() {
        chrono.pause();
        state.putBoolean("ChronoStarted2", false);

        // The elapsed time goes into one pair and the other pair is zeroed: an LDC session of
        // 2:15:30 stores Hours 0, Minutes 0, HoursLDC 2, MinutesLDC 15 and Seconds 30.
        final DateUtils.TimeOfDay elapsed = chrono.getElapsedParts();
        if (isLdc) {
            state.putInt("Hours", 0);
            state.putInt("Minutes", 0);
            state.putInt("HoursLDC", elapsed.hours);
            state.putInt("MinutesLDC", elapsed.minutes);
        } else {
            state.putInt("Hours", elapsed.hours);
            state.putInt("Minutes", elapsed.minutes);

            state.putInt("HoursLDC", 0);
            state.putInt("MinutesLDC", 0);
        }
        state.putInt("Seconds", elapsed.seconds);

        pauseAction.icon = R.drawable.ic_play_arrow_white_24px;
        pauseAction.title = getString(R.string.loc_toStart_2);

        if (isModern) {
            pauseNotificationTimer();
        } else {
            // Dropping the pending tick ends the once-a-second refresh loop.
            ticker.removeMessages(2);
        }

        saveStopped();
    }

    // refreshes the notification every second on older platforms
    private Handler ticker = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateNotification();

            if (isShowing) {
                sendMessageDelayed(Message.obtain(this, 2), 1000);
            }
        }
    };

    private String getElapsedText() {
        return chrono.getElapsedParts().formatClock();
    }

    private void attachActionReceiver() {
        if (receiver == null) {
            // Chrono toggles the stopwatch, while Placements and Videos raise their count by one
            // in state, repost the notification and persist the new value.
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();
                    if (action.equals(Chrono)) {
                        if (chrono.isRunning()) {
                            pauseTimer();
                        } else {
                            startTimer();
                        }
                        updateNotification();
                    } else if (action.equals(Placements)) {
                        // For example, 3 placements become 4, and savePlacements writes 4 to the
                        // preferences.
                        state.putInt("Placements", getPlacements() + 1);
                        updateNotification();
                        savePlacements();
                    } else if (action.equals(Videos)) {
                        state.putInt("Video", getVideos() + 1);
                        updateNotification();
                        saveVideos();
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction(Chrono);
            filter.addAction(Placements);
            filter.addAction(Videos);

            // Registered once; a second call leaves the existing receiver in place.
            registerReceiver(receiver, filter, ACTIONS_PERMISSION, null);
        }
    }

    private void detachActionReceiver() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private int getPlacements() {
        return state.getInt("Placements");
    }

    private int getVideos() {
        return state.getInt("Video");
    }

    /**
     * isShowing becomes true only after the first post, so the ticker keeps running only once the
     * notification is up.
     */
    public void showNotification() {
        Log.d(TAG, "showing notification");
        updateNotification();
        isShowing = true;
    }

    /**
     * Persists the start time when running, and on modern platforms moves the notification
     * chronometer base to the new elapsed time.
     */
    private void syncTimer() {
        if (chrono.isRunning()) {
            saveRunning();
        }

        if (isNotificationShown() && isModern) {
            updateElapsedTime();
            updateNotification();
        }
    }

    // pref
    private SharedPreferences.Editor editor = null;

    @SuppressLint("CommitPrefEdits")
    private void openPrefsEditor() {
        // The preferences file is chosen from publisherState as it stands when the editor is
        // opened.
        final SharedPreferences pref = ServiceDetailSave.getRecordPreferences(this, publisherState);
        editor = pref.edit();
    }

    /**
     * apply writes the changes to disk asynchronously without blocking the caller.
     */
    private void saveRunning() {
        if (editor != null) {
            editor.putLong("ChronoStartTime2", chrono.getStartTime());
            editor.putBoolean("ChronoStarted2", true);
            editor.putBoolean("IsLDC", isLdc);
            editor.apply();
        }
    }

    /**
     * Writes the same time fields pauseTimer puts into state, so the preferences and the Bundle
     * agree after a pause.
     */
    private void saveStopped() {
        if (editor != null) {
            final DateUtils.TimeOfDay elapsed = chrono.getElapsedParts();
            if (isLdc) {
                editor.putInt("Hours", 0);
                editor.putInt("Minutes", 0);
                editor.putInt("HoursLDC", elapsed.hours);
                editor.putInt("MinutesLDC", elapsed.minutes);
            } else {
                editor.putInt("Hours", elapsed.hours);
                editor.putInt("Minutes", elapsed.minutes);

                editor.putInt("HoursLDC", 0);
                editor.putInt("MinutesLDC", 0);
            }

            editor.putInt("Seconds", elapsed.seconds);
            editor.putBoolean("ChronoStarted2", false);
            editor.apply();
        }
    }

    private void savePlacements() {
        if (editor != null) {
            editor.putInt("Placements", getPlacements());
            editor.apply();
        }
    }

    private void saveVideos() {
        if (editor != null) {
            editor.putInt("Video", getVideos());
            editor.apply();
        }
    }

    /**
     * Starts false; buildNotification in onCreate sets it before any update reads it.
     */
    private boolean notifiedLdc = false;

    // public
    public void setHoursMinutes(int h, int m) {
        // Sets elapsed hours and minutes, then syncs the preferences and the notification.
        chrono.setElapsedPartial(h, m);
        syncTimer();
    }

    public void restoreState(Bundle data) {
        state = data;
        // LDC mode holds if the flag is set or any LDC time is stored: with IsLDC absent, HoursLDC
        // 0 and MinutesLDC 20, isLdc is true.
        isLdc = data.getBoolean("IsLDC", false) || data.getInt("HoursLDC") > 0 || data.getInt("MinutesLDC") > 0;
        // A shown notification is reposted now on modern platforms or when stopped; a running
        // older-platform timer is refreshed by the ticker within a second.
        if (isNotificationShown() && (isModern || !chrono.isRunning())) {
            updateNotification();
        }

        // The editor is opened only once, and only for a record Bundle without an _id, whose
        // getLong then returns the -1 default.
        if (editor == null && data.getLong("_id", -1) == -1) {
            openPrefsEditor();
        }
    }

    public void setPublisherState(ReportHelper.PublisherState publisherState) {
        this.publisherState = publisherState;
        // contentIntent exists from onCreate onward, so the publisher can be set as soon as the
        // service is bound.
        publisherState.putIntoIntent(contentIntent);
    }

    public void start() {
        startTimer();
        showNotification();
    }

    public void pause() {
        pauseTimer();
        updateNotification();
    }

    /**
     * Pausing first writes the final time into state and the preferences before state is dropped;
     * restoreState must supply a Bundle again before start, which writes into state.
     */
    public void stop() {
        pauseTimer();
        state = null;
        hideNotification();
    }

    /**
     * Only the stopwatch is reset; the Bundle and stored preferences keep their values.
     */
    public void reset() {
        Log.d(TAG, "reset");
        chrono.reset();
    }

    public boolean isRunning() {
        return chrono.isRunning();
    }

    public boolean isNotificationShown() {
        return isShowing;
    }

    public Bundle getState() {
        return state;
    }

    public DateUtils.TimeOfDay getTimeData() {
        return chrono.getElapsedParts();
    }

    /**
     * The pair read depends on isLdc, so restoreState must run first; with no state this does
     * nothing.
     */
    public void restoreTime() {
        if (this.state != null) {
            final int seconds = this.state.getInt("Seconds");

            final int hours;
            final int minutes;
            if (isLdc) {
                hours = this.state.getInt("HoursLDC");
                minutes = this.state.getInt("MinutesLDC");
            } else {
                hours = this.state.getInt("Hours");
                minutes = this.state.getInt("Minutes");
            }

            chrono.setElapsed(hours, minutes, seconds);
            syncTimer();
        }
    }

    // lifecycle
    private LocalBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "bound");

        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "created");

        isModern = AppUtils.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP;

        // start - pause
        Intent pauseIntent = new Intent(Chrono);
        // Each button fires a broadcast carrying its action string, with its own request code from
        // ReportHelper.
        PendingIntent pausePending = PendingIntent.getBroadcast(this, ReportHelper.chronoRequestCode(), pauseIntent, 0);
        pauseAction = new NotificationCompat.Action(R.drawable.ic_pause_white_24px, getString(R.string.loc_toPause_2), pausePending);

        Intent placementsIntent = new Intent(Placements);
        PendingIntent placementsPending = PendingIntent.getBroadcast(this, ReportHelper.placementsRequestCode(), placementsIntent, 0);
        Intent videoIntent = new Intent(Videos);
        PendingIntent videoPending = PendingIntent.getBroadcast(this, ReportHelper.videosRequestCode(), videoIntent, 0);

        final String placementsText;
        final String videoText;
        // From Nougat the button labels get a leading plus sign.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            placementsText = "+ ".concat(getString(R.string.loc_Placements_short));
            videoText = "+ ".concat(getString(R.string.loc_Video_short));
        } else {
            placementsText = getString(R.string.loc_Placements_short);
            videoText = getString(R.string.loc_Video_short);
        }

        placementsAction = new NotificationCompat.Action(R.drawable.ic_add_white_24px, placementsText, placementsPending);
        videoAction = new NotificationCompat.Action(R.drawable.ic_add_white_24px, videoText, videoPending);

        // The receiver is registered before any notification with these buttons is posted.
        attachActionReceiver();

        chrono = new Stopwatch();

        contentIntent = new Intent(this, ServiceDetailSave.class);
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Building here means updateNotification always finds a builder; nothing is shown until
        // showNotification.
        buildNotification();
    }

    @Override
    public void onDestroy() {
        // Clears pending ticks so the Handler does not call into a destroyed service, then
        // unregisters the receiver.
        ticker.removeMessages(2);
        detachActionReceiver();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service if it is killed; the start intent itself is
        // ignored.
        return START_STICKY;
    }
}
