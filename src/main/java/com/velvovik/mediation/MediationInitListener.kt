/*
 * Called once per waiting listener when an adapter's initialization ends, whether it succeeded or
 * failed.
 */
package com.velvovik.mediation

interface MediationInitListener {
    fun onMediationInitialized(wrapper: MediationAdapter)
}
