/*
 * Wraps one step's raw JSON with its action, giving string fields with defaults and an optional
 * bundle array.
 */
package com.caltania.cmod.components

import org.json.JSONArray
import org.json.JSONObject

/** One installation step from `components.json`. */
class ComponentStep(val action: String, val obj: JSONObject) {
    fun str(key: String, def: String = ""): String = obj.optString(key, def)
    fun bundle(): JSONArray? = obj.optJSONArray("bundle")
}
