/*
 * Checks, for one fixed instant, the UTC date text with no zone suffix or milliseconds, and the
 * exact mps hash for a fixed email and key.
 */
package com.pellalia.rtone.fr.pvmeter.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class RequestFormatUtilsTest {

    private val time = 1459245360000 // 2016-03-29T09:56:00Z

    @Test
    fun mpsIsTheSha1OfTheSha512OfPasswordAndEmailFollowedByTheUtcDate() {
        assertEquals("2016-03-29T09:56:00", RequestFormatUtils.formatDateTimeZoneUtc(time))
        assertEquals("2934870190fe91ae8abce8366cf6d8811ea2ed98", RequestFormatUtils.computeMpsConnectionString(time, "a@b", "k"))
    }
}
