/*
 * Stand-in for an obfuscated library, not served, that WriteTokenFragment calls as
 * b.a(c.b) { ... }: it hands on to kotlinx-coroutines. c.b is the main-thread dispatcher,
 * b.a launches the block there and returns an o, whose a() cancels that job.
 */
package a.a.a

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

object b {
    fun a(context: CoroutineContext, block: suspend CoroutineScope.() -> Unit): o =
        o(CoroutineScope(context).launch(block = block))
}

object c {
    val b: CoroutineDispatcher = Dispatchers.Main
}

class o(private val job: Job) {
    fun a() = job.cancel()
}
