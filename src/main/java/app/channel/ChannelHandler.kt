/*
 * One class plays many unrelated roles over four untyped slots, primary through quaternary, and
 * the constructor that was called fixes both the kind and what each slot holds. Most methods cast
 * those slots to the types their role expects, so a method called on an instance built for a
 * different role ends in a cast exception. Roles include a named channel that encodes messages and
 * method calls onto a MessageChannel, a connectivity checker, an action-mode callback adapter that
 * caches wrappers and menus, a bounded message queue flushed on a coroutine, a once-only store
 * initialiser behind a mutex, two provider factories and a raw binder call to an auth service.
 */
package app.channel

import actionmode.ActionModeCallback
import actionmode.ActionModeHandle
import actionmode.ActionModeWrapper
import android.accounts.Account
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import android.os.Message
import android.os.Parcel
import android.os.RemoteException
import android.text.SpannableString
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import android.util.Log
import android.util.SparseArray
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import auth.AuthResultParser
import auth.AuthResultSource
import backend.BackendLookup
import app.archive.ArchiveDispatcher
import collection.IndexedMap
import collection.LongIndexedMap
import collection.MenuMap
import com.google.android.gms.internal.auth.AuthManagerServiceProxy
import com.google.android.gms.internal.auth.BaseProxy
import com.google.android.gms.internal.auth.IAuthManagerService
import com.google.android.gms.internal.auth.ParcelHelper
import com.beltadex.beltadex.MainActivity
import compat.MenuItemWrapper
import component.ErrorReporter
import component.ResourceProvider
import core.NetworkInfoHolder
import holder.ResourceHolder
import inject.ServiceProvider
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.view.AccessibilityBridge.LocaleStringAttribute
import io.flutter.view.AccessibilityBridge.StringAttribute
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingDeque
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import loader.DebugFlag
import menu.InternalMenu
import menu.MenuAdapter
import menu.MenuItemAdapter
import messaging.MessageChannel
import messaging.MessageCodec
import messaging.MessageHandler
import messaging.MethodCall
import messaging.MethodCallHandler
import messaging.MethodCodec
import messaging.Reply
import messaging.ReplyHandler
import messaging.StandardCodec
import app.archive.NetworkChangeCallback
import persistence.EventStore
import providers.ValueProvider
import result.MessageTarget
import scheduling.SchedulerSource
import scope.ScopeProvider
import sessions.DispatchTask
import sessions.ScheduleHandler
import sessions.SessionComponent
import sessions.SessionConfig
import settings.ConnectivityStore
import spans.SpanTypeResolver
import store.CollectorAdapter
import store.StateBlock
import store.StateResult
import store.StoreImpl
import wrap.HandlerWrapper

class ChannelHandler : ServiceProvider, ActionModeCallback, ErrorReporter, AuthResultSource, MessageTarget {
    // Selects which of the roles below this instance plays.
    var kind: Int = 0
    @JvmField
    var primary: Any? = null
    @JvmField
    var secondary: Any? = null
    @JvmField
    var tertiary: Any? = null
    @JvmField
    var quaternary: Any? = null

