package app.archive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.beltadex.beltadex.MainActivity;

import java.util.Set;

import kotlin.Pair;

/** The learning reminder notification channel, and the notifications posted on it. */
public final class NotificationChannelInitializer {
    public static final String CHANNEL_ID = "beltadex_learning_reminders";

    private NotificationChannelInitializer() {
    }

    /**
     * First: whether the app may post notifications. Second: whether the reminder channel is
     * enabled; a channel not created yet counts as enabled, because posting creates it.
     */
    public static Pair<Boolean, Boolean> getNotificationState(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        boolean channelEnabled = true;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = manager.getNotificationChannel(CHANNEL_ID);
            channelEnabled = channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        return new Pair<>(manager.areNotificationsEnabled(), channelEnabled);
    }

    /**
     * Posts one notification per slot id with the title and body of content; an empty body is
     * left out. Tapping it opens MainActivity.
     */
    public static void showReminder(Context context, ReminderSlot slot, Set<?> kinds, Pair<String, String> content) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Learning reminders", NotificationManager.IMPORTANCE_DEFAULT));
            }
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent open = new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int requestCode = slot.id.hashCode() & Integer.MAX_VALUE;
        builder.setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(content.getFirst())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, requestCode, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        if (!content.getSecond().isEmpty()) {
            builder.setContentText(content.getSecond());
        }
        manager.notify(slot.id, 0, builder.build());
    }
}
