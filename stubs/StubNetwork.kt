// Stand-in ad network: not a real ad service. Its adapter and agents answer later on the main
// thread through CASHandler; an agent fills each request unless its placement's settings hold
// "fill": false. It has banner and interstitial agents and no rewarded ones.
package com.velvovik.stubs

import com.cleversolutions.ads.AdSize
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.sdk.base.CASHandler

class StubNetworkAdapter : MediationAdapter() {
    override fun initMain() {
        CASHandler.post { onInitialized(null) }
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationAgent = StubAgent(info)

    override fun initInterstitial(info: MediationInfo): MediationAgent = StubAgent(info)
}

class StubAgent(info: MediationInfo) : MediationAgent(info) {
    private var ad: Any? = null

    override fun isAdCached(): Boolean = ad != null

    override fun requestAd() {
        val fill = networkInfo.readSettings().optBoolean("fill", true)
        CASHandler.post {
            if (statusCode != 2) {
                // Disposed while loading: the answer is dropped
            } else if (fill) {
                ad = Any()
                onRequestSuccess()
            } else {
                onRequestFailed("No fill", 3, 30000)
            }
        }
    }

    override fun disposeAd() {
        ad = null
    }
}
