/*
 * Sorts JSON objects newest first by their "updated" long. A missing or unreadable value counts as
 * zero.
 */
package com.caltania.cmod.stores

class UpdatedDescendingComparator : java.util.Comparator<org.json.JSONObject> {
  override fun compare(a: org.json.JSONObject, b: org.json.JSONObject): Int =
          b.optLong("updated").compareTo(a.optLong("updated"))
}
