package com.service.common.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.a.am;
import android.support.v7.app.q;

import java.util.List;

/**
 * Channel helpers, plus a builder that wraps Notification.Builder on API 26+ and the compat
 * builder below that.
 */
public class NotificationHelper {

    public static NotificationChannel createLowChannel(Context context, String id, int name) {
        NotificationChannel channel = null;

        // Below API 26 there are no channels and null is returned.
        if (Build.VERSION.SDK_INT >= 26) {
            channel = new NotificationChannel(id, context.getString(name),
                    NotificationManager.IMPORTANCE_LOW);

            // Public visibility shows the full content on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager manager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Calling this again with an existing id does not change that channel's importance.
            manager.createNotificationChannel(channel);
        }

        return channel;
    }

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
        private q.b compatBuilder = null;

        // Creates a low-importance channel and builds on it.
        public NotificationBuilder(Context context, String id, int name) {
            // Below API 26 the channel is null, and the other constructor never touches it in that
            // case.
            this(context, createLowChannel(context, id, name));
        }

        public NotificationBuilder(Context context, NotificationChannel channel) {
            // On API 26+ channel must be non-null, because its id is read here.
            if (Build.VERSION.SDK_INT >= 26) {
                builder = new Notification.Builder(context, channel.getId());
            } else {
                compatBuilder = new q.b(context);
            }
        }

        public Notification build() {
            if (builder != null)
                return builder.build();
            // Exactly one builder is non-null, chosen by SDK level at construction.
            return compatBuilder.a();
        }

        @SuppressLint("NewApi")
        public NotificationBuilder setSmallIcon(int res) {
            if (builder != null) {
                builder.setSmallIcon(res);
                return this;
            }
            compatBuilder.a(res);
            return this;
        }

        public NotificationBuilder setProgress(int max, int progress, boolean indeterminate) {
            if (builder != null) {
                builder.setProgress(max, progress, indeterminate);
                return this;
            }
            compatBuilder.a(max, progress, indeterminate);
            return this;
        }

        public NotificationBuilder setWhen(long when) {
            if (builder != null) {
                builder.setWhen(when);
                return this;
            }
            compatBuilder.a(when);
            return this;
        }

        public NotificationBuilder setContentIntent(PendingIntent intent) {
            if (builder != null) {
                builder.setContentIntent(intent);
                return this;
            }
            compatBuilder.a(intent);
            return this;
        }

        public NotificationBuilder setLargeIcon(Bitmap icon) {
            if (builder != null) {
                builder.setLargeIcon(icon);
                return this;
            }
            compatBuilder.a(icon);
            return this;
        }

        @SuppressLint("NewApi")
        public NotificationBuilder addAction(am.a action) {
            if (builder != null) {
                // The platform builder takes the action's three parts separately.
                builder.addAction(action.a(), action.b(), action.c());
                return this;
            }
            compatBuilder.a(action);
            return this;
        }

        @SuppressLint("NewApi")
        public NotificationBuilder setContentTitle(CharSequence text) {
            if (builder != null) {
                builder.setContentTitle(text);
                return this;
            }
            compatBuilder.a(text);
            return this;
        }

        @SuppressLint("NewApi")
        public NotificationBuilder setContentText(String text) {
            if (builder != null) {
                builder.setContentText(text);
                return this;
            }
            compatBuilder.b((CharSequence) text);
            return this;
        }

        public NotificationBuilder setInboxLines(List<String> lines) {

            // A null list leaves the current style untouched.
            if (lines != null) {

                if (builder != null) {
                    Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
                    for (String s : lines) {
                        inboxStyle.addLine(s);
                    }

                    builder.setStyle(inboxStyle);
                    return this;
                }

                // The compat path builds an equivalent inbox style with the same lines.
                am.f inboxStyle = new am.f();
                for (String s : lines) {
                    inboxStyle.a(s);
                }

                compatBuilder.a(inboxStyle);
            }

            return this;
        }

        public NotificationBuilder setAutoCancel(boolean autoCancel) {
            if (builder != null) {
                builder.setAutoCancel(autoCancel);
                return this;
            }
            compatBuilder.d(autoCancel);
            return this;
        }

        @SuppressLint("NewApi")
        public NotificationBuilder setColor(int color) {
            if (builder != null) {
                builder.setColor(color);
                return this;
            }
            compatBuilder.c(color);
            return this;
        }

        @SuppressLint("NewApi")
        public NotificationBuilder setTicker(CharSequence text) {
            if (builder != null) {
                builder.setTicker(text);
                return this;
            }
            compatBuilder.c(text);
            return this;
        }

        public NotificationBuilder setGroup(String key) {
            if (builder != null) {
                builder.setGroup(key);
                return this;
            }
            compatBuilder.b(key);
            return this;
        }

        public NotificationBuilder setShowWhen(boolean show) {
            if (builder != null) {
                builder.setShowWhen(show);
                return this;
            }
            compatBuilder.a(show);
            return this;
        }

        public NotificationBuilder setPriority(int pi) {
            if (builder != null) {
                builder.setPriority(pi);
                return this;
            }
            compatBuilder.b(pi);
            return this;
        }

        public NotificationBuilder setCategory(String category) {
            if (builder != null) {
                builder.setCategory(category);
                return this;
            }
            compatBuilder.a(category);
            return this;
        }

        public NotificationBuilder setUsesChronometer(boolean uc) {
            if (builder != null) {
                builder.setUsesChronometer(uc);
                return this;
            }
            compatBuilder.b(uc);
            return this;
        }

        public NotificationBuilder setOngoing(boolean ongoing) {
            if (builder != null) {
                builder.setOngoing(ongoing);
                return this;
            }
            compatBuilder.c(ongoing);
            return this;
        }
    }
}
