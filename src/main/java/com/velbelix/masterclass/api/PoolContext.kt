package com.velbelix.masterclass.api

import android.app.Activity
import androidx.fragment.app.Fragment
import java.lang.ref.WeakReference

class PoolContext<T : Any>(obj: T?) {

    /**
     * Weak, so pending work never keeps an activity or fragment from being collected.
     */
    private val weakRef = WeakReference<T?>(obj)

    fun get(): T? {
        return weakRef.get()
    }

    // False once the referent is collected, a fragment is detached or removing, or an activity is finishing
    val alive: Boolean
        get() {
            return when (val obj = weakRef.get()) {
                // This also covers a null obj, so such a context is never alive.
                null -> false
                is Fragment -> {
                    if (obj.isAdded) {
                        !obj.isRemoving
                    } else false
                }
                is Activity -> {
                    !obj.isFinishing
                }
                else -> true
            }
        }
}
