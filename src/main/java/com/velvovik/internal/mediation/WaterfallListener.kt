/*
 * MediationAgent calls onLoaded or onFailedToLoad here as its request ends, after setting its
 * status and notifying its manager.
 */
package com.velvovik.internal.mediation

import android.content.Context
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.velvovik.mediation.MediationAgent

/** Hears what the agents' requests end in. */
interface WaterfallListener {
    val adType: AdType
    fun getAdSize(): AdSize?
    fun getContext(): Context
    fun onFailedToLoad(agent: MediationAgent)
    fun onLoaded(agent: MediationAgent)
}
