/*
 * Runs one ad type's waterfall over an ordered array of mediation units, turning each unit into an
 * agent through its network's adapter and asking agents for ads one at a time. run() moves
 * unitIndex forward, stops to wait whenever a request begins or an adapter is initializing, and is
 * re-entered from the load and init callbacks. A load ends the pass through the controller.
 * Running past the end lowers the priority and restarts through start(), and at priority 0 it
 * reports failure. unitIndex equal to units.size means the pass is finished, and agentsByNetwork
 * keeps one in-flight agent per network.
 */
package com.velvovik.internal.mediation

import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInitListener
import com.velvovik.mediation.MediationUnit
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType

internal class MediationWaterfall(
    override val adType: AdType,
    private val units: Array<MediationUnit>,
    private var priority: Int,
    private val controller: MediationController
) : Runnable, MediationInitListener, WaterfallListener, WaterfallUnitListener {

    /**
     * Holds the agent currently requesting on each network. The entry is removed only when that
     * same agent reports a result, and run() rejects other agents of that network meanwhile.
     */
    private val agentsByNetwork = HashMap<String, MediationAgent>()
    /**
     * Starts at the end so a new waterfall counts as finished, and the first start() resets it to
     * 0.
     */
    private var unitIndex = units.size
    private val requestTracker = RequestTracker()

    override fun getAdSize(): AdSize? {
        return controller.getAdSize()
    }

    override fun getContext(): Context {
        return controller.getContext()
    }

    override fun onFailedToLoad(agent: MediationAgent) {
        // The slot is cleared only if this agent holds it, so a late callback cannot free another
        // agent's slot.
        if (agentsByNetwork.isNotEmpty()) {
            val net = agent.networkInfo.net
            if (agentsByNetwork[net] == agent) {
                agentsByNetwork.remove(net)
            }
        }
        // Only the tracked agent's failure continues the pass. run() resumes at the same
        // unitIndex, because it returns without advancing after starting a request.
        if (requestTracker.isTracked(agent)) {
            requestTracker.cancel()
            run()
        }
    }

    /**
     * Any load finishes the waterfall, tracked or not. The cpm is reported, and unitIndex jumps to
     * the end so isFinished() turns true.
     */
    override fun onLoaded(agent: MediationAgent) {
        if (agentsByNetwork.isNotEmpty()) {
            val net = agent.networkInfo.net
            if (agentsByNetwork[net] == agent) {
                agentsByNetwork.remove(net)
            }
        }
        if (requestTracker.isTracked(agent)) {
            requestTracker.cancel()
        }
        controller.updateCpm(agent.cpm)

        // Другие агенты все еще обрабатываются или не начаты
        if (unitIndex < units.size) {
            // Отменяем все запросы: Waterfall завершен
            unitIndex = units.size
        }
        controller.onWaterfallFinished()
    }

    /**
     * Re-enters run() at the unit whose initUnit() returned false while its adapter was
     * initializing.
     */
    override fun onMediationInitialized(wrapper: MediationAdapter) {
        run()
    }

    override fun run() {
        // A postponed call returns without touching unitIndex, so a later run() starts again at
        // the same unit.
        if (Services.isPostponed(this)) {
            val name = controller.getName() + " Waterfall"
            if (Services.isLogEnabled()) {
                Log.println(Log.VERBOSE, "CAS.AI", name + " Request was postponed")
            }
            return
        }

        // Each pass of the loop either returns to wait for a callback or a priority change, or
        // increments unitIndex.
        do {
            // Если все юниты были использованы переходим к следующему приоритету
            if (unitIndex >= units.size) {
                retryWithLowerPriority(controller)
                return
            }
            val unit = units[unitIndex]
            // Пропускаем юниты с другой приоритетностью
            if (unit.networkInfo.lvl < priority) {
                unitIndex++
                continue
            }

            // Скрываем юниты с низким cpm
            val floor = controller.getFloor()
            // Example: floor 1.5 and unit cpm 1.2 ends the whole pass, so the units after this one
            // are not tried at this level.
            if (floor > 0.0 && unit.cpm < floor) {
                logUnit("Skipped with floor $floor", unit, false)
                // Отменяем все запросы и возобновляем Waterfall со следующего уровня
                unitIndex = units.size
                retryWithLowerPriority(controller)
                return
            }
            if (unit.statusCode == 1) {
                // False means the adapter is initializing; onMediationInitialized will call run()
                // again at this index.
                if (!initUnit(unitIndex)) return
            }
            // initUnit() may have replaced the slot with an agent. A plain unit still here failed
            // creation and is passed over.
            val agent = units[unitIndex] as? MediationAgent
            if (agent == null) {
                // ignore unit request error (Found in initUnit)
            } else if (agent.statusCode == 2) {
                // Stops the pass without advancing, so the waterfall waits on this agent.
                return
            } else if (agent.isRequestAllowed()) {
                // Set when the agent is ready or its request has begun
                var requested = false
                // There are three outcomes: an agent that still has a content listener gets an
                // error, a cached ad counts as success at once, or a request begins if no other
                // agent of this network is in flight.
                try {
                    if (agent.getContentListener() != null) {
                        agent.setError("Agent still visible")
                    } else if (agent.isAdCached()) {
                        agent.onRequestSuccess()
                        requested = true
                    } else {
                        val net = agent.networkInfo.net
                        val busyAgent = agentsByNetwork[net]
                        if (busyAgent != null && busyAgent != agent) {
                            agent.setError("Another is already processed")
                        } else {
                            agent.log("Begin request", true)
                            // The slot and the tracker are set before returning so that onLoaded
                            // and onFailedToLoad can match this agent.
                            agentsByNetwork[net] = agent
                            requestTracker.track(agent)
                            requested = true
                        }
                    }
                } catch (e: Throwable) {
                    // Any exception during the attempt becomes a request failure on the agent
                    // instead of breaking the loop.
                    agent.onRequestFailed(e.toString(), 0, 360000)
                } finally {
                    // The controller gets status 2 for every attempted agent, whatever the
                    // outcome.
                    onUnitReleased(agent)
                }
                if (requested) return
            }
            unitIndex++
        } while (true)
    }

    /**
     * The controller parameter shadows the field. Logging uses the field, while cpm updates use
     * the parameter.
     */
    fun start(controller: MediationController) {
        // A finished pass restarts from index 0 at the current priority. A running pass only
        // reports the cpm of a ready agent.
        if (isFinished()) {
            unitIndex = 0
            val name = this.controller.getName() + " Waterfall"
            if (Services.isLogEnabled()) {
                Log.println(Log.VERBOSE, "CAS.AI", name + " Begin request with priority " + priority)
            }
        } else {
            val agent = findReadyAgent()
            if (agent != null) {
                controller.updateCpm(agent.cpm)
            }
        }
        // run() is always posted to CASHandler rather than called directly.
        CASHandler.post(this)
    }

    // First cached agent that may be shown in the current network state
    fun findReadyAgent(): MediationAgent? {
        val connected = Services.getNetworkState().isConnected()
        // A cached agent blocked by missing network is logged and skipped, so a later agent may
        // still be returned.
        units.forEach {
            if (it is MediationAgent) {
                if (it.isAdCached()) {
                    if (connected || it.isShowWithoutNetwork()) {
                        return it
                    }
                    it.log("Ready but show are not allowed without network connection")
                }
            }
        }
        return null
    }

    fun getUnits(): Array<MediationUnit> = units

    fun isFinished(): Boolean = unitIndex >= units.size

    fun releaseAgent(agent: MediationAgent) {
        // Known agents are recreated through initUnit(), which can put a fresh agent in the same
        // slot.
        val index = units.indexOf(agent)
        if (index < 0) {
            logUnitWarning("Try Free detached agent from waterfall", agent)
        } else {
            initUnit(index)
        }
    }

    /**
     * Returns false only when adapter initialization was started with this as listener. Every
     * other outcome returns true, error cases included.
     */
    private fun initUnit(index: Int): Boolean {
        var initializing = false
        val unit = units[index]
        try {
            val adapter = Services.getAdapters().getAdapter(unit.networkInfo.net)
            if (adapter == null) {
                unit.setError("Adapter not found")
                unit.statusCode = 5
            } else if (!adapter.isInitialized()) {
                if (adapter.state == 2 || adapter.state == 1) {
                    unit.setError("Initializing")
                    adapter.initialize(this)
                    initializing = true
                } else {
                    // The adapter's own error message wins over the state text.
                    val initMessage = adapter.getErrorMessage() ?: when (adapter.state) {
                        1 -> "Pending"
                        2 -> "Loading"
                        3 -> "Error"
                        4 -> "Timeout"
                        5 -> "Init failed"
                        6 -> "Not supported"
                        7 -> "Ignored"
                        8 -> "Skipped"
                        else -> ""
                    }
                    unit.setError(initMessage)
                }
            } else {
                // Banner creation needs a non-null ad size. If it is null, the !! throws and the
                // Throwable branch sets status 6.
                val agent = when (adType.toFlag()) {
                    1 -> {
                        adapter.initBanner(unit.networkInfo, controller.getAdSize()!!)
                    }
                    2 -> {
                        adapter.initInterstitial(unit.networkInfo)
                    }
                    4 -> {
                        adapter.initRewarded(unit.networkInfo)
                    }
                    else -> throw NotImplementedError()
                }
                agent.setLoadListener(this)
                agent.initManager(this, unit.cpm, unit.networkInfo)
                agent.log("Agent created", true)
                // Later passes see the agent in this slot instead of the unit.
                units[index] = agent
            }
        } catch (e: NotImplementedError) {
            logUnit("Create for not supported format", unit, false)
            unit.setError("Format not supported")
            unit.statusCode = 6
        } catch (e: ActivityNotFoundException) {
            logUnit("Init Agent delayed: $e", unit, false)
            unit.setError("Wait of Activity")
            // Status 1 makes the next run() call initUnit() for this unit again.
            unit.statusCode = 1
        } catch (e: Throwable) {
            unit.setError(e.localizedMessage ?: "")
            logUnitWarning("Create failed: " + unit.getError(), unit)
            unit.statusCode = 6
        } finally {
            // Runs in every outcome, including when initialization is still pending.
            unit.networkInfo.freeMemory()
            onUnitReleased(unit)
        }
        return !initializing
    }

    fun dispose() {
        // Detaches every agent from this waterfall and marks the pass finished.
        requestTracker.cancel()
        agentsByNetwork.clear()
        units.forEach {
            if (it is MediationAgent) {
                it.setManager(null)
                it.setLoadListener(null)
                it.safeDisposeAd()
            }
        }
        unitIndex = units.size
    }

    override fun onUnitReleased(unit: MediationUnit) {
        controller.setUnitStatus(unit, 2)

        // Units ending with status 8 are also reported to the controller as skipped.
        if (unit.statusCode == 8) {
            controller.onSkipped()
        }
    }

    override fun logUnit(message: String, unit: MediationUnit, info: Boolean) {
        if (Services.isLogEnabled()) {
            val level = if (info) Log.VERBOSE else Log.DEBUG
            val tag = controller.getName() + " Waterfall"
            val msg = "[" + unit.networkInfo.identifier + "] " + message
            Log.println(level, "CAS.AI", "$tag $msg")
        }
    }

    /**
     * Warnings are written even when logging is disabled.
     */
    override fun logUnitWarning(message: String, unit: MediationUnit) {
        val tag = controller.getName() + " Waterfall"
        val msg = "[" + unit.networkInfo.identifier + "] " + message
        Log.println(Log.WARN, "CAS.AI", "$tag $msg")
    }

    private fun retryWithLowerPriority(controller: MediationController) {
        // When logging is on, writes one status character per unit in array order.
        if (Services.isLogEnabled() && units.isNotEmpty()) {
            val stateInfo = StringBuilder()
            stateInfo.append(this.controller.getName() + " Waterfall:")
            units.forEach {
                val status = when (it.statusCode) {
                    0 -> {
                        if (it.isAdCached()) '+' else '*'
                    }
                    1, 6 -> '_'
                    2 -> '~'
                    3 -> '-'
                    4 -> 'T'
                    7, 8 -> '>'
                    else -> '?'
                }

                stateInfo.append(status)
            }
            Log.v("CAS.AI", stateInfo.toString())
        }

        // Example: at priority 1 it drops to 0, and start() resets unitIndex so lvl 0 units join
        // the next pass. A ready cached agent is reported as finished before the restart.
        if (priority > 0) {
            priority--
            if (findReadyAgent() != null) {
                controller.onWaterfallFinished()
            }
            start(controller)
            return
        }
        controller.onWaterfallFailed()
    }

}
