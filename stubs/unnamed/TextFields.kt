/*
 * Stand-in for Compose foundation's text field pieces (Google's Maven only) under the names
 * ClipboardCopyCoroutine and TaggedSuspendLambda tag 14 (cut) use, and for the text-classifier
 * holder of OddOneOutTask kind 2: TextFieldValue, AnnotatedString and its builder, TextRange
 * packed in a Long, TextFieldSelectionManager (f02, also ClipboardHolder) holding the field's value,
 * and the Android clipboard (w4, also HostActivity) on the platform ClipboardManager.
 */
package unnamed

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.textclassifier.TextClassifier

/** AnnotatedString; f is its text. */
class ob(@JvmField val f: String) {
    override fun toString() = f
}

/** AnnotatedString.Builder: a appends, b builds. */
class mb(first: ob) {
    private val text = StringBuilder(first.f)

    fun a(more: ob) {
        text.append(more.f)
    }

    fun b() = ob(text.toString())
}

/** TextFieldValue: a the text, b the selection (a packed TextRange). */
class TextValue(@JvmField val a: ob, @JvmField val b: Long) {
    val text: String get() = a.f
    val selection: Long get() = b
}

/** TextRange(start, end), packed as Compose packs it. */
object MathUtils {
    fun span(start: Int, end: Int): Long = (start.toLong() shl 32) or (end.toLong() and 0xFFFFFFFFL)
}

/** TextRange.collapsed (d) and min (g). */
object g12 {
    fun d(range: Long) = (range shr 32).toInt() == range.toInt()

    fun g(range: Long) = minOf((range shr 32).toInt(), range.toInt())
}

/** HandleState. */
enum class xc0 { None, Selection, Cursor }

typealias ClipAction = xc0

/** PasswordVisualTransformation. */
class n71

typealias TextSource = n71

/** undoManager; e is forceNextSnapshot. */
class UndoManager {
    var e = false
}

/** The field's onValueChange; f calls it. */
class ValueChange(private val onChange: (TextValue) -> Unit) {
    fun f(value: TextValue) = onChange(value)
}

/**
 * TextFieldSelectionManager: l() (currentValue) the field's value, which onValueChange (c_2,
 * directory) replaces; f (source) the visual transformation, h() whether it is editable, h
 * (clipboard) the clipboard, r (setAction) sets the handle state, a the undo manager.
 */
class f02(var value: TextValue, @JvmField val f: Any?, private val editable: Boolean, @JvmField val h: w4?) {
    @JvmField
    val c_2 = ValueChange { value = it }

    @JvmField
    val a = UndoManager()
    var handleState = xc0.Selection

    val source get() = f
    val clipboard get() = h

    fun l() = value

    fun currentValue() = value

    fun h() = editable

    fun directory(value: TextValue) = c_2.f(value)

    fun r(state: xc0) {
        handleState = state
    }

    fun setAction(state: xc0) = r(state)

    companion object {
        /** createTextFieldValue. */
        fun b(text: ob, selection: Long) = TextValue(text, selection)

        fun createValue(text: String, selection: Long) = TextValue(ob(text), selection)
    }
}

typealias ClipboardHolder = f02

/** AndroidClipboard; a (platform) holds the system ClipboardManager. */
class w4(context: Context) {
    @JvmField
    val a = PlatformClipboard(context)
    val platform get() = a
}

typealias HostActivity = w4

class PlatformClipboard(private val context: Context) {
    fun u(): ClipboardManager = context.getSystemService(ClipboardManager::class.java)!!

    fun clipboardManager() = u()
}

/** ClipEntry; a (clipData) is the platform clip. */
class ClipEntry(@JvmField val a: ClipData) {
    val clipData get() = a
}

/** SelectedTextType. */
enum class kn1 { EditableText, StaticText }

/** The platform text classifier helper: b the context, c_2 the text type, f the classifier made for it. */
class ha1(@JvmField val b: Context, @JvmField val c_2: kn1) {
    @JvmField
    var f: TextClassifier? = null
}
