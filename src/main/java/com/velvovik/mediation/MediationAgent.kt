/*
 * A MediationUnit that carries out one network request and reports how it ends. beginRequest sets
 * status 2 and calls the network's requestAd, which must end in onRequestSuccess (status 0) or
 * onRequestFailed (status 3, with a retry delay). Each of these tells the manager the unit is
 * released before telling the load listener. initManager rebinds an agent to a unit's cpm and info
 * and marks it ready. safeDisposeAd returns it to status 1.
 */
package com.velvovik.mediation

import android.os.SystemClock
import android.util.Log
import com.velvovik.internal.mediation.WaterfallListener
import com.velvovik.internal.mediation.WaterfallUnitListener

/** The live request of one unit, made by a network's adapter. */
abstract class MediationAgent(networkInfo: MediationInfo) : MediationUnit(networkInfo) {
    private var loadListener: WaterfallListener? = null
    private var manager: WaterfallUnitListener? = null
    private var contentListener: Any? = null
    private var requestAllowedAt = 0L

    fun setLoadListener(listener: WaterfallListener?) {
        loadListener = listener
    }

    fun setManager(manager: WaterfallUnitListener?) {
        this.manager = manager
    }

    fun initManager(manager: WaterfallUnitListener, cpm: Double, info: MediationInfo) {
        this.manager = manager
        this.cpm = cpm
        networkInfo = info
        statusCode = 0
    }

    fun log(message: String, info: Boolean = false) {
        manager?.logUnit(message, this, info)
    }

    fun beginRequest() {
        statusCode = 2
        requestAd()
    }

    fun onRequestSuccess() {
        statusCode = 0
        manager?.onUnitReleased(this)
        loadListener?.onLoaded(this)
    }

    /** No new request is allowed for delay milliseconds. */
    fun onRequestFailed(message: String, code: Int, delay: Long) {
        setError(message)
        statusCode = 3
        // Example: a failure at elapsedRealtime 1000 with delay 30000 keeps isRequestAllowed false
        // until 31000.
        requestAllowedAt = SystemClock.elapsedRealtime() + delay
        log("Failed to load: $message ($code)")
        manager?.onUnitReleased(this)
        loadListener?.onFailedToLoad(this)
    }

    fun isRequestAllowed(): Boolean = SystemClock.elapsedRealtime() >= requestAllowedAt

    open fun isShowWithoutNetwork(): Boolean = false

    /** Set by the showing side while the ad is on screen. */
    fun getContentListener(): Any? = contentListener

    fun setContentListener(listener: Any?) {
        contentListener = listener
    }

    /** Disposes the ad; the unit's agent is then to be created again. */
    fun safeDisposeAd() {
        // If disposeAd throws, the error is logged rather than rethrown, and the status still
        // becomes 1.
        try {
            disposeAd()
        } catch (e: Throwable) {
            Log.w("CAS.AI", "[" + networkInfo.identifier + "] Dispose failed", e)
        }
        statusCode = 1
    }

    abstract override fun isAdCached(): Boolean

    protected abstract fun requestAd()

    protected abstract fun disposeAd()
}
