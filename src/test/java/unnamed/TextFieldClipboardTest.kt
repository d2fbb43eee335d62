/*
 * Tests copying and cutting text from a TextFieldSelectionManager into the Android clipboard.
 * field builds a manager over "Hello world" with a given selection, visual transformation,
 * editable flag and an AndroidClipboard on the application, and clip reads back the text of the
 * first clipboard item, or null. Copy runs through ClipboardCopyCoroutine and cut through
 * TaggedSuspendLambda tag 14.
 */
package unnamed

import android.content.ClipboardManager
import android.view.textclassifier.TextClassifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TextFieldClipboardTest {
    private val app = RuntimeEnvironment.getApplication()
    private val clipboard = app.getSystemService(ClipboardManager::class.java)

    private fun field(start: Int, end: Int, source: Any? = null, editable: Boolean = true) =
        TextFieldSelectionManager(
            TextValue(AnnotatedString("Hello world"), MathUtils.span(start, end)), source, editable, AndroidClipboard(app)
        )

    /**
     * Null when the clipboard holds no clip, which the read-only case relies on.
     */
    private fun clip() = clipboard!!.primaryClip?.getItemAt(0)?.text?.toString()

    @Suppress("UNCHECKED_CAST")
    private suspend fun CoroutineScope.run(task: Any) = (task as suspend CoroutineScope.() -> Any?)(this)

    @Test
    fun copyPutsTheSelectionOnTheClipboardAndCollapsesItWhenReplacing() = runBlocking<Unit> {
        val owner = field(6, 11)
        ClipboardCopyCoroutine(owner, false).run()
        assertEquals("world", clip())
        assertEquals(MathUtils.span(6, 11), owner.value.selection)
        val replaced = field(0, 5)
        // With the flag true the text stays the same but the selection collapses to its end, 5,
        // and the handle state becomes None.
        ClipboardCopyCoroutine(replaced, true).run()
        assertEquals("Hello", clip())
        assertEquals("Hello world", replaced.value.text)
        assertEquals(MathUtils.span(5, 5), replaced.value.selection)
        assertEquals(HandleState.None, replaced.handleState)
    }

    @Test
    fun cutRemovesAReversedSelectionAndPutsItOnTheClipboard() = runBlocking<Unit> {
        // Start 11 with end 5 is a reversed selection; cut still takes characters 5 to 11, "
        // world", leaves "Hello", puts the cursor at 5 and asks the undo manager for a new
        // snapshot.
        val owner = field(11, 5)
        run(TaggedSuspendLambda(owner, null, 14))
        assertEquals(" world", clip())
        assertEquals("Hello", owner.value.text)
        assertEquals(MathUtils.span(5, 5), owner.value.selection)
        assertEquals(HandleState.None, owner.handleState)
        assertTrue(owner.undoManager.forceNextSnapshot)
    }

    @Test
    fun nothingIsCopiedOrCutFromACollapsedSelectionAPasswordOrAReadOnlyField() = runBlocking<Unit> {
        // Both a collapsed selection and a password transformation leave the handle in Selection,
        // showing that neither copy nor cut acted.
        for (owner in listOf(field(3, 3), field(0, 5, PasswordVisualTransformation()))) {
            ClipboardCopyCoroutine(owner, true).run()
            run(TaggedSuspendLambda(owner, null, 14))
            assertEquals(HandleState.Selection, owner.handleState)
        }
        val readOnly = field(0, 5, editable = false)
        run(TaggedSuspendLambda(readOnly, null, 14))
        // A read-only field cuts nothing: the clipboard stays empty, the text is unchanged and no
        // snapshot is forced.
        assertNull(clip())
        assertEquals("Hello world", readOnly.value.text)
        assertFalse(readOnly.undoManager.forceNextSnapshot)
    }

    @Test
    fun oddOneOutTaskMakesAClassifierForTheFieldType() = runBlocking<Unit> {
        val holder = ha1(app, SelectedTextType.StaticText)
        // Task 2 returns a TextClassifier, and the holder keeps that same instance.
        val classifier = run(OddOneOutTask(holder, null, 2))
        assertTrue(classifier is TextClassifier)
        assertSame(classifier, holder.f)
    }
}
