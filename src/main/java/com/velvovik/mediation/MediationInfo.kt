package com.velvovik.mediation

import org.json.JSONObject

/**
 * One placement of a network. Its settings for the network stay as JSON text; the parsed form is
 * kept from the first read until freeMemory().
 */
class MediationInfo(val net: String, val identifier: String, val lvl: Int, private val settings: String) {
    private var parsed: JSONObject? = null

    /**
     * Text that is not JSON throws JSONException on every read, since nothing is kept then.
     */
    fun readSettings(): JSONObject = parsed ?: JSONObject(settings).also { parsed = it }

    fun freeMemory() {
        parsed = null
    }
}
