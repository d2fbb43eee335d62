package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TimePickerTest {
    private val composer = rb0(RuntimeEnvironment.getApplication())
    private val row = object : qj1 {}
    private val plain = n12()

    private fun label(kind: Int, hour: Int) = AmPmLabel(kind.toByte()).apply { timeState = j4(hour); textStyle = plain }

    @Test
    fun amPmLabelIsBoldForTheSelectedHalf() {
        label(0, 9).c(row, composer, 0)
        label(1, 9).c(row, composer, 0)
        label(1, 15).c(row, composer, 0)
        composer.skipping = true
        label(0, 9).c(row, composer, 16)
        assertEquals(listOf("AM" to n12(p90.k), "PM" to plain, "PM" to n12(p90.k), "skip"), composer.log)
    }

    @Test
    fun slotEmitsContentThenTrailingWithPaddingClampedTo0To8() {
        val content = oo { c, _ -> (c as rb0).log.add("content") }
        val trailing = oo { c, _ -> (c as rb0).log.add("trailing") }
        TimePickerSlot(0).apply { this.content = content }.e(composer, 0)
        assertEquals(listOf("content", "group -1102003461", "end"), composer.log)
        val logs = listOf(44f, Float.NaN, 60f).map { size ->
            composer.log.clear()
            composer.locals[mj0.c] = fz(size)
            TimePickerSlot(1).apply { this.content = content; this.trailing = trailing }.e(composer, 0)
            composer.log.toList()
        }
        assertEquals(listOf("padding 4.0", "content", "group 795735494", "trailing", "end"), logs[0])
        assertEquals(listOf("padding 8.0", "padding 0.0"), logs.drop(1).map { it[0] })
    }

    @Test
    fun oddOneOutTaskSetsTheStateAndFocusesTheHourFieldInInputMode() = runBlocking<Unit> {
        val flag = kz0(false)
        assertEquals(Unit, run(OddOneOutTask(flag, null, 3)))
        assertEquals(true, flag.value)
        val state = j4(9)
        run(OddOneOutTask(state, null, 5))
        assertFalse(state.i.focusRequested)
        state.h.value = true
        run(OddOneOutTask(state, null, 5))
        assertTrue(state.i.focusRequested)
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun CoroutineScope.run(task: Any) = (task as suspend CoroutineScope.() -> Any?)(this)
}
