/*
 * Stand-in for WorkManager's constraint tracking under the names the code uses, on android.net's
 * ConnectivityManager: the constraints (JobConstraints, NetworkKind), the network controller
 * (NetworkController, whose tracking is a callback flow running RingBanCoroutine kind 13), the
 * process-wide default-network callback (SharedNetworkCallback), the states (MetState,
 * NotMetState), the tagged listener and release actions, the work item and tracker, WorkManager's
 * Logger (WorkLogger, also LogTag) and PackageManagerHelper.setComponentEnabled.
 */
package unnamed

import android.content.ComponentName
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.channels.BufferOverflow

/** androidx.work.Logger. */
class WorkLogger private constructor() {
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun error(tag: String, message: String, cause: Throwable) {
        Log.e(tag, message, cause)
    }

    companion object {
        private val INSTANCE = WorkLogger()

        @JvmStatic
        fun get() = INSTANCE
    }
}

typealias LogTag = WorkLogger

/** The unfinished-work listener's log tag and longest back-off (one hour). */
object LogTagNames {
    const val tag = "WM-UnfinishedWorkListener"
    const val maxDelay = 3_600_000L
}

object NetworkTags {
    const val TAG = "WM-NetworkConstraint"
}

object PackageManagerHelper {
    const val TAG = "WM-PackageManagerHelper"

    /** Enables or disables the component without killing the app, logging under tag. */
    @JvmStatic
    fun setComponentEnabled(packageManager: PackageManager, component: ComponentName, enabled: Boolean, tag: String) {
        packageManager.setComponentEnabledSetting(
            component,
            if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
        WorkLogger.get().debug(tag, "${component.className} ${if (enabled) "enabled" else "disabled"}")
    }
}

enum class NetworkKind { NOT_REQUIRED, CONNECTED, UNMETERED, NOT_ROAMING, METERED, TEMPORARILY_UNMETERED }

/** Constraints: the required network type, or an explicit request (requestHolder is its compat holder). */
class JobConstraints(@JvmField val networkType: NetworkKind, @JvmField val request: NetworkRequest? = null) {
    val requestHolder: JobConstraints get() = this
}

/** WorkSpec. */
class WorkItem(@JvmField val constraints: JobConstraints)

/** ConstraintController. */
interface ConstraintCheck {
    fun appliesTo(item: WorkItem): Boolean

    fun track(constraints: JobConstraints): ValueFlow
}

class ConstraintTracker(@JvmField val controllers: List<Any>)

fun interface ConstraintListener {
    fun onConstraintsStateChanged(item: WorkItem, state: Any?)
}

class MetState private constructor() {
    companion object {
        @JvmField
        val INSTANCE = MetState()
    }
}

/** ConstraintsNotMet with its stop reason (7: connectivity). */
data class NotMetState(val reason: Int)

/** NetworkRequestConstraintController: reports not met when no network news comes within the timeout. */
class NetworkController(@JvmField val connectivityManager: ConnectivityManager, @JvmField val timeoutMs: Long = 1000) : ConstraintCheck {
    override fun appliesTo(item: WorkItem) =
        item.constraints.request != null || item.constraints.networkType != NetworkKind.NOT_REQUIRED

    override fun track(constraints: JobConstraints): ValueFlow =
        FlowConfig(EmptyCoroutineContext, -2, BufferOverflow.SUSPEND, RingBanCoroutine(constraints, this, null, 13.toByte()))
}

/** The default-network callback all network listeners share, with their requests. */
class SharedNetworkCallback private constructor() : ConnectivityManager.NetworkCallback() {
    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        notifyAll { capabilities = networkCapabilities; initialized = true }
    }

    override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
        notifyAll { Companion.blocked = blocked }
    }

    override fun onLost(network: Network) {
        notifyAll { capabilities = null }
    }

    private fun notifyAll(change: () -> Unit) {
        val listeners = synchronized(lock) {
            change()
            requests.entries.toList()
        }
        for ((listener, request) in listeners) {
            listener.onValue(if (blocked != true && request.canBeSatisfiedBy(capabilities)) MetState.INSTANCE else NotMetState(7))
        }
    }

    companion object {
        @JvmField
        val INSTANCE = SharedNetworkCallback()

        @JvmField
        val lock = Any()

        @JvmField
        val requests = LinkedHashMap<PairedCallback, NetworkRequest>()

        @JvmStatic
        var initialized = false

        @JvmStatic
        var blocked: Boolean? = null

        @JvmStatic
        var capabilities: NetworkCapabilities? = null
    }
}

/**
 * Tag 19, a network listener: the first state cancels the timeout job in first and every state
 * goes to the producer in second. Tag 28: hands each drag delta to the receiver in first.
 */
class PairedCallback(private val tag: Byte) {
    @JvmField
    var first: Any? = null

    @JvmField
    var second: Any? = null

    fun onValue(value: Any?) {
        if (tag.toInt() == 19) {
            (first as JobHandle).cancel(null)
            (second as ProducerJob).channel.trySend(value)
        } else {
            (first as ActionReceiver).accept(value)
        }
    }
}

/** Releases nothing (the registration failed). */
class StubAction(private val tag: Byte) : Releasable {
    override fun release() {}
}

/**
 * Tag 29: removes the listener in first; the last one unregisters the shared callback from the
 * connectivity manager in second. Other tags carry captures and release nothing.
 */
class ActionBundle(private val tag: Byte) : Releasable {
    @JvmField
    var first: Any? = null

    @JvmField
    var second: Any? = null

    override fun release() {
        if (tag.toInt() != 29) return
        synchronized(SharedNetworkCallback.lock) {
            val requests = SharedNetworkCallback.requests
            requests.remove(first)
            if (requests.isEmpty()) {
                WorkLogger.get().debug(NetworkTags.TAG, "NetworkRequestConstraintController unregister shared callback")
                (second as ConnectivityManager).unregisterNetworkCallback(SharedNetworkCallback.INSTANCE)
            }
        }
    }
}

/** awaitClose's block: runs the release action in target. */
class CleanupAction(private val tag: Byte) : Releasable {
    @JvmField
    var target: Releasable? = null

    override fun release() {
        target?.release()
    }
}
