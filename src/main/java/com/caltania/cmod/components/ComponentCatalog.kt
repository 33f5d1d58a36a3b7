/*
 * Downloads the catalog JSON over HTTPS and turns each entry of its components array into a
 * Component with its steps and dependencies. It then publishes those components as a map keyed by
 * name. Call load before reading byName, which stays empty until a load yields entries.
 */
package com.caltania.cmod.components

import org.json.JSONArray
import org.json.JSONObject

/** Loads the component catalog and resolves names to components. */
object ComponentCatalog {
    const val URL =
        "https://downloads.example/components/components.json"

    /**
     * Volatile so that a map published by load on one thread is visible to readers on other
     * threads.
     */
    @Volatile
    var byName: Map<String, Component> = emptyMap()
        private set

    /** Fetch the catalog; returns the components in file order (empty list when the download fails). */
    fun load(): List<Component> {
        val body = ComponentDownloads.downloadString(URL) ?: return emptyList()
        // A body that is not valid JSON throws here instead of returning an empty list.
        val arr = JSONObject(body).optJSONArray("components") ?: return emptyList()
        val list = ArrayList<Component>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // A missing steps array gives a component with no steps.
            val steps = o.optJSONArray("steps") ?: JSONArray()
            val stepList = ArrayList<ComponentStep>(steps.length())
            for (j in 0 until steps.length()) {
                val so = steps.getJSONObject(j)
                stepList.add(ComponentStep(action = so.optString("action", ""), obj = so))
            }
            val deps = ArrayList<String>()
            val depsArr = o.optJSONArray("dependencies")
            if (depsArr != null) for (k in 0 until depsArr.length()) deps.add(depsArr.optString(k))
            list.add(
                Component(
                    name = o.optString("name"),
                    description = o.optString("description"),
                    provider = o.optString("provider"),
                    status = o.optString("status", "ready"),
                    dependencies = deps,
                    steps = stepList,
                    snapshot = o.optString("snapshot", ""),
                ),
            )
        }
        // The map is replaced only when parsing yielded entries, so a failed load keeps the
        // previous map; with duplicate names, associateBy keeps the later entry.
        if (list.isNotEmpty()) byName = list.associateBy { it.name }
        return list
    }
}
