/*
 * Stand-in for WorkManager (androidx.work, not reachable here): workers, their results and
 * parameters, constraints, and a WorkManager that keeps unique periodic work and runs it when
 * asked (runEnqueued) if its constraints are met (a network when it needs one), as the system would:
 * an attempt, and another with the next attempt count for as long as the worker asks for a retry.
 */
package androidx.work

import android.content.Context
import android.net.ConnectivityManager
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.runBlocking

class WorkerParameters(@JvmField val runAttemptCount: Int)

abstract class ListenableWorker(context: Context, private val parameters: WorkerParameters) {
    val applicationContext: Context = context.applicationContext

    val runAttemptCount: Int get() = parameters.runAttemptCount

    class Result private constructor(private val name: String) {
        override fun toString() = name

        companion object {
            private val SUCCESS = Result("success")
            private val FAILURE = Result("failure")
            private val RETRY = Result("retry")

            @JvmStatic
            fun success() = SUCCESS

            @JvmStatic
            fun failure() = FAILURE

            @JvmStatic
            fun retry() = RETRY
        }
    }
}

abstract class CoroutineWorker(context: Context, parameters: WorkerParameters) : ListenableWorker(context, parameters) {
    abstract suspend fun doWork(): Result

    /** doWork with the caller as continuation. */
    fun b(cont: Continuation<Any?>): Any? = (suspend { doWork() }).startCoroutineUninterceptedOrReturn(cont)
}

enum class NetworkType { NOT_REQUIRED, CONNECTED }

class Constraints(val requiredNetworkType: NetworkType = NetworkType.NOT_REQUIRED)

enum class ExistingPeriodicWorkPolicy { KEEP }

class PeriodicWorkRequest(val workerClass: Class<out ListenableWorker>, val constraints: Constraints) {
    class Builder(private val workerClass: Class<out ListenableWorker>, repeatInterval: Long, unit: TimeUnit) {
        private var constraints = Constraints()

        fun setConstraints(constraints: Constraints) = apply { this.constraints = constraints }

        fun build() = PeriodicWorkRequest(workerClass, constraints)
    }
}

class WorkManager private constructor(private val context: Context) {
    private val work = LinkedHashMap<String, PeriodicWorkRequest>()

    @Synchronized
    fun enqueueUniquePeriodicWork(name: String, policy: ExistingPeriodicWorkPolicy, request: PeriodicWorkRequest) {
        work.putIfAbsent(name, request)
    }

    private fun met(constraints: Constraints) = constraints.requiredNetworkType == NetworkType.NOT_REQUIRED ||
        context.getSystemService(ConnectivityManager::class.java)!!.activeNetwork != null

    /** Runs each enqueued work whose constraints are met; gives the results of its attempts by name. */
    fun runEnqueued(): Map<String, List<ListenableWorker.Result>> = synchronized(this) { work.filterValues { met(it.constraints) } }.mapValues { (_, request) ->
        val results = ArrayList<ListenableWorker.Result>()
        do {
            val worker = request.workerClass.getConstructor(Context::class.java, WorkerParameters::class.java)
                .newInstance(context, WorkerParameters(results.size)) as CoroutineWorker
            results += runBlocking { worker.doWork() }
        } while (results.last() == ListenableWorker.Result.retry())
        results
    }

    companion object {
        private var instance: WorkManager? = null

        /** One per application. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): WorkManager =
            instance?.takeIf { it.context === context.applicationContext } ?: WorkManager(context.applicationContext).also { instance = it }
    }
}
