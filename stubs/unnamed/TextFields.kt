/*
 * Stand-in for Compose foundation's text field pieces (Google's Maven only) under the names
 * ClipboardCopyCoroutine and TaggedSuspendLambda tag 14 (cut) use, and for the text-classifier
 * holder of OddOneOutTask kind 2: TextFieldValue, AnnotatedString and its builder, TextRange
 * packed in a Long, TextFieldSelectionManager (also ClipboardHolder) holding the field's value, and
 * the Android clipboard (also HostActivity) on the platform ClipboardManager.
 */
package unnamed

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.textclassifier.TextClassifier

/** AnnotatedString. */
class AnnotatedString(@JvmField val text: String) {
    override fun toString() = text
}

/** AnnotatedString.Builder. */
class AnnotatedStringBuilder(first: AnnotatedString) {
    private val text = StringBuilder(first.text)

    fun append(more: AnnotatedString) {
        text.append(more.text)
    }

    fun toAnnotatedString() = AnnotatedString(text.toString())
}

/** TextFieldValue: the text and the selection (a packed TextRange). */
class TextValue(@JvmField val annotatedString: AnnotatedString, @JvmField val selection: Long) {
    val text: String get() = annotatedString.text
}

/** TextRange(start, end), packed as Compose packs it. */
object MathUtils {
    fun span(start: Int, end: Int): Long = (start.toLong() shl 32) or (end.toLong() and 0xFFFFFFFFL)
}

/** TextRange's collapsed and min of a packed range. */
object TextRange {
    fun collapsed(range: Long) = (range shr 32).toInt() == range.toInt()

    fun min(range: Long) = minOf((range shr 32).toInt(), range.toInt())
}

enum class HandleState { None, Selection, Cursor }

typealias ClipAction = HandleState

class PasswordVisualTransformation

typealias TextSource = PasswordVisualTransformation

class UndoManager {
    var forceNextSnapshot = false
}

/** The field's onValueChange. */
class ValueChange(private val onChange: (TextValue) -> Unit) {
    operator fun invoke(value: TextValue) = onChange(value)
}

/**
 * TextFieldSelectionManager: value (also currentValue()) the field's value, which onValueChange
 * (also directory) replaces; source the visual transformation, editable whether the field can be
 * edited, clipboard the clipboard, setAction sets the handle state.
 */
class TextFieldSelectionManager(
    var value: TextValue, @JvmField val source: Any?, val editable: Boolean, @JvmField val clipboard: AndroidClipboard?
) {
    @JvmField
    val onValueChange = ValueChange { value = it }

    @JvmField
    val undoManager = UndoManager()
    var handleState = HandleState.Selection

    fun currentValue() = value

    fun directory(value: TextValue) = onValueChange(value)

    fun setAction(state: HandleState) {
        handleState = state
    }

    companion object {
        fun createTextFieldValue(text: AnnotatedString, selection: Long) = TextValue(text, selection)

        fun createValue(text: String, selection: Long) = TextValue(AnnotatedString(text), selection)
    }
}

typealias ClipboardHolder = TextFieldSelectionManager

/** AndroidClipboard on the system ClipboardManager. */
class AndroidClipboard(context: Context) {
    @JvmField
    val platform = PlatformClipboard(context)
}

typealias HostActivity = AndroidClipboard

class PlatformClipboard(private val context: Context) {
    fun clipboardManager(): ClipboardManager = context.getSystemService(ClipboardManager::class.java)!!
}

class ClipEntry(@JvmField val clipData: ClipData)

enum class SelectedTextType { EditableText, StaticText }

/** The platform text classifier helper: b the context, c_2 the text type, f the classifier made for it. */
class ha1(@JvmField val b: Context, @JvmField val c_2: SelectedTextType) {
    @JvmField
    var f: TextClassifier? = null
}
