package com.seldazo.ringtone

import java.util.LinkedHashSet

// Recently seen call ids, bounded to CAPACITY; the oldest id is evicted first.
object KnownCalls {
    private const val CAPACITY = 64
    private val ids = LinkedHashSet<Long>()

    // True if this call id was not seen before, inserting it; false if known.
    @Synchronized
    fun claim(callId: Long): Boolean {
        // A known id is not moved, so its eviction order is set by its first claim.
        if (!ids.add(callId)) return false
        // LinkedHashSet iterates in insertion order, so the first element is the oldest.
        if (ids.size > CAPACITY) ids.remove(ids.iterator().next())
        return true
    }
}
