/*
 * Plays one of several roles picked by kind, casting payload to the type that role needs on every
 * call, so a mismatched payload fails with a ClassCastException at the entry point. write copies a
 * string, an unescaped XML value, a file or a byte buffer into a digest stream; create builds a
 * Backend from container lookups; send posts a gzip-compressed JSON request and turns the outcome
 * into an HttpResponse; onMethodCall answers channel calls for notifications, speech,
 * connectivity, file picking and sensors; onEvent forwards to a sink. The notification, speech and
 * picker branches share one rule: a Result parked in pendingResult blocks a second request until
 * it is cleared.
 */
package app.archive

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import app.dispatch.ComponentContainer
import app.dispatch.ComponentFactory
import app.dispatch.EventSubscriber
import app.dispatch.Qualifier
import com.google.android.datatransport.runtime.logging.Logging
import app.channel.ChannelHandler
import app.channel.Result
import core.NetworkInfoHolder
import messaging.MethodCall
import messaging.MethodCallHandler
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PushbackReader
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.security.DigestOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * kind selects the role and payload must match it. In onMethodCall, 0 is notifications, 1 is
 * speech, 27 is connectivity, 29 is the reading file and anything else is sensors. In write, 2 is a string, 3 is an XML reader, 4 is a file
 * and anything else is a byte buffer.
 */
