/*
 * Connects a Flutter engine to the host activity. On attach, it checks the archive gate, registers
 * the generated plugins and logs whether two of them are present. It then records the engine in a
 * shared registry and puts method channels and request objects on the activity's fields. On
 * detach, it undoes that wiring on the same fields, answers any pending Dart results before
 * clearing them, and finally calls release on the activity. ArchiveStore is the shared state: its
 * initialized flag must be true before attach, and its engineRegistry map is only touched while
 * synchronized on the registry.
 */
package app.archive

import android.util.Log
import app.auth.OAuthSession
import app.channel.ChannelHandler
import app.dispatch.Dispatcher
import com.beltadex.beltadex.MainActivity
import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant
import io.flutter.plugins.pathprovider.PathProviderPlugin
import io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin

class ArchivePlugin : FlutterFragment() {

    override fun onAttachedToEngine(flutterEngine: FlutterEngine) {
        // check throws IllegalStateException when the gate is not ready, so nothing reaches
        // super.onAttachedToEngine in that case.
        check(ArchiveStore.initialized) { "Archive gate must precede engine registration" }
        super.onAttachedToEngine(flutterEngine)
        // requireActivity throws if the fragment has no activity, and the cast throws if the host
        // is not MainActivity.
        val activity = requireActivity() as MainActivity
        // The gate is checked again after super returns, so the generated plugins are registered
        // only if it still holds here.
        check(ArchiveStore.initialized) { "Archive gate must finish before plugin registration" }
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        // The plugins map is keyed by plugin class. These two flags are only logged, and nothing
        // below depends on them.
        val sharedPluginPresent = flutterEngine.plugins.map.containsKey(
            SharedPreferencesPlugin::class.java,
        )
        val pathProviderPresent = flutterEngine.plugins.map.containsKey(
            PathProviderPlugin::class.java,
        )
        Log.i(
            "SampleArchive",
            "SAMPLE_ARCHIVE plugins_registered gate_ready=${ArchiveStore.initialized} " +
                "shared_preferences=$sharedPluginPresent path_provider=$pathProviderPresent",
        )

        // The listener is attached only the first time an engine is registered.
        val registry = ArchiveStore.engineRegistry
        // put returns the previous value, so null means the engine was not yet in the map. Doing
        // this under synchronized makes the lookup and the insert one step when attaches overlap.
        val firstRegistration = synchronized(registry) {
            registry.engines.put(flutterEngine, true) == null
        }
        if (firstRegistration) {
            flutterEngine.lifecycleListeners.add(EngineCleanup(flutterEngine, 0))
        }

        activity.homeArchiveChannel = ChannelHandler(
            flutterEngine.dartExecutor.messenger,
            "beltadex/home_archive",
        ).apply {
            setMethodHandler(Dispatcher(activity, 7, flutterEngine))
        }
        // If the OAuthSession constructor throws, the field stays null, and the detach path skips
        // its cleanup through the null-safe let.
        activity.oauthSession = try {
            OAuthSession(activity, flutterEngine.dartExecutor.messenger)
        } catch (_: Exception) {
            null
        }

        activity.systemShareChannel = ChannelHandler(
            flutterEngine.dartExecutor.messenger,
            "beltadex/system_share",
        ).apply { setMethodHandler(ActivityCallHandler(activity, 0)) }

        // Reset to false on every attach, while onDetachedFromEngine ends by calling release on
        // the activity.
        activity.released = false

        activity.nativeTtsChannel = ChannelHandler(
            flutterEngine.dartExecutor.messenger,
            "com.beltadex.beltadex/native_tts",
        ).apply { setMethodHandler(ActivityCallHandler(activity, 1)) }

        activity.permissionRequest = NotificationSettingsChannel(
            activity,
            flutterEngine.dartExecutor.messenger,
            0,
        )

        activity.speechRecognitionRequest = NotificationSettingsChannel(
            activity,
            flutterEngine.dartExecutor.messenger,
            1,
        )

        // Any loader left from an earlier attach is cancelled before the new one replaces it.
        activity.imagePickRequest?.cancel()
        activity.imagePickRequest = ReadingFileLoader(
            activity,
            flutterEngine.dartExecutor.messenger,
        )

        activity.profileChannel = ChannelHandler(
            flutterEngine.dartExecutor.messenger,
            "com.beltadex.beltadex/profile",
        ).apply { setMethodHandler(ActivityCallHandler(activity, 2)) }

        activity.networkClassChannel = ChannelHandler(
            flutterEngine.dartExecutor.messenger,
            "com.beltadex.beltadex/network_class",
        ).apply { setMethodHandler(ActivityCallHandler(activity, 3)) }

        // Unlike the other channels, this one is built from the activity itself. Detach stops its
        // listening and clears the handler on its secondary.
        activity.activityChannel = ChannelHandler(activity, flutterEngine.dartExecutor.messenger)

        activity.appUpdateChannel = ChannelHandler(
            flutterEngine.dartExecutor.messenger,
            "com.beltadex.beltadex/app_update",
        ).apply { setMethodHandler(ActivityCallHandler(activity, 4)) }

        activity.testerFeedbackChannel = ChannelHandler(
            flutterEngine.dartExecutor.messenger,
            "com.beltadex.beltadex/tester_feedback",
        ).apply { setMethodHandler(ActivityCallHandler(activity, 5)) }

        activity.linkChannel = ChannelHandler(
            flutterEngine.dartExecutor.messenger,
            "com.beltadex.beltadex/deep_link",
        ).apply { setMethodHandler(ActivityCallHandler(activity, 6)) }
    }

