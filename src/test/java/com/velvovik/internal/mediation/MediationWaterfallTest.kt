/*
 * Checks MediationWaterfall under Robolectric with the Stub network, recording controller
 * callbacks in calls. walk() builds a waterfall from unit() values, starts it and drains the main
 * looper, because the adapter's initialization and each agent's answer are posted through
 * CASHandler. Assertions then read unit statuses, errors, calls and CAS.AI logs.
 */
package com.velvovik.internal.mediation

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.util.Log
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationUnit
import com.velvovik.stubs.StubNetworkAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MediationWaterfallTest {
    /**
     * Controller callbacks in order. Tests compare whole lists, so any extra or reordered call
     * fails them.
     */
    private val calls = ArrayList<String>()
    private var floor = 0.0
    private val controller = object : MediationController {
        override fun getName() = "Test"
        override fun getContext(): Context = RuntimeEnvironment.getApplication()
        override fun getAdSize() = AdSize(320, 50)
        override fun getFloor() = floor
        override fun updateCpm(cpm: Double) { calls += "cpm $cpm" }
        override fun setUnitStatus(unit: MediationUnit, status: Int) {}
        override fun onSkipped() { calls += "skipped" }
        override fun onWaterfallFinished() { calls += "finished" }
        override fun onWaterfallFailed() { calls += "failed" }
    }
    /**
     * StubAgent fails such a unit with "No fill", code 3 and a 30000 ms retry delay.
     */
    private val noFill = """{"fill": false}"""
    private lateinit var adapter: StubNetworkAdapter

    @Before
    fun setUp() {
        // A fresh adapter replaces the previous test's entry in the shared registry, so it starts
        // uninitialized.
        adapter = StubNetworkAdapter()
        Services.getAdapters().register("Stub", adapter)
        Services.initialize(RuntimeEnvironment.getApplication(), true)
    }

    private fun unit(id: String, lvl: Int = 0, cpm: Double = 1.0, net: String = "Stub", settings: String = "{}") =
        MediationUnit(MediationInfo(net, id, lvl, settings), cpm)

    private fun walk(vararg units: MediationUnit, priority: Int = 0, type: AdType = AdType.Interstitial) =
        MediationWaterfall(type, arrayOf(*units), priority, controller).also { start(it) }

    private fun start(waterfall: MediationWaterfall) {
        waterfall.start(controller)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun loadsFirstUnitThatFillsOnceAdapterInitialized() {
        // a fails, then b fills and reports its cpm of 2.5, and the walk stops there: c keeps
        // status 1, with its agent still to create.
        val units = walk(unit("a", settings = noFill), unit("b", cpm = 2.5), unit("c")).getUnits()
        assertTrue(adapter.isInitialized())
        assertEquals("No fill", units[0].getError())
        assertEquals(listOf("cpm 2.5", "finished"), calls)
        assertEquals(1, units[2].statusCode)
    }

    @Test
    fun walksLevelByLevelToFailure() {
        // Priority 1, with a and b on lvl 1. "None" has no adapter, so every unit fails, and the
        // test expects two waterfall log lines and a single "failed".
        val units = walk(
            unit("a", lvl = 1, settings = noFill), unit("b", lvl = 1, net = "None"),
            unit("c", settings = noFill), unit("d", net = "None"), priority = 1
        ).getUnits()
        assertEquals(listOf("No fill", "Adapter not found", "No fill", "Adapter not found"), units.map { it.getError() })
        assertEquals(listOf("Test Waterfall:-?__", "Test Waterfall:-?-?"), ShadowLog.getLogsForTag("CAS.AI").map { it.msg }.filter { it.startsWith("Test Waterfall:") })
        assertEquals(listOf("failed"), calls)

        // StubNetworkAdapter keeps the default initRewarded, which throws NotImplementedError.
        // calls is not cleared, hence two failures.
        val rewarded = walk(unit("r"), type = AdType.Rewarded).getUnits()
        assertEquals("Format not supported", rewarded[0].getError())
        assertEquals(listOf("failed", "failed"), calls)
    }

    @Test
    fun firstUnitUnderFloorEndsThePass() {
        // Example: a (3.0) fails, then b (1.0) is under the 2.0 floor and ends the pass, so c
        // stays unrequested despite its 3.0.
        floor = 2.0
        val units = walk(unit("a", cpm = 3.0, settings = noFill), unit("b"), unit("c", cpm = 3.0)).getUnits()
        assertEquals("No fill", units[0].getError())
        assertEquals(listOf(1, 1), listOf(units[1].statusCode, units[2].statusCode))
        assertEquals(listOf("failed"), calls)
    }

    @Test
    fun readyAgentNeedsNetworkUnlessShownWithout() {
        val waterfall = walk(unit("a", settings = noFill), unit("b"))
        // a failed and b filled, so the ready agent is the object now held at index 1.
        assertSame(waterfall.getUnits()[1], waterfall.findReadyAgent())

        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // With no active network, NetworkState.isConnected is false, and StubAgent keeps
        // isShowWithoutNetwork false.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertNull(waterfall.findReadyAgent())
    }

    @Test
    fun releaseAgentCreatesNewAgentAndWarnsOfDetachedOne() {
        val waterfall = walk(unit("a"))
        val old = waterfall.getUnits()[0] as MediationAgent
        // Releasing a waterfall agent puts a new agent with status 0 in its place.
        waterfall.releaseAgent(old)
        val fresh = waterfall.getUnits()[0]
        assertNotSame(old, fresh)
        assertTrue(fresh is MediationAgent && fresh.statusCode == 0)

        // An agent made outside the waterfall draws a warning under tag CAS.AI.
        waterfall.releaseAgent(adapter.initInterstitial(MediationInfo("Stub", "x", 0, "{}")))
        val warning = ShadowLog.getLogsForTag("CAS.AI").last()
        assertEquals(Log.WARN to "Test Waterfall [x] Try Free detached agent from waterfall", warning.type to warning.msg)
    }

    @Test
    fun disposeDetachesAgentsAndLetsStartBeginAgain() {
        val waterfall = walk(unit("a"))
        val loaded = waterfall.getUnits()[0] as MediationAgent
        waterfall.dispose()
        assertFalse(loaded.isAdCached())
        assertTrue(waterfall.isFinished())

        // Disposed while the next agent's request is in flight
        waterfall.start(controller)
        // Only one queued task runs, so dispose lands while the walk is under way.
        shadowOf(Looper.getMainLooper()).runOneTask()
        waterfall.dispose()
        calls.clear()
        // A late answer from an agent of the disposed walk must reach no controller callback.
        loaded.onRequestSuccess()
        assertEquals(listOf<String>(), calls)

        start(waterfall)
        assertEquals(listOf("cpm 1.0", "finished"), calls)
    }

    @Test
    fun startWaitsForServicesInitialization() {
        // Resets the private context to null, so Services reads as not initialized and start is
        // expected to wait.
        Services::class.java.getDeclaredField("context").apply { isAccessible = true }.set(null, null)
        val waterfall = walk(unit("a"))
        assertEquals(1, waterfall.getUnits()[0].statusCode)

        // initialize posts the held task; idle then runs it and the whole walk.
        Services.initialize(RuntimeEnvironment.getApplication(), true)
        idle()
        assertEquals(listOf("cpm 1.0", "finished"), calls)
    }

    @Test
    fun requestIsPassedForVisibleAgentAndFailsOnException() {
        val waterfall = walk(unit("a", cpm = 2.0), unit("b"))
        (waterfall.getUnits()[0] as MediationAgent).setContentListener(Any())
        calls.clear()
        // Unit a's agent has a content listener, so the restarted walk skips it as still visible
        // and loads b at cpm 1.0.
        start(waterfall)
        assertEquals("Agent still visible", waterfall.getUnits()[0].getError())
        assertEquals(listOf("cpm 1.0", "finished"), calls)

        calls.clear()
        // Settings that are not JSON make readSettings throw inside requestAd. The unit's error
        // text then begins with the exception class name, and the walk moves on to b.
        val units = walk(unit("broken", settings = "{broken"), unit("b")).getUnits()
        assertTrue(units[0].getError()!!.startsWith("org.json.JSONException"))
        assertEquals(listOf("cpm 1.0", "finished"), calls)
    }
}
