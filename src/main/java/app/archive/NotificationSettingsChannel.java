/*
 * Binds a method channel for the activity and answers notification-related queries. The
 * constructor picks the channel name from kind and installs an ArchiveDispatcher with a matching
 * code, given this object. getPermissionStatus builds a status map from getPostNotificationsStatus
 * and the notification state. openNotificationSettings launches the system settings screen and
 * reports success or error through the given Result. createSpeechIntent builds a speech recognizer
 * intent.
 */
package app.archive;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import app.channel.ChannelHandler;
import app.channel.Result;
import com.beltadex.beltadex.MainActivity;
import messaging.MessageChannel;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import java.util.LinkedHashMap;

public final class NotificationSettingsChannel {
    public Result pendingResult;
    public final MainActivity activity;
    public final ChannelHandler channel;

    public NotificationSettingsChannel(MainActivity activity, MessageChannel messenger, int kind) {
        // Kind 1 binds the speech recognizer channel; any other kind binds the reminders channel.
        switch (kind) {
            case 1:
                this.activity = activity;
                channel = new ChannelHandler(messenger, "beltadex/speech_recognizer");
                channel.setMethodHandler(new ArchiveDispatcher(1, this));
                return;
            default:
                this.activity = activity;
                channel = new ChannelHandler(messenger, "com.beltadex.beltadex/reminders_v14");
                channel.setMethodHandler(new ArchiveDispatcher(0, this));
                return;
        }
    }

    public static Intent createSpeechIntent(String prompt) {
        Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
        intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
        intent.putExtra("android.speech.extra.LANGUAGE", "en-US");
        // A null or blank prompt is omitted rather than sent as an empty extra.
        if (prompt != null && !StringsKt.isBlank(prompt)) {
            intent.putExtra("android.speech.extra.PROMPT", prompt);
        }
        return intent;
    }

    public LinkedHashMap<String, Object> getPermissionStatus() {
        // mapCapacity(3) sizes the map for the three initial pairs; the map still grows for the
        // two entries added afterward, and insertion order keeps the keys in this sequence.
        LinkedHashMap<String, Object> values = new LinkedHashMap<>(MapsKt.mapCapacity(3));
        MapsKt.putAll(values, new Pair[]{
                new Pair("availability", "available"),
                new Pair("permissionStatus", getPostNotificationsStatus()),
                new Pair("canOpenSystemSettings", true)
        });
        // The pair is stored as notificationsEnabled from its first value, then channelEnabled
        // from its second.
        Pair<Boolean, Boolean> notificationState =
                NotificationChannelInitializer.getNotificationState(activity);
        values.put("notificationsEnabled", notificationState.getFirst());
        values.put("channelEnabled", notificationState.getSecond());
        return values;
    }

    public void openNotificationSettings(Result result) {
        try {
            Intent intent;
            // Android O (API 26) has the per-app notification settings screen; older versions fall
            // back to the app details page for this package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            } else {
                intent = new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName()));
            }
            activity.startActivity(intent);
            result.success(null);
        } catch (Exception error) {
            // Any failure, such as no activity handling the intent, is reported as
            // settings_unavailable instead of propagating.
            result.error(
                    "settings_unavailable",
                    error.getMessage(),
                    null);
        }
    }

    public String getPostNotificationsStatus() {
        // Before Android 13 (TIRAMISU), posting notifications needs no runtime permission, so the
        // status counts as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return "granted";
        }

        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            return "granted";
        }

        // Without the recorded request flag, a denial could not be told apart from never having
        // asked, since the rationale check is false in both cases.
        boolean requested = activity
                .getSharedPreferences(
                        "beltadex_v14_reminder_permission",
                        Context.MODE_PRIVATE)
                .getBoolean("post_notifications_requested", false);
        if (!requested) {
            return "notRequested";
        }
        // After a request, a true rationale means a plain denial that can be asked again; false
        // means the system will no longer show the prompt.
        return activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
                ? "denied"
                : "permanentlyDenied";
    }
}
