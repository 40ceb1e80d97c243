package app.archive

import io.flutter.embedding.engine.FlutterEngine
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.WeakHashMap

/**
 * The home archive lock each Flutter engine holds, under a token that names it, and the engines
 * that already have the EngineCleanup listener.
 */
class EngineLockRegistry {
    @JvmField
    val engines = WeakHashMap<FlutterEngine, Boolean>()
    private val handles = HashMap<FlutterEngine, ArchiveHandle>()

    // ArchiveLock.acquire fails while any holder, this engine included, has the lock.
    @Synchronized
    fun acquire(engine: FlutterEngine, archiveDirectory: File): String {
        val lock = ArchiveLock.acquire(archiveDirectory)
        val token = UUID.randomUUID().toString()
        handles[engine] = ArchiveHandle(token, lock)
        return token
    }

    // A wrong or stale token leaves the lock held.
    @Synchronized
    fun release(engine: FlutterEngine, token: String?) {
        if (handles[engine]?.value != token || token == null) {
            throw IOException("Archive storage lock owner/token invalid")
        }
        release(engine)
    }

    @Synchronized
    fun release(engine: FlutterEngine) {
        handles.remove(engine)?.lock?.close()
    }
}
