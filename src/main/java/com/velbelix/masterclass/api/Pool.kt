package com.velbelix.masterclass.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withContext

object Pool {

    val NET = Dispatchers.IO
    /**
     * One shared thread, so every ioAlso block runs one at a time in launch order.
     */
    val IO = newSingleThreadContext("io")
    val UI = Dispatchers.Main

    inline fun <T> net(crossinline block: () -> T): Job = GlobalScope.launch(NET) {
        block()
    }

    // Runs block on NET and hands a non-null result to callback on UI while the context is still alive
    inline fun <T, C : Any> netAlso(context: C?, crossinline block: () -> T, crossinline callback: (T, C?) -> Unit) {
        val load = PoolContext(context)
        GlobalScope.launch(UI) {
            val data = withContext(NET) {
                // Checked before block to skip the work, and after it to drop a result whose
                // context died meanwhile. A null context means block never runs.
                if (load.alive) {
                    val data = block()
                    if (load.alive) {
                        data
                    } else null
                } else null
            }
            data?.apply {
                try {
                    // alive is not rechecked on UI, so the context passed here can already be
                    // null. Exceptions from callback are only printed.
                    callback(this, load.get())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    // Runs block on IO and hands a non-null result to callback on UI while the context is still alive
    inline fun <T, C : Any> ioAlso(context: C?, crossinline block: () -> T, crossinline callback: (T, C?) -> Unit) {
        val load = PoolContext(context)
        GlobalScope.launch(UI) {
            val data = withContext(IO) {
                if (load.alive) {
                    val data = block()
                    if (load.alive) {
                        data
                    } else null
                } else null
            }
            data?.apply {
                try {
                    callback(this, load.get())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
