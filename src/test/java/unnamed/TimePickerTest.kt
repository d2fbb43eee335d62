/*
 * Tests composable pieces of a time picker against a recording Composer whose log lists what each
 * call emitted. AmPmLabel kinds 0 and 1 draw the AM and PM labels, TimePickerSlot emits its
 * content and, for variant 1, padding and trailing content, and OddOneOutTask covers tasks run on
 * a state. JUnit makes a new test instance per test, so each starts with an empty log.
 */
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
    private val composer = Composer(RuntimeEnvironment.getApplication())
    private val row = object : RowScope {}
    private val plain = TextStyle()

    /**
     * Each label gets a fresh state for the given hour and the plain style.
     */
    private fun label(kind: Int, hour: Int) = AmPmLabel(kind.toByte()).apply { timeState = TimePickerState(hour); textStyle = plain }

    @Test
    fun amPmLabelIsBoldForTheSelectedHalf() {
        label(0, 9).invoke(row, composer, 0)
        label(1, 9).invoke(row, composer, 0)
        label(1, 15).invoke(row, composer, 0)
        composer.skipping = true
        label(0, 9).invoke(row, composer, 16)
        // At hour 9 AM is bold and PM plain; at hour 15 PM is bold; with the composer skipping and
        // changed flags 16, the label only logs skip.
        assertEquals(listOf("AM" to TextStyle(FontWeight.Bold), "PM" to plain, "PM" to TextStyle(FontWeight.Bold), "skip"), composer.log)
    }

    @Test
    fun slotEmitsContentThenTrailingWithPaddingClampedTo0To8() {
        val content = ComposableLambda { c, _ -> (c as Composer).log.add("content") }
        val trailing = ComposableLambda { c, _ -> (c as Composer).log.add("trailing") }
        TimePickerSlot(0).apply { this.content = content }.invoke(composer, 0)
        // Variant 0 emits its content and a group with no padding.
        assertEquals(listOf("content", "group -1102003461", "end"), composer.log)
        val logs = listOf(44f, Float.NaN, 60f).map { size ->
            composer.log.clear()
            // The minimum interactive size sets the padding: 44 gives 4, NaN gives 8 and 60 gives
            // 0, so it stays within 0 to 8.
            composer.locals[CompositionLocal.LocalMinimumInteractiveComponentSize] = Dp(size)
            TimePickerSlot(1).apply { this.content = content; this.trailing = trailing }.invoke(composer, 0)
            composer.log.toList()
        }
        assertEquals(listOf("padding 4.0", "content", "group 795735494", "trailing", "end"), logs[0])
        assertEquals(listOf("padding 8.0", "padding 0.0"), logs.drop(1).map { it[0] })
    }

    @Test
    fun oddOneOutTaskSetsTheStateAndFocusesTheHourFieldInInputMode() = runBlocking<Unit> {
        val flag = MutableState(false)
        // Task 3 sets the flag to true and returns Unit.
        assertEquals(Unit, run(OddOneOutTask(flag, null, 3)))
        assertEquals(true, flag.value)
        val state = TimePickerState(9)
        run(OddOneOutTask(state, null, 5))
        // Task 5 leaves focusRequested false until h is set to true.
        assertFalse(state.i.focusRequested)
        state.h.value = true
        run(OddOneOutTask(state, null, 5))
        assertTrue(state.i.focusRequested)
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun CoroutineScope.run(task: Any) = (task as suspend CoroutineScope.() -> Any?)(this)
}