    /**
     * The flag argument is ignored; only the kind is set and all four slots stay null.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    /**
     * Stores the arguments in slot order; get() for kind 5 builds its kind 4 result through this
     * constructor.
     */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, kind: Int) {
        this.kind = kind
        this.primary = first
        this.secondary = second
        this.tertiary = third
        this.quaternary = fourth
    }

    /**
     * The argument order differs from the slot order: the name goes to primary and the messenger
     * to secondary. send, invokeMethod and both handler setters rely on this, reading tertiary as
     * the codec and quaternary as an optional task queue.
     */
    constructor(messenger: Any?, name: String?, codec: Any?, taskQueue: Any?, kind: Int) {
        this.kind = kind
        this.secondary = messenger
        this.primary = name
        this.tertiary = codec
        this.quaternary = taskQueue
    }

    /**
     * Kind 12: primary holds the connectivity manager, secondary a kind 3 channel with the
     * standard codec, and tertiary a Handler on the main looper. quaternary starts null and is
     * where stopListening looks for a registered network callback.
     */
    constructor(activity: MainActivity, messenger: MessageChannel) {
        kind = 12
        val systemService = activity.getSystemService("connectivity")
        primary = systemService as ConnectivityManager
        val channel = ChannelHandler(messenger, "com.beltadex.beltadex/connectivity")
        this.secondary = channel
        this.tertiary = Handler(Looper.getMainLooper())
        // The method handler is registered under the channel's name and is given this instance.
        channel.setMethodHandler(ArchiveDispatcher(27, this))
    }

    constructor(kind: Int) {
        this.kind = kind
        // Kind 17 fills primary with a set and secondary and tertiary with resource holders;
        // flutterLibraryFile needs secondary to be one of these. Every other kind gets the indexed
        // maps and the SparseArray.
        when (kind) {
            17 -> {
                val first = ResourceHolder()
                val second = ResourceHolder()
                this.primary = HashSet<Any?>()
                this.secondary = first
                this.tertiary = second
            }
            else -> {
                this.primary = IndexedMap(0)
                this.secondary = SparseArray<Any?>()
                this.tertiary = LongIndexedMap()
                this.quaternary = IndexedMap(0)
            }
        }
    }

    /**
     * Kind 16. The unlimited channel means sends never suspend on capacity. The completion handler
     * is attached only when the scope's context has a Job, so with a Job-less scope onComplete is
     * never wired.
     */
    constructor(scope: CoroutineScope, onComplete: ScopeProvider?, consumer: DispatchTask?) {
        this.kind = 16
        this.primary = scope
        this.secondary = consumer
        this.tertiary = Channel<Any?>(Channel.UNLIMITED)
        this.quaternary = MessageChannel()
        val job = scope.coroutineContext[Job]
        if (job != null) {
            val handler = CollectorAdapter(onComplete, this)
            job.invokeOnCompletion(handler)
        }
    }

    /**
     * Kind 9. The deque holds at most 20 messages, and enqueueMessage drops any beyond that.
     */
    constructor(backgroundDispatcher: CoroutineContext) {
        this.kind = 9
        this.primary = backgroundDispatcher
        this.tertiary = LinkedBlockingDeque<Message>(20)
        this.quaternary = ScheduleHandler(0, this)
    }

    /**
     * Delegates with kind 3, the standard codec and no task queue, so handlers are registered
     * directly on the messenger.
     */
    constructor(messenger: MessageChannel?, name: String?) : this(messenger, name, StandardCodec.INSTANCE, null, 3)

    /**
     * Kind 6 action-mode adapter: primary is the platform callback, secondary the context,
     * tertiary the wrapper cache and quaternary the menu cache.
     */
    constructor(ctx: Context?, transitionHandler: ActionMode.Callback?) {
        this.kind = 6
        this.secondary = ctx
        this.primary = transitionHandler
        this.tertiary = ArrayList<ActionModeWrapper?>()
        this.quaternary = MenuMap(0)
    }

    /**
     * Kind 15. The task list is copied, so later changes to the caller's list do not affect
     * runInit; the deferred records that initialisation finished.
     */
    constructor(store: StoreImpl?, tasks: List<*>) {
        this.kind = 15
        this.quaternary = store
        this.primary = Mutex()
        val done = CompletableDeferred<Unit>()
        this.secondary = done
        this.tertiary = tasks.toList()
    }

    /**
     * Kind 0. Note the crossed order: b goes to tertiary and c goes to secondary.
     */
    constructor(a: String?, b: Array<String>?, c: String?, d: ConfigHolder?) {
        this.kind = 0
        this.primary = a
        this.tertiary = b
        this.secondary = c
        this.quaternary = d
    }

    /**
     * The action-mode wrapper is reused through the cache, but the menu item gets a fresh adapter
     * on every click.
     */
    override fun onActionItemClicked(actionMode: ActionModeHandle?, item: MenuItem?): Boolean {
        return (primary as ActionMode.Callback).onActionItemClicked(
            getOrCreateActionWrapper(actionMode),
            MenuItemAdapter(secondary as Context?, item as MenuItemWrapper?),
        )
    }

    /**
     * Overwrites primary, secondary and quaternary with an error code, the message and the
     * details; tertiary keeps whatever it held.
     */
    override fun reportError(details: Any?, message: String?) {
        primary = "sqlite_error"
        secondary = message
        quaternary = details
    }

    /**
     * Returns null when primary holds no text. Spans are added in order: one per attribute, then a
     * URL span over the whole text, then a whole-text locale span. For example, text "abc" with an
     * attribute that resolves to 0 over 0..2 gets a verbatim TTS span on "ab". Resolver results
     * other than 0 and 1 add nothing.
     */
    fun buildSpannableString(): SpannableString? {
        val text = primary as String? ?: return null
        val string = SpannableString(text)
        val attributes = tertiary as List<StringAttribute>?
        if (attributes != null) {
            for (attribute in attributes) {
                when (SpanTypeResolver.resolve(attribute.type)) {
                    0 -> string.setSpan(
                        TtsSpan.Builder<TtsSpan.Builder<*>>("android.type.verbatim").build(),
                        attribute.start,
                        attribute.end,
                        0,
                    )
                    1 -> {
                        // The cast assumes the resolver returns 1 only for locale attributes.
                        val locale = Locale.forLanguageTag((attribute as LocaleStringAttribute).locale)
                        string.setSpan(LocaleSpan(locale), attribute.start, attribute.end, 0)
                    }
                }
            }
        }
        val url = quaternary as String?
        if (url != null && url.isNotEmpty()) {
            // An empty URL is treated like a missing one, so no link span is added.
            string.setSpan(URLSpan(url), 0, text.length, 0)
        }
        val languageTag = secondary as String?
        if (languageTag != null && languageTag.isNotEmpty()) {
            val locale = Locale.forLanguageTag(languageTag)
            string.setSpan(LocaleSpan(locale), 0, text.length, 0)
        }
        return string
    }

    /**
     * Errors from unregistering are swallowed, and the slot is cleared either way, so repeated
     * calls do nothing.
     */
    fun stopListening() {
        val callback = quaternary as NetworkChangeCallback?
        if (callback != null) {
            try {
                (primary as ConnectivityManager).unregisterNetworkCallback(callback)
            } catch (e: RuntimeException) {
                // the callback may not be registered
            }
        }
        quaternary = null
    }

    /**
     * Both INTERNET and VALIDATED are required. With no active network the capabilities come back
     * null and the result is false.
     */
    fun isConnected(): Boolean {
        val manager = primary as ConnectivityManager
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        return capabilities != null &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * A non-empty task list reads the state under the store coordinator's lock through a
     * StateBlock. A null or empty list reads it directly without forcing. Either way the result is
     * pushed into the store's state cache; runIfNeeded is what limits this to one run.
     */
    suspend fun runInit() {
        val store = quaternary as StoreImpl
        val tasks = tertiary as List<*>?
        val state = if (tasks != null && !tasks.isEmpty()) {
            store.coordinator().lock(StateBlock(store, this, null)) as StateResult
        } else {
            StoreImpl.readState(store, false) as StateResult
        }
        (quaternary as StoreImpl).stateCache.tryUpdate(state)
    }

    /**
     * Each call queries every provider once and returns a new object. Kind 5 builds a kind 4
     * ChannelHandler, and every other kind builds a SessionComponent.
     */
    override fun get(): Any? {
        return when (kind) {
            5 -> {
                val executor = (primary as ValueProvider).get() as Executor?
                val backends = (secondary as ValueProvider).get() as BackendLookup?
                val scheduler = (tertiary as SchedulerSource).get() as SchedulerSource?
                val eventStore = (quaternary as ValueProvider).get() as EventStore?
                ChannelHandler(executor, backends, scheduler, eventStore, 4)
            }
            else -> {
                val app = (primary as ResourceProvider).instance as NetworkInfoHolder?
                val settings = (secondary as ValueProvider).get() as ConnectivityStore?
                val context = (tertiary as ValueProvider).get() as CoroutineContext?
                val config = (quaternary as ValueProvider).get() as SessionConfig?
                SessionComponent(app, settings, context, config)
            }
        }
    }

    /**
     * Does a linear scan that compares handles by identity. On a miss it appends a new wrapper,
     * and nothing here removes entries, so the list grows by one for each distinct handle seen.
     */
    fun getOrCreateActionWrapper(actionMode: ActionModeHandle?): ActionModeWrapper {
        val wrappers = tertiary as ArrayList<ActionModeWrapper?>
        val size = wrappers.size
        for (index in 0 until size) {
            val wrapper = wrappers[index]
            if (wrapper != null && wrapper.actionMode === actionMode) {
                return wrapper
            }
        }
        val wrapper = ActionModeWrapper(secondary as Context?, actionMode)
        wrappers.add(wrapper)
        return wrapper
    }

    /**
     * The cast only checks the role; the result depends on the context alone. It is the library's
     * platform file name, libflutter.so on Android, inside the app-private "lib" directory, which
     * getDir creates if needed.
     */
    fun flutterLibraryFile(context: Context): File {
        // fails when no holder is set
        secondary as ResourceHolder
        val libraryName = System.mapLibraryName("flutter")
        return File(context.getDir("lib", 0), libraryName)
    }

    /**
     * Even here a handle that has not been seen before is wrapped and added to the cache before
     * the callback runs.
     */
    override fun onDestroyActionMode(actionMode: ActionModeHandle?) {
        (primary as ActionMode.Callback).onDestroyActionMode(getOrCreateActionWrapper(actionMode))
    }

    /**
     * With a null callback no reply handler is attached, so the call is fire-and-forget. The reply
     * handler uses tag 1, while send uses tag 0.
     */
    fun invokeMethod(method: String?, arguments: Any?, callback: Result?) {
        (secondary as MessageChannel).send(
            primary as String?,
            (tertiary as MethodCodec).encodeMethodCall(MethodCall(arguments, method)),
            if (callback == null) null else ReplyHandler(this, 1, callback),
        )
    }

    /**
     * The string is formatted with Locale.US on every call, but it is only passed on when a debug
     * flag is present in quaternary.
     */
    fun log(format: String, vararg args: Any?) {
        val message = String.format(Locale.US, format, *args)
        if (quaternary as DebugFlag? != null) {
            FlutterJNI.a(message)
        }
    }

    @Throws(RemoteException::class, IOException::class)
    override fun requestAuthResult(binder: IBinder?): Any? {
        val account = secondary as Account?
        val scope = primary as String?
        val extras = tertiary as Bundle?
        val ctx = quaternary as Context?
        val service: IAuthManagerService? = if (binder == null) {
            null
        } else {
            // An in-process implementation is preferred, and a proxy over the binder is created
            // otherwise. The cast on the next line then requires the proxy type.
            val iInterface: IInterface? = binder.queryLocalInterface("com.google.android.auth.IAuthManagerService")
            if (iInterface is IAuthManagerService) iInterface else AuthManagerServiceProxy(binder, "com.google.android.auth.IAuthManagerService")
        }
        val proxy: BaseProxy = service as AuthManagerServiceProxy
        val parcel = Parcel.obtain()
        parcel.writeInterfaceToken(proxy.descriptor)
        ParcelHelper.writeParcelable(parcel, account)
        parcel.writeString(scope)
        ParcelHelper.writeParcelable(parcel, extras)
        val reply = proxy.transact(parcel, 5)
        // The reply parcel is recycled only after the bundle has been read out of it.
        val bundle = ParcelHelper.createParcelable(reply, Bundle.CREATOR) as Bundle?
        reply.recycle()
        if (bundle != null) {
            return AuthResultParser.parse(ctx, bundle)
        }
        throw IOException("Service call returned null")
    }

    /**
     * offer never blocks. Once 20 messages are waiting, a new one is logged and dropped.
     */
    fun enqueueMessage(message: Message) {
        val queue = this.tertiary as LinkedBlockingDeque<Message>
        if (queue.offer(message)) {
            Log.d("SessionLifecycleClient", "Queued message ${message.what}. Queue size ${queue.size}")
            return
        }
        Log.d("SessionLifecycleClient", "Failed to enqueue message ${message.what}. Dropping.")
    }

    // Runs the initialisation at most once, guarded by the mutex.
    suspend fun runIfNeeded() {
        // This lock-free fast path skips the mutex once the work is done. The check is repeated
        // under the lock because another coroutine may have finished while this one waited. If
        // runInit throws, the deferred stays incomplete and the lock is released, so a later call
        // retries.
        if ((secondary as CompletableDeferred<Unit>).isCompleted) {
            return
        }
        (primary as Mutex).withLock {
            if ((secondary as CompletableDeferred<Unit>).isCompleted) {
                return
            }
            runInit()
            (secondary as CompletableDeferred<Unit>).complete(Unit)
        }
    }

    /**
     * A null reply sends without a reply handler.
     */
    fun send(message: Any?, reply: Reply?) {
        (secondary as MessageChannel).send(
            primary as String?,
            (tertiary as MessageCodec).encodeMessage(message),
            if (reply == null) null else ReplyHandler(this, 0, reply),
        )
    }

    /**
     * Each platform menu is adapted once and cached, so create and prepare see the same adapter.
     */
    override fun onPrepareActionMode(actionMode: ActionModeHandle?, menu: Menu?): Boolean {
        val callback = primary as ActionMode.Callback
        val wrapper = getOrCreateActionWrapper(actionMode)
        val map = quaternary as MenuMap
        var result = map.get(menu) as Menu?
        if (result == null) {
            result = MenuAdapter(secondary as Context?, menu as InternalMenu?)
            map.put(menu, result)
        }
        return callback.onPrepareActionMode(wrapper, result)
    }

    /**
     * The queue is drained first and the new message is appended last. For example, queued codes 1
     * and 2 plus messageCode 3 are dispatched as [1, 2, 3]. The queue is emptied before the
     * dispatch coroutine starts.
     */
    fun sendMessages(messageCode: Int) {
        val messages = ArrayList<Message>()
        (tertiary as LinkedBlockingDeque<Message>).drainTo(messages)
        val message = Message.obtain(null, messageCode, 0, 0)
        messages.add(message)
        CoroutineScope(primary as CoroutineContext).launch(block = DispatchTask(this, messages, null, 1))
    }

    /**
     * When a task queue is present the handler is registered on it. A null handler is passed
     * through as null. The wrapper tag is 15 here and 16 for method handlers.
     */
    fun setMessageHandler(handler: MessageHandler?) {
        val name = primary as String?
        val messenger = secondary as MessageChannel
        val taskQueue = quaternary as ResourceHolder?
        if (taskQueue != null) {
            messenger.setMessageHandlerOnQueue(
                name,
                if (handler != null) HandlerWrapper(this, handler, 15, false) else null,
                taskQueue,
            )
            return
        }
        messenger.setMessageHandler(name, if (handler != null) HandlerWrapper(this, handler, 15, false) else null)
    }

    override fun onCreateActionMode(actionMode: ActionModeHandle?, menu: Menu?): Boolean {
        val callback = primary as ActionMode.Callback
        val wrapper = getOrCreateActionWrapper(actionMode)
        val map = quaternary as MenuMap
        var result = map.get(menu) as Menu?
        if (result == null) {
            result = MenuAdapter(secondary as Context?, menu as InternalMenu?)
            map.put(menu, result)
        }
        return callback.onCreateActionMode(wrapper, result)
    }

    /**
     * Replaces whatever this instance's role kept in tertiary.
     */
    override fun setStore(result: Any?) {
        this.tertiary = result
    }

    fun setMethodHandler(handler: MethodCallHandler?) {
        val name = primary as String?
        val messenger = secondary as MessageChannel
        val taskQueue = quaternary as ResourceHolder?
        if (taskQueue != null) {
            messenger.setMessageHandlerOnQueue(
                name,
                if (handler != null) HandlerWrapper(this, handler, 16, false) else null,
                taskQueue,
            )
            return
        }
        messenger.setMessageHandler(name, if (handler != null) HandlerWrapper(this, handler, 16, false) else null)
    }

    companion object {
        // Returns the message of the given type that is due last, or null when there is none.
        @JvmStatic
        fun findLatestMessage(handler: ChannelHandler?, messages: ArrayList<Message>, what: Int): Message? {
            val matching = messages.filter { it.what == what }
            return matching.maxByOrNull { it.getWhen() }
        }
    }
}
