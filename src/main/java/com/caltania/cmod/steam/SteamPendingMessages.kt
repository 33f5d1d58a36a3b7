/*
 * Keeps per-id first-in, first-out queues of texts behind one object lock; acknowledge returns the
 * oldest text for an id.
 */
package com.caltania.cmod.steam

import java.util.ArrayDeque

class SteamPendingMessages {
    private val messages = mutableMapOf<Long, ArrayDeque<String>>()

    @Synchronized
    fun add(id: Long, text: String): Boolean {
        // Caps the total number of queued messages across all ids.
        if (messages.values.sumOf { it.size } >= 64) return false
        messages.getOrPut(id) { ArrayDeque() }.addLast(text)
        return true
    }

    @Synchronized
    fun acknowledge(id: Long): String? {
        val queue = messages[id] ?: return null
        // Removing an emptied queue leaves map keys only for ids that still have texts waiting.
        return queue.pollFirst().also { if (queue.isEmpty()) messages.remove(id) }
    }

    @Synchronized
    fun clear() = messages.clear()
}
