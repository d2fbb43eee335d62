/*
 * Acts as a coroutine scope borrowed from scope, and hands a ViewRequest, the pending reference
 * and a ViewBody to ScopeRunner together.
 */
package unnamed

import android.view.View
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

class ViewAttachment : CoroutineScope {
    var view: View? = null
    var delegate: Job2? = null
    var scope: CoroutineScope? = null
    var pending: AtomicReference<Any?>? = null

    /**
     * Throws if scope has not been assigned.
     */
    override val coroutineContext: CoroutineContext
        get() = scope!!.coroutineContext

    suspend fun attach(block: ViewRequest) {
        val pendingRef = pending
        val capture = ViewCapture(block, this)
        val body =
            ViewBody(this, null, 2)
        ScopeRunner.run(OpBlock(capture, pendingRef, body, null))
    }
}