class ArchiveDispatcher(val kind: Int, val payload: Any?) :
    MethodCallHandler,
    StreamWriter,
    ComponentFactory,
    EventSubscriber {

    // The payload type, and so what gets written, depends on kind.
    override fun write(stream: DigestOutputStream?) {
        when (kind) {
            // The whole string goes out as UTF-8 bytes in one write call.
            2 -> stream!!.write((payload as String).toByteArray(Charsets.UTF_8))
            3 -> {
                // The unescaped text goes through a UTF-8 writer over the digest stream, so the
                // digest sees the decoded characters, not the escaped source.
                ArchiveMigration.newUtf8Writer(stream!!).use { writer ->
                    ArchiveMigration.unescapeXmlValue(payload as PushbackReader, writer)
                    // After the value the reader must stand at the closing string tag; the throw
                    // happens inside use, so the writer is still closed.
                    if (ArchiveMigration.readTag(payload as PushbackReader) != "</string>") {
                        throw IOException("Unknown string grammar")
                    }
                }
            }
            4 -> {
                val file = payload as File
                // Both the buffered stream and the chunk buffer hold 1 shl 16 = 65536 bytes.
                file.inputStream().buffered(1 shl 16).use { input ->
                    val buffer = ByteArray(1 shl 16)
                    while (true) {
                        val count = input.read(buffer)
                        // A negative count means end of file; return leaves write at once, and use
                        // closes the file on the way out.
                        if (count < 0) return
                        // Only count bytes are written because the last chunk is usually partial:
                        // a 70000-byte file typically goes out as 65536 and then 4464 bytes.
                        stream!!.write(buffer, 0, count)
                    }
                }
            }
            else -> stream!!.write((payload as ByteArrayOutputStream).toByteArray())
        }
    }

    /**
     * Needs a non-null container and a Qualifier payload, which selects the executor handed to the
     * Backend.
     */
    override fun create(container: ComponentContainer?): Any {
        val payload = payload as Qualifier
        return Backend(
            container!!.get(Context::class.java) as Context,
            (container.get(NetworkInfoHolder::class.java) as NetworkInfoHolder).getKey(),
            container.getProvider(Qualifier.unqualified(EventDescriptor::class.java)),
            container.getSet(EventListenerMarker::class.java),
            container.getExecutor(payload),
        )
    }

    // Posts the gzip-compressed JSON body; connection failures map to 500, encoding failures to 400.
    @Throws(IOException::class)
    fun send(request: ConnectivityFactory?): HttpResponse {
        // Here payload must be RequestSettings, which supplies the read timeout and the encoder
        // configuration.
        val payload = payload as RequestSettings
        val url = request!!.getUrl() as URL
        val tag = Logging.getTag("CctTransportBackend")
        if (Log.isLoggable(tag, Log.INFO)) Log.i(tag, String.format("Making request to: %s", url))
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 30_000
        connection.readTimeout = payload.readTimeout
        connection.doOutput = true
        // Redirects are not followed; 301, 302 and 307 come back below with their Location so the
        // caller decides what to do.
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.setRequestProperty("User-Agent", "datatransport/3.3.0 android/")
        // The request body is gzip-compressed, and a gzip reply is accepted and decoded further
        // down.
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept-Encoding", "gzip")
        // The key header is added only when the request carries a non-null key.
        val apiKey = request.getApiKey() as String?
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        try {
            // The nested use blocks close the gzip stream first, which writes its trailer, and
            // then the connection's output, before the response is read.
            connection.outputStream.use { output ->
                GZIPOutputStream(output).use { recovered ->
                    val body = request.getBody() as RequestBody
                    val configuration = payload.encoderConfig!!.dataEncoder as JsonDataEncoder
                    // OutputStreamWriter without a charset uses the platform default charset.
                    val writer = BufferedWriter(OutputStreamWriter(recovered))
                    val encoder = JsonEncoder(writer, configuration.objectEncoders, configuration.valueEncoders, configuration.fallbackEncoder, configuration.ignoreNullValues)
                    encoder.encode(body)
                    encoder.finish()
                    // Flushing is needed because the BufferedWriter itself is never closed;
                    // without this the tail of the JSON could stay buffered when the gzip stream
                    // closes.
                    encoder.jsonWriter.flush()
                }
            }
        } catch (error: ConnectException) {
            Logging.e("CctTransportBackend", "Couldn't open connection, returning with 500", error)
            return HttpResponse(500, null, 0L)
        } catch (error: UnknownHostException) {
            Logging.e("CctTransportBackend", "Couldn't open connection, returning with 500", error)
            return HttpResponse(500, null, 0L)
        } catch (error: EncodeException) {
            Logging.e("CctTransportBackend", "Couldn't encode request, returning with 400", error)
            return HttpResponse(400, null, 0L)
        } catch (error: IOException) {
            Logging.e("CctTransportBackend", "Couldn't encode request, returning with 400", error)
            return HttpResponse(400, null, 0L)
        }
        // Only the write phase is guarded; failures while reading the status or body propagate as
        // IOException, as the @Throws declares.
        val responseCode = connection.responseCode
        val statusTag = Logging.getTag("CctTransportBackend")
        if (Log.isLoggable(statusTag, Log.INFO)) Log.i(statusTag, String.format("Status Code: %d", responseCode))
        Logging.d("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"))
        Logging.d("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"))
        // For example a 302 yields HttpResponse(302, URL(Location), 0) with no body read.
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            val location = connection.getHeaderField("Location")
            return HttpResponse(responseCode, URL(location), 0L)
        }
        // Every other non-200 code, including other 2xx codes, returns without parsing a body.
        if (responseCode != 200) {
            return HttpResponse(responseCode, null, 0L)
        }
        connection.inputStream.use { input ->
            val stream = if ("gzip" == connection.getHeaderField("Content-Encoding")) GZIPInputStream(input) else input
            stream.use { recovered ->
                BufferedReader(InputStreamReader(recovered)).use { reader ->
                    val response = ResponseParser.parse(reader)
                    // Returning from inside the nested use blocks closes the reader, the decoded
                    // stream and the input stream.
                    return HttpResponse(responseCode, null, response.waitMillis)
                }
            }
        }
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (kind) {
            0 -> {
                // Notification branch; each method below sends exactly one reply, except
                // requestPermission, which may park the result.
                val plugin = payload as NotificationSettingsChannel
                val scheduler = ReminderScheduler
                val activity = plugin.activity
                when (call.method) {
                    "configureDueOnly" -> {
                        try {
                            // A missing or non-map argument is thrown and turned into a
                            // due_only_failed error by the catch, like any other exception here.
                            val configuration = call.arguments as? Map<String, Any?> ?: throw IllegalStateException("Missing due-only configuration")
                            ReminderScheduler.applyConfig(activity.applicationContext, configuration)
                            result.success(null)
                        } catch (error: Exception) {
                            result.error("due_only_failed", error.message, null)
                        }
                    }
                    "updateFacts" -> {
                        try {
                            val arguments = call.arguments as? Map<String, Any?> ?: throw IllegalArgumentException("Missing reminder facts.")
                            val parsed = BeltaDexReminderFacts.fromMap(arguments)
                            // The preference write is locked on the scheduler object, so it cannot
                            // interleave with other code synchronized on the same object.
                            synchronized(scheduler) {
                                activity.applicationContext.getSharedPreferences("beltadex_v14_reminder_schedule", Context.MODE_PRIVATE)
                                    .edit()
                                    .putString("facts", parsed.toJson().toString())
                                    .apply()
                            }
                            result.success(null)
                        } catch (error: Exception) {
                            result.error("facts_failed", error.message, null)
                        }
                    }
                    "replaceSchedule" -> {
                        try {
                            val arguments = call.arguments as? Map<String, Any?> ?: throw IllegalArgumentException("Missing reminder schedule.")
                            val slotMaps = arguments["slots"] as? List<Any?> ?: throw IllegalArgumentException("Missing reminder slots.")
                            // All slots are parsed before saveSlots runs, so one bad entry fails
                            // the call with schedule_failed and nothing is saved.
                            val slots = slotMaps.map { raw ->
                                ReminderSlot.fromMap(raw as? Map<String, Any?> ?: throw IllegalArgumentException("Invalid reminder slot."))
                            }
                            scheduler.saveSlots(activity.applicationContext, slots, false)
                            result.success(null)
                        } catch (error: Exception) {
                            result.error("schedule_failed", error.message, null)
                        }
                    }
                    "inspectCapability" -> result.success(plugin.getPermissionStatus())
                    "requestPermission" -> when {
                        // Below API 33 notifications have no runtime permission, so the system
                        // settings are opened instead of a prompt.
                        android.os.Build.VERSION.SDK_INT < 33 -> plugin.openNotificationSettings(result)
                        activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED -> result.success(plugin.getPermissionStatus())
                        // The checks run in order: an already granted permission answers with the
                        // status even while another request is pending.
                        plugin.pendingResult != null -> result.error("permission_request_busy", "A permission request is already open.", null)
                        // A permanently denied permission is not prompted again; the caller just
                        // gets the current status.
                        plugin.getPostNotificationsStatus() == "permanentlyDenied" -> result.success(plugin.getPermissionStatus())
                        else -> {
                            // The flag is stored before the prompt is shown.
                            activity.getSharedPreferences("beltadex_v14_reminder_permission", Context.MODE_PRIVATE)
                                .edit()
                                .putBoolean("post_notifications_requested", true)
                                .apply()
                            // No reply is sent here; the parked result is what makes the busy
                            // check above reject a second request.
                            plugin.pendingResult = result
                            activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 7414)
                        }
                    }
                    "openSystemNotificationSettings" -> plugin.openNotificationSettings(result)
                    else -> result.notImplemented()
                }
            }
            // Speech branch; it uses the same pendingResult field as the notification branch.
            1 -> {
            val plugin = payload as NotificationSettingsChannel
            val activity = plugin.activity
            when (call.method) {
                "availability" -> {
                    val intent = NotificationSettingsChannel.createSpeechIntent(null)
                    // Recognition counts as available when some activity resolves the speech
                    // intent.
                    result.success(intent.resolveActivity(activity.packageManager) != null)
                }
                "recognize" -> {
                    if (plugin.pendingResult != null) {
                        result.error("recognizer_busy", "A speech recognition request is already in progress.", null)
                    } else {
                        val intent = NotificationSettingsChannel.createSpeechIntent(null)
                        if (intent.resolveActivity(activity.packageManager) != null) {
                            val prompt = call.argument<String>("prompt")
                            // The result is parked before launching; if launching throws, it is
                            // cleared and the caller gets an unavailable status instead of an
                            // error.
                            plugin.pendingResult = result
                            runCatching { activity.startActivityForResult(NotificationSettingsChannel.createSpeechIntent(prompt), 7431) }
                                .onFailure {
                                    plugin.pendingResult = null
                                    result.success(mapOf("status" to "unavailable", "transcript" to null))
                                }
                        } else {
                            result.success(mapOf("status" to "unavailable", "transcript" to null))
                        }
                    }
                }
                else -> result.notImplemented()
            }
        }
            // Connectivity branch; here payload must be a ChannelHandler.
            27 -> {
                val handler = payload as ChannelHandler
                when (call.method) {
                    "isConnected" -> result.success(handler.isConnected())
                    "startListening" -> {
                        // A callback registered earlier is replaced, so only one reports changes.
                        handler.stopListening()
                        val callback = NetworkChangeCallback(handler)
                        // The new callback is kept on the handler before it is registered.
                        handler.quaternary = callback
                        (handler.primary as ConnectivityManager).registerDefaultNetworkCallback(callback)
                        result.success(null)
                    }
                    "stopListening" -> {
                        handler.stopListening()
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
            29 -> {
                val loader = payload as ReadingFileLoader
                when (call.method) {
                    // Only one pick may be open; its result is parked until onActivityResult 7206.
                    "pickFile" -> if (loader.pendingResult != null) {
                        result.error("picker_busy", "The file picker is already open.", null)
                    } else {
                        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("*/*")
                            .putExtra(Intent.EXTRA_MIME_TYPES, ReadingFileLoader.SUPPORTED_MIME_TYPES)
                        loader.pendingResult = result
                        // On a launch failure the parked result is released and the caller gets
                        // picker_unavailable, using the exception message when there is one.
                        runCatching { loader.activity.startActivityForResult(intent, 7206) }
                            .onFailure {
                                loader.pendingResult = null
                                result.error("picker_unavailable", it.message ?: "The file picker is unavailable.", null)
                            }
                    }
                    else -> result.notImplemented()
                }
            }
            else -> {
            // Sensor branch; only the five sampling-period methods are recognized.
            val plugin = payload as SensorPlugin
            val handler = when (call.method) {
                "setAccelerationSamplingPeriod" -> plugin.accelerometerStreamHandler
                "setUserAccelerometerSamplingPeriod" -> plugin.userAccelStreamHandler
                "setGyroscopeSamplingPeriod" -> plugin.gyroscopeStreamHandler
                "setMagnetometerSamplingPeriod" -> plugin.magnetometerStreamHandler
                "setBarometerSamplingPeriod" -> plugin.barometerStreamHandler
                else -> null
            }
            handler?.let { sensorStreamHandler ->
                sensorStreamHandler.samplingPeriod = call.arguments as Int
                val manager = sensorStreamHandler.sensorManager
                // Without a listener the stream is not running, so the new period is only stored
                // and is used when listening next starts.
                val listener = sensorStreamHandler.listener ?: return@let
                // Unregistering first keeps the listener from being registered twice when it is
                // added again with the new period.
                manager.unregisterListener(listener)
                manager.registerListener(listener, sensorStreamHandler.sensor, sensorStreamHandler.samplingPeriod)
            }
            // A recognized method succeeds even if no listener was active; any other method gets
            // notImplemented.
            if (handler != null) {
                result.success(null)
            } else {
                result.notImplemented()
            }
        }
        }
    }

    /**
     * Whatever kind was chosen, payload must be an EventSink here; each event is forwarded
     * unchanged.
     */
    override fun onEvent(event: Any?) {
        (payload as EventSink).emit(event)
    }

}
