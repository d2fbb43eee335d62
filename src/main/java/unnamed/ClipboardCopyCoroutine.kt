/*
 * Copies the selected text of the owner's current value to the system clipboard. With replace set,
 * it also collapses the selection to a cursor at its end, leaving the text unchanged, and resets
 * the action to None.
 */
package unnamed

class ClipboardCopyCoroutine(
    private val owner: ClipboardHolder,
    private val replace: Boolean
) {

    suspend fun run() {
        // Nothing is copied when the selection is collapsed or when the source is a TextSource.
        val data = if (!StringUtils.isCollapsed(owner.currentValue().selection) && owner.source !is TextSource) {
            val text = ClipboardData.selectedText(owner.currentValue())
            if (replace) {
                val idx = StringUtils.end(owner.currentValue().selection)
                val value = ClipboardHolder.createValue(owner.currentValue().text, MathUtils.span(idx, idx))
                owner.directory(value)
                owner.setAction(ClipAction.None)
            }
            text
        } else null
        if (data == null)
            return
        // Without a clipboard the method returns, but any selection change has already been
        // applied.
        val context = owner.clipboard ?: return
        val clip = ClipboardFactory.toClipEntry(data)
        val host = context as HostActivity
        host.platform.clipboardManager().setPrimaryClip(clip.clipData)
    }
}
