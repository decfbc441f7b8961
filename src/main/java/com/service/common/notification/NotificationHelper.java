/*
 * Creates notification channels and builds notifications with one call chain that works on every
 * API level. From API 26 the channel helpers register a low- or high-importance channel; below
 * that they return null. NotificationBuilder decides once, in its constructor, whether to use the
 * platform Notification.Builder (API 26 and later) or NotificationCompat.Builder. Each setter then
 * forwards to whichever of the two is set and returns this, so calls can be chained before
 * build().
 */
package com.service.common.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.List;

public class NotificationHelper {

    /**
     * name is a string resource id; returns null below API 26, where channels do not exist.
     */
    public static NotificationChannel createLowChannel(Context context, String id, int name) {
        NotificationChannel channel = null;

        if (Build.VERSION.SDK_INT >= 26) {
            channel = new NotificationChannel(id, context.getString(name),
                    NotificationManager.IMPORTANCE_LOW);

            // Public lockscreen visibility shows the full notification content on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager manager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);

            manager.createNotificationChannel(channel);
        }

        return channel;
    }

    /**
     * Same as createLowChannel, but with high importance, lights and vibration.
     */
    public static NotificationChannel createAlertChannel(Context context, String id, int name) {
        NotificationChannel channel = null;

        if (Build.VERSION.SDK_INT >= 26) {
            channel = new NotificationChannel(id, context.getString(name),
                    NotificationManager.IMPORTANCE_HIGH);

            // Configure the notification channel.
            channel.enableLights(true);

            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager manager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);

            manager.createNotificationChannel(channel);
        }

