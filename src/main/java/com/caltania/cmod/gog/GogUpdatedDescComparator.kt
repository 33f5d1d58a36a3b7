/*
 * Sorts JSON objects by their "updated" long, largest first. optLong gives 0 when the field is
 * missing or can't be read as a number.
 */
package com.caltania.cmod.gog

import kotlin.comparisons.compareValues
import org.json.JSONObject

/** Newest-updated first. */
internal class GogUpdatedDescComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValues(b.optLong("updated"), a.optLong("updated"))
}
