package com.velvovik.internal.mediation

import com.velvovik.mediation.MediationAgent

/** Holds the one agent whose answer the walk awaits. */
internal class RequestTracker {
    private var agent: MediationAgent? = null

    // The agent is held once its request has begun: one that throws is not awaited
    fun track(agent: MediationAgent) {
        agent.beginRequest()
        this.agent = agent
    }

    /**
     * Compared by identity, so an equal but distinct agent is not tracked.
     */
    fun isTracked(agent: MediationAgent): Boolean = this.agent === agent

    fun cancel() {
        // Only forgets the agent; a request already begun keeps running.
        agent = null
    }
}
