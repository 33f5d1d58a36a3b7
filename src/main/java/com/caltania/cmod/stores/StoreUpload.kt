/*
 * Holds an id, name, byte size and free-form JSON metadata, which defaults to empty.
 */
package com.caltania.cmod.stores

import org.json.JSONObject

data class StoreUpload(
    val id: String,
    val name: String,
    val size: Long,
    val metadata: JSONObject = JSONObject(),
)
