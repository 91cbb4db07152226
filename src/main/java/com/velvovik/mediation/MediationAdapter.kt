package com.velvovik.mediation

import com.cleversolutions.ads.AdSize

/**
 * A network's adapter. state: 0 initialized, 1 not started, 2 initializing, 5 failed.
 * A format that the network lacks is left to the defaults, which throw NotImplementedError.
 */
abstract class MediationAdapter {
    var state = 1
        private set
    private var errorMessage: String? = null
    private val initListeners = LinkedHashSet<MediationInitListener>()

    fun isInitialized(): Boolean = state == 0

    fun getErrorMessage(): String? = errorMessage

    fun initialize(listener: MediationInitListener) {
        // A set, so the same listener added twice is told once.
        initListeners.add(listener)
        // Only state 1 starts initMain(); in states 0, 2 and 5 the listener is just added.
        if (state == 1) {
            state = 2
            initMain()
        }
    }

    /** The network's initialization, which ends in onInitialized(). */
    protected abstract fun initMain()

    /** Ends the initialization: a null error means success. */
    protected fun onInitialized(error: String?) {
        errorMessage = error
        // The state is set before listeners run, so they see isInitialized() or the error.
        state = if (error == null) 0 else 5
        // Copied and cleared first, so listeners added during the calls are not told of this
        // round.
        val waiting = initListeners.toList()
        initListeners.clear()
        waiting.forEach { it.onMediationInitialized(this) }
    }

    open fun initBanner(info: MediationInfo, size: AdSize): MediationAgent = throw NotImplementedError()

    open fun initInterstitial(info: MediationInfo): MediationAgent = throw NotImplementedError()

    open fun initRewarded(info: MediationInfo): MediationAgent = throw NotImplementedError()
}
