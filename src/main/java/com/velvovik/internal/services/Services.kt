/*
 * Holds SDK-wide state: the application context, the log flag, tasks held until initialization,
 * adapters keyed by network name, and a connectivity check. A null context marks "not
 * initialized": isPostponed keeps tasks until then, and initialize() hands them to CASHandler.
 */
package com.velvovik.internal.services

import android.content.Context
import android.net.ConnectivityManager
import com.velvovik.mediation.MediationAdapter
import com.velvovik.sdk.base.CASHandler

object Services {
    private var context: Context? = null
    private var logEnabled = false
    private val postponed = LinkedHashSet<Runnable>()

    fun initialize(context: Context, logEnabled: Boolean) {
        this.context = context.applicationContext
        this.logEnabled = logEnabled
        // Held tasks are posted in insertion order and run later on the main looper, not inside
        // this call.
        postponed.forEach { CASHandler.post(it) }
        postponed.clear()
    }

    fun isLogEnabled(): Boolean = logEnabled

    // Before initialize() the task is kept, once, and posted when initialize() is called
    fun isPostponed(task: Runnable): Boolean {
        if (context != null) return false
        postponed.add(task)
        return true
    }

    fun getAdapters() = Adapters

    fun getNetworkState() = NetworkState

    object Adapters {
        private val byNetwork = HashMap<String, MediationAdapter>()

        fun getAdapter(net: String): MediationAdapter? = byNetwork[net]

        fun register(net: String, adapter: MediationAdapter) {
            byNetwork[net] = adapter
        }
    }

    object NetworkState {
        @Suppress("DEPRECATION")
        fun isConnected(): Boolean {
            val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            // False before initialize(), when no ConnectivityManager is found, or when there is no
            // active network.
            return manager?.activeNetworkInfo?.isConnected == true
        }
    }
}
