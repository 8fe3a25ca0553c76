/*
 * Checks that KnownCalls.claim accepts an id once and refuses repeats, until 64 newer claims evict
 * it while the newest ids stay held.
 */
package com.seldazo.ringtone

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class KnownCallsTest {
    @Test
    fun theOldestIdIsEvictedPastSixtyFour() {
        val oldest = 5_000L
        assertTrue(KnownCalls.claim(oldest))
        assertFalse(KnownCalls.claim(oldest))
        for (i in 1L..64L) KnownCalls.claim(oldest + i)
        assertTrue(KnownCalls.claim(oldest))
        assertFalse(KnownCalls.claim(oldest + 64))
    }
}
