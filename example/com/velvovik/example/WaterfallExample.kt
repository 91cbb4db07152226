/*
 * Runs one interstitial waterfall over the Stub network under Robolectric and prints every
 * controller callback. Setup must come first: the adapter is registered and Services initialized
 * before start, and the main looper is drained afterwards because the adapter's initialization and
 * each agent's answer are posted through CASHandler.
 */
package com.velvovik.example

import android.content.Context
import android.os.Looper
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.velvovik.internal.mediation.MediationController
import com.velvovik.internal.mediation.MediationWaterfall
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationUnit
import com.velvovik.stubs.StubNetworkAdapter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Walks an interstitial waterfall over the stand-in network: mvn -B -q test -Dtest=WaterfallExample */
@RunWith(RobolectricTestRunner::class)
class WaterfallExample {
    @Test
    fun run() {
        // Sends android.util.Log output, such as the agents' CAS.AI warnings, to standard output.
        ShadowLog.stream = System.out
        // Units name their network: "Stub" resolves to this adapter, while "Missing" has no
        // adapter registered.
        Services.getAdapters().register("Stub", StubNetworkAdapter())
        Services.initialize(RuntimeEnvironment.getApplication(), true)

        // The first unit's settings make StubAgent answer "No fill". cpm runs from 4.0 down to
        // 1.0, and lvl is 1 or 0.
        val units = arrayOf(
            MediationUnit(MediationInfo("Stub", "stub_no_fill", 1, """{"fill": false}"""), 4.0),
            MediationUnit(MediationInfo("Missing", "missing_unit", 1, "{}"), 3.0),
            MediationUnit(MediationInfo("Stub", "stub_fill", 1, "{}"), 2.0),
            MediationUnit(MediationInfo("Stub", "stub_low", 0, "{}"), 1.0)
        )
        val controller = object : MediationController {
            override fun getName() = "Interstitial"
            override fun getContext(): Context = RuntimeEnvironment.getApplication()
            override fun getAdSize(): AdSize? = null
            override fun getFloor() = 0.0
            override fun updateCpm(cpm: Double) = println("Controller: cpm $cpm")
            override fun setUnitStatus(unit: MediationUnit, status: Int) =
                println("Controller: unit ${unit.networkInfo.identifier} status $status")
            override fun onSkipped() = println("Controller: skipped")
            override fun onWaterfallFinished() = println("Controller: waterfall finished")
            override fun onWaterfallFailed() = println("Controller: waterfall failed")
        }
        val waterfall = MediationWaterfall(AdType.Interstitial, units, 1, controller)
        waterfall.start(controller)
        // Runs every queued task, including tasks posted while idling, so the whole walk ends
        // here.
        shadowOf(Looper.getMainLooper()).idle()

        // Null when no unit is ready or, as the tests expect, when the device has no network.
        println("Ready unit: " + waterfall.findReadyAgent()?.networkInfo?.identifier)
    }
}
