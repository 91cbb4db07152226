package com.velvovik.mediation

/**
 * A unit of the waterfall. statusCode: 0 ready, 1 agent still to create, 2 loading, 3 failed,
 * 5 adapter not found, 6 not supported.
 */
open class MediationUnit(var networkInfo: MediationInfo, var cpm: Double = 0.0) {
    /**
     * A new unit starts at 1: its agent is still to be created.
     */
    var statusCode = 1
    private var error: String? = null

    fun setError(message: String?) {
        error = message
    }

    fun getError(): String? = error

    open fun isAdCached(): Boolean = false
}
