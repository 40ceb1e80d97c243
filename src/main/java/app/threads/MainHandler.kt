package app.threads

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

@Volatile
private var choreographer: Choreographer? = null

// Null when no handler can be created for the main looper.
private val mainHandlerWrapper: HandlerWrapper? = runCatching { HandlerWrapper(createMainHandler(Looper.getMainLooper()), false) }.getOrNull()

// Prefers an asynchronous handler; falls back to a plain one when the hidden constructor is missing.
fun createMainHandler(looper: Looper): Handler = if (Build.VERSION.SDK_INT >= 28) {
    // From API 28 any reflection failure propagates; the runCatching on mainHandlerWrapper turns
    // it into null.
    Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper) as Handler
} else {
    try {
        val ctor = Handler::class.java.getDeclaredConstructor(
            Looper::class.java,
            Handler.Callback::class.java,
            Boolean::class.javaPrimitiveType,
        )
        // The final true asks for asynchronous messages, which sync barriers do not hold back.
        ctor.newInstance(looper, null, true)
    } catch (_: NoSuchMethodException) {
        Handler(looper)
    }
}
