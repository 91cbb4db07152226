package com.velvovik.internal.mediation

import android.content.Context
import com.cleversolutions.ads.AdSize
import com.velvovik.mediation.MediationUnit

/** What the waterfall tells its caller, who hands it in. */
internal interface MediationController {
    fun getName(): String
    fun getContext(): Context
    fun getAdSize(): AdSize?
    fun getFloor(): Double
    fun updateCpm(cpm: Double)
    fun setUnitStatus(unit: MediationUnit, status: Int)
    fun onSkipped()
    fun onWaterfallFinished()
    fun onWaterfallFailed()
}
