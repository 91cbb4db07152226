/*
 * Queues tasks on the main looper through a lazily made Handler; post never runs a task inline.
 */
package com.velvovik.sdk.base

import android.os.Handler
import android.os.Looper

object CASHandler {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    fun post(task: Runnable) {
        handler.post(task)
    }
}
