/*
 * MediationAgent calls onUnitReleased when a request ends and calls logUnit from log().
 */
package com.velvovik.internal.mediation

import com.velvovik.mediation.MediationUnit

/** The manager of the agents. */
interface WaterfallUnitListener {
    fun onUnitReleased(unit: MediationUnit)
    fun logUnit(message: String, unit: MediationUnit, info: Boolean)
    fun logUnitWarning(message: String, unit: MediationUnit)
}
