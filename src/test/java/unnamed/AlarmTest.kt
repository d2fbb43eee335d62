package unnamed

import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.*
import org.junit.Test

/** The rules the scheduler and the ring rest on: the next occurrence and the Java copy masks. */
class AlarmTest {
    private val zone = ZoneId.of("Europe/Berlin")

    // Wednesday 2026-03-04 08:00.
    private val now = ZonedDateTime.of(2026, 3, 4, 8, 0, 0, 0, zone)

    private fun at(day: Int, hour: Int, minute: Int) = ZonedDateTime.of(2026, 3, day, hour, minute, 0, 0, zone)

    @Test
    fun nextOccurrenceHonoursDaysSkipAndSnooze() {
        assertEquals(at(4, 9, 30), Alarm(1, 9, 30).nextOccurrence(now))
        // The same minute as now is already past; a one-shot alarm may ring on any day.
        assertEquals(at(5, 8, 0), Alarm(1, 8, 0).nextOccurrence(now))
        // Monday and Friday only.
        assertEquals(at(6, 7, 0), Alarm(1, 7, 0, days = setOf(1, 5)).nextOccurrence(now))
        val skipped = Alarm(1, 7, 0, days = setOf(1, 5), skipped = at(6, 7, 0).toInstant().toEpochMilli())
        assertEquals(at(9, 7, 0), skipped.nextOccurrence(now))
        val snoozed = Alarm(1, 7, 0, snoozedUntil = at(4, 8, 10).toInstant().toEpochMilli())
        assertEquals(at(4, 8, 10).toInstant(), snoozed.nextOccurrence(now)!!.toInstant())
        // A snooze time already past counts no more.
        assertEquals(at(5, 7, 0), snoozed.nextOccurrence(at(4, 8, 11)))
        assertNull(Alarm(1, 9, 30, enabled = false).nextOccurrence(now))
    }

    @Test
    fun copyOverridesOnlyTheClearedBits() {
        val alarm = Alarm(4, 6, 45, setOf(1), "Work", true, false, 123L, 456L)
        // 383: only the snooze time is replaced (RingService's RING and SNOOZE).
        assertEquals(alarm.copy(snoozedUntil = 999L), Alarm.copy(alarm, 0, 0, null, null, false, false, 999L, null, 383))
        // 351: enabled and the snooze time are replaced (RingService's dismiss).
        assertEquals(alarm.copy(enabled = false, snoozedUntil = null), Alarm.copy(alarm, 0, 0, null, null, false, false, null, null, 351))
        assertEquals(Alarm(-1, 6, 45, label = "Test"), Alarm(-1, 6, 45, "Test", 488))
    }
}
