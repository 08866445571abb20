package org.ralteno.v2

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.ralteno.v2.core.CoreEvent
import org.ralteno.v2.core.CoreFactory
import org.ralteno.v2.core.ProxySettings
import org.ralteno.v2.core.RalteNoAccount
import org.ralteno.v2.core.RalteNoCore
import org.ralteno.v2.notify.FetchWorker
import org.ralteno.v2.notify.Notifier
import org.ralteno.v2.notify.Shortcuts
import org.ralteno.v2.ui.Screen

/** Process-wide composition root for the core. */
object RalteNo {

    /**
     * Set only in start(); any member that reads it before start() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context

    /**
     * Assigned inside init() on an IO coroutine, so reading it before ready is true or
     * awaitReady() returns throws.
     */
    lateinit var core: RalteNoCore
        private set

    /** Bumped on core events so screens can refresh their snapshots. */
    private val _revision = MutableStateFlow(0)
    val revision: StateFlow<Int> = _revision.asStateFlow()

    /** The active account id, or null if none. */
    val accountId = MutableStateFlow<Int?>(null)
    val theme = MutableStateFlow(ThemeMode.System)

    /** A pending deep link. */
    val pendingLink = MutableStateFlow<String?>(null)
    /** A chat to open. */
    val pendingChat = MutableStateFlow<Int?>(null)
    /** An incoming share to present. */
    val pendingShare = MutableStateFlow<Screen.Share?>(null)
    /** Errors surfaced from the core. */
    val errors = MutableSharedFlow<String>(extraBufferCapacity = 8)
    /** Live upload/download progress (msgId → 0.0..1.0). */
    val transfers = MutableStateFlow<Map<Int, Float>>(emptyMap())
    val proxy = MutableStateFlow(ProxySettings(false, null, emptyList()))

    /**
     * SupervisorJob keeps one failed child from cancelling the other coroutines in this scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** The active account, or null if none. */
    val account: RalteNoAccount?
        get() = accountId.value?.let { core.account(it) }

    /**
     * Set before started completes. If init() throws, neither happens and awaitReady() suspends
     * forever.
     */
    val ready = MutableStateFlow(false)   // true once init() has finished

    /** Completes when init() has finished. */
    private val started = CompletableDeferred<Unit>()
    suspend fun awaitReady() = started.await()

    /**
     * Opening the core is deferred to a background coroutine — see [init] —
     * so it does not block process startup.
     */
    fun start(context: Context) {
        appContext = context.applicationContext
        FetchWorker.schedule(appContext)
        CoroutineScope(Dispatchers.IO).launch {
            Prefs.init(appContext)
            init()
            ready.value = true
            started.complete(Unit)
        }
    }

    // ---- init (off the main thread) -------------------------------------------

    private suspend fun init() {
        // Stored as an ordinal. Reordering ThemeMode remaps saved themes, and an out-of-range
        // value throws.
        theme.value = ThemeMode.entries[prefs().getInt("theme", 0)]

        val t0 = System.currentTimeMillis()
        core = CoreFactory.create(appContext.filesDir.absolutePath) { accountId, event ->
            onEvent(accountId, event)
        }
        Logx.i("core ready real=${CoreFactory.REAL} accounts=${core.accounts().size} in ${System.currentTimeMillis() - t0}ms")
        proxy.value = core.proxySettings()
        Logx.i("proxy enabled=${proxy.value.enabled} count=${proxy.value.proxies.size}")

        // Start every account other than the selected one; only the selected
        // account is activated.
        val selected = core.selectedAccount()
        (core.accounts().map { it.id }.filter { it != selected })
            .forEach { startAccount(it) }

        // Activate the selected account.
        selected?.let { activate(it) }
    }

    /** Apply the files backend override and start one account. */
    private fun startAccount(id: Int): RalteNoAccount {
        val acc = core.account(id)
        // A files backend override (if set).
        if ("https://backend.example".isNotEmpty()) {
            acc.setFilesBackend("https://backend.example")
            Logx.i("account $id files backend from build config")
        }
        acc.start()
        return acc
    }

    /** Make [id] the primary (active) account: persist selection, start it, show it. */
    suspend fun activate(id: Int) = withContext(Dispatchers.IO) {
        // The selection is persisted before the account starts, so the stored choice is already
        // updated if starting fails.
        core.selectAccount(id)
        val acc = startAccount(id)
        acc.savedMessagesChat()
            // The map holds only the active account's progress, so entries from the previous
            // account are dropped on a switch.
            transfers.value = emptyMap()
            // Set last so screens observe the id only after the account has started.
            accountId.value = id
            Logx.i("account $id active")
            Shortcuts.update(appContext, id, acc.chats(null))
    }

    /** Log out / remove one account. Switches to another signed-in account (or
     *  none). Never wipes the others. */
    suspend fun removeAccount(id: Int) = withContext(Dispatchers.IO) {
        core.removeAccount(id)
            Logx.i("account $id removed")
        if (accountId.value == id) {
            Shortcuts.clear(appContext)
            // Read after core.removeAccount, so the list reflects the removal. The first remaining
            // account becomes active.
            val next = core.accounts().firstOrNull()?.id
            if (next != null) activate(next) else accountId.value = null
        }
        touch()
    }

    // ---- storage ----------------------------------------------------------------

    fun dataDir(): File = appContext.filesDir

    /** Bump the revision so screens refresh their snapshots. */
    fun touch() {
        _revision.update { it + 1 }
    }

    // ---- theme ----------------------------------------------------------------

    fun setTheme(mode: ThemeMode) {
        theme.value = mode
        // apply() writes asynchronously. The new value is already in theme before it reaches disk.
        prefs().edit().putInt("theme", mode.ordinal).apply()
    }

    private fun prefs(): SharedPreferences = appContext.getSharedPreferences("ui", Context.MODE_PRIVATE)

    // ---- events ---------------------------------------------------------------

    private fun onEvent(accountId: Int, event: CoreEvent) {
        Logx.d("event acc=$accountId $event")
        if (event is CoreEvent.TransferProgress) {
            // Surface only the active account's transfers.
            if (accountId == this.accountId.value) {
                // Example: done=512, total=2048 stores 0.25. When total<=0 or done>=total, the
                // entry is removed instead.
                transfers.update { cur ->
                    if (event.total <= 0 || event.done >= event.total) cur - event.msgId
                    else cur + (event.msgId to (event.done.toFloat() / event.total.toFloat()))
                }
            }
            // Progress events skip the revision bump, so frequent updates don't force snapshot
            // refreshes.
            return
        }
        // Launcher shortcuts follow the active account's chat list.
        if (event is CoreEvent.ChatListChanged && accountId == this.accountId.value) {
            scope.launch(Dispatchers.IO) { Shortcuts.update(appContext, accountId, core.account(accountId).chats(null)) }
        }
        // Post notifications for every account.
        if (event is CoreEvent.Notify) Notifier.post(appContext, event.notification)
        // Surface core errors.
        if (event is CoreEvent.Error) { Logx.w("core error: ${event.message}"); errors.tryEmit(event.message) }
        _revision.update { it + 1 }     // any event may change a visible snapshot
    }
}
