// Stand-in for the outside crash SDK's upload loop, which no registry serves: sends pending reports each round.
package com.apm.insight.k

import android.os.Handler
import app.tasks.TaskRunner
import java.util.concurrent.ConcurrentLinkedQueue

class o_2(val a: Poster) {
    val c = TaskRunner(this, 19)
    var rounds = 0

    class Poster(private val handler: Handler) {
        fun b(r: Runnable, ms: Long) {
            handler.postDelayed(r, ms)
        }
    }

    fun d() {
        rounds++
    }

    companion object {
        @JvmField val e = ConcurrentLinkedQueue<Any>()
        val sent = ArrayList<Any>()

        fun e() {
            while (true) sent.add(e.poll() ?: return)
        }
    }
}