    /**
     * The safe cast means that, without a MainActivity, all field cleanup is skipped but super is
     * still called.
     */
    override fun onDetachedFromEngine(flutterEngine: FlutterEngine) {
        (activity as? MainActivity)?.let { a ->
            a.homeArchiveChannel?.setMethodHandler(null)
            a.homeArchiveChannel = null
            a.oauthSession?.let { s ->
                val signal = s.cancellationSignal
                s.finishWithError("oauth_cancelled")
                signal?.cancel()
                s.channel.setMethodHandler(null)
            }
            a.oauthSession = null
            a.permissionRequest?.let { p ->
                p.channel.setMethodHandler(null)
                // A waiting Dart caller gets an error instead of no reply. Nulling the field
                // afterwards keeps it from being answered twice.
                p.pendingResult?.error(
                    "activity_disposed",
                    "Notification permission request was interrupted.",
                    null,
                )
                p.pendingResult = null
            }
            a.permissionRequest = null
            a.speechRecognitionRequest?.let { s ->
                s.channel.setMethodHandler(null)
                // Speech recognition answers with a success map marking cancellation and a null
                // transcript, not with an error.
                s.pendingResult?.success(
                    mapOf(
                        "status" to "cancelled",
                        "transcript" to null,
                    ),
                )
                s.pendingResult = null
            }
            a.speechRecognitionRequest = null
            // Pending picker callbacks are settled with empty answers: null for the avatar, and an
            // empty list for multiple images.
            a.avatarCallback?.success(null)
            a.avatarCallback = null
            a.imagePickRequest?.cancel()
            a.imagePickRequest = null
            a.multiImageCallback?.success(emptyList<Any>())
            a.multiImageCallback = null
            a.profileChannel?.setMethodHandler(null)
            a.profileChannel = null
            a.appUpdateChannel?.setMethodHandler(null)
            a.appUpdateChannel = null
            a.testerFeedbackChannel?.setMethodHandler(null)
            a.testerFeedbackChannel = null
            a.systemShareChannel?.setMethodHandler(null)
            a.systemShareChannel = null
            a.networkClassChannel?.setMethodHandler(null)
            a.networkClassChannel = null
            a.activityChannel?.let { r ->
                r.stopListening()
                (r.secondary as ChannelHandler).setMethodHandler(null)
            }
            a.activityChannel = null
            a.linkChannel?.setMethodHandler(null)
            a.linkChannel = null
            a.nativeTtsChannel?.setMethodHandler(null)
            a.nativeTtsChannel = null
            a.release()
        }
        // super runs only after every handler and pending result above has been cleared.
        super.onDetachedFromEngine(flutterEngine)
    }
}