        return channel;
    }

    @SuppressLint("NewApi")
    public static class NotificationBuilder {
        private Notification.Builder builder = null;
        private NotificationCompat.Builder compatBuilder = null;

        // Creates a low-importance channel and builds on it.
        public NotificationBuilder(Context context, String id, int name) {
            // Below API 26 the channel is null, which is harmless because only the API 26 branch
            // reads it.
            this(context, createLowChannel(context, id, name));
        }

        public NotificationBuilder(Context context, NotificationChannel channel) {
            if (Build.VERSION.SDK_INT >= 26) {
                // On API 26 and later the channel must be non-null, since its id is read here.
                builder = new Notification.Builder(context, channel.getId());
            } else {
                compatBuilder = new NotificationCompat.Builder(context);
            }
        }

        public Notification build() {
            // Builds with whichever builder the constructor created.
            if (builder != null)
                return builder.build();
            return compatBuilder.build();
        }

        @SuppressLint("NewApi")
        public NotificationBuilder setSmallIcon(int res) {
            if (builder != null) {
                builder.setSmallIcon(res);
                return this;
            }
            compatBuilder.setSmallIcon(res);
            return this;
        }

        public NotificationBuilder setProgress(int max, int progress, boolean indeterminate) {
            if (builder != null) {
                builder.setProgress(max, progress, indeterminate);
                return this;
            }
            compatBuilder.setProgress(max, progress, indeterminate);
            return this;
        }

        public NotificationBuilder setWhen(long when) {
            if (builder != null) {
                builder.setWhen(when);
                return this;
            }
            compatBuilder.setWhen(when);
            return this;
        }

        public NotificationBuilder setContentIntent(PendingIntent intent) {
            if (builder != null) {
                builder.setContentIntent(intent);
                return this;
            }
            compatBuilder.setContentIntent(intent);
            return this;
        }

        public NotificationBuilder setLargeIcon(Bitmap icon) {
            if (builder != null) {
                builder.setLargeIcon(icon);
                return this;
            }
            compatBuilder.setLargeIcon(icon);
            return this;
        }

        @SuppressLint("NewApi")
        public NotificationBuilder addAction(NotificationCompat.Action action) {
            if (builder != null) {
                // The platform builder receives only the action's icon, title and intent; other
                // fields of the compat Action are not passed on.
                builder.addAction(action.getIcon(), action.getTitle(), action.getActionIntent());
                return this;
            }
            compatBuilder.addAction(action);
            return this;
        }

        @SuppressLint("NewApi")
        public NotificationBuilder setContentTitle(CharSequence text) {
            if (builder != null) {
                builder.setContentTitle(text);
                return this;
            }
            compatBuilder.setContentTitle(text);
            return this;
        }

        @SuppressLint("NewApi")
        public NotificationBuilder setContentText(String text) {
            if (builder != null) {
                builder.setContentText(text);
                return this;
            }
            compatBuilder.setContentText(text);
            return this;
        }

        public NotificationBuilder setInboxLines(List<String> lines) {

            // A null list leaves the current style unchanged.
            if (lines != null) {

                if (builder != null) {
                    Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
                    for (String s : lines) {
                        inboxStyle.addLine(s);
                    }

                    // setStyle replaces any earlier style, so of setInboxLines and setBigText the
                    // later call wins.
                    builder.setStyle(inboxStyle);
                    return this;
                }

                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                for (String s : lines) {
                    inboxStyle.addLine(s);
                }

                compatBuilder.setStyle(inboxStyle);
            }

            return this;
        }

        public NotificationBuilder setAutoCancel(boolean autoCancel) {
            // With autoCancel true, the notification is dismissed when the user taps it.
            if (builder != null) {
                builder.setAutoCancel(autoCancel);
                return this;
            }
            compatBuilder.setAutoCancel(autoCancel);
            return this;
        }

        @SuppressLint("NewApi")
        public NotificationBuilder setColor(int color) {
            if (builder != null) {
                builder.setColor(color);
                return this;
            }
            compatBuilder.setColor(color);
            return this;
        }

        @SuppressLint("NewApi")
        public NotificationBuilder setTicker(CharSequence text) {
            if (builder != null) {
                builder.setTicker(text);
                return this;
            }
            compatBuilder.setTicker(text);
            return this;
        }

        public NotificationBuilder setGroup(String key) {
            if (builder != null) {
                builder.setGroup(key);
                return this;
            }
            compatBuilder.setGroup(key);
            return this;
        }

        public NotificationBuilder setShowWhen(boolean show) {
            if (builder != null) {
                builder.setShowWhen(show);
                return this;
            }
            compatBuilder.setShowWhen(show);
            return this;
        }

        public NotificationBuilder setPriority(int pi) {
            // On API 26 and later the channel's importance governs how the notification is shown.
            if (builder != null) {
                builder.setPriority(pi);
                return this;
            }
            compatBuilder.setPriority(pi);
            return this;
        }

        public NotificationBuilder setCategory(String category) {
            if (builder != null) {
                builder.setCategory(category);
                return this;
            }
            compatBuilder.setCategory(category);
            return this;
        }

        public NotificationBuilder setUsesChronometer(boolean uc) {
            // The chronometer counts from the time given to setWhen.
            if (builder != null) {
                builder.setUsesChronometer(uc);
                return this;
            }
            compatBuilder.setUsesChronometer(uc);
            return this;
        }

        public NotificationBuilder setOngoing(boolean ongoing) {
            // An ongoing notification cannot be swiped away by the user.
            if (builder != null) {
                builder.setOngoing(ongoing);
                return this;
            }
            compatBuilder.setOngoing(ongoing);
            return this;
        }

        public NotificationBuilder setSubText(String text) {
            if (builder != null) {
                builder.setSubText(text);
                return this;
            }
            compatBuilder.setSubText(text);
            return this;
        }

        // The text shown in full when the notification is expanded.
        public NotificationBuilder setBigText(String text) {
            if (builder != null) {
                // Like setInboxLines, this replaces any style set earlier.
                builder.setStyle(new Notification.BigTextStyle().bigText(text));
                return this;
            }
            compatBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
            return this;
        }

        // On API 26+ the notification is posted on this channel, which must already exist.
        public NotificationBuilder setChannelId(String channelId) {
            if (builder != null) {
                builder.setChannelId(channelId);
                return this;
            }
            compatBuilder.setChannelId(channelId);
            return this;
        }
    }
}
