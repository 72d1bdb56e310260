/*
 * Checks Account.expiry(): an end time of zero or below gives a dash, and any other end time is
 * shown as a local date and minute.
 */
package io.nekohasekai.sfa.jingri

import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test

class AccountRulesTest {
    private fun account(endsAt: Long) = JingRiActivity.Account("a@example.com", "标准版", endsAt, true, 0L)

    @Test
    fun expiryIsADashWithoutEndAndALocalDateOtherwise() {
        val zone = TimeZone.getDefault()
        val locale = Locale.getDefault()
        // The JVM-wide zone and locale are pinned for the expected string and restored in finally,
        // so later tests are unaffected.
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
            Locale.setDefault(Locale.US)
            assertEquals("—", account(0L).expiry())
            assertEquals("—", account(-5L).expiry())
            assertEquals("2023-11-14 22:13", account(1_700_000_000L).expiry())
        } finally {
            TimeZone.setDefault(zone)
            Locale.setDefault(locale)
        }
    }
}
