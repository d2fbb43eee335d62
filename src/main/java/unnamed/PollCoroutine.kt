/*
 * For kind 0 or 1, collects source.events into a ChannelTask whose items are a fresh list and
 * whose state is value. For any other kind, it emits a ReleaseEvent wrapping a PressEvent at the
 * raw position packed in value.
 */
package unnamed

class PollCoroutine(
        private val kind: Byte,
        private val source: ChannelHolder,
        private val value: ValueHolder) {

        suspend fun run() {
            when (kind.toInt()) {
                0, 1 -> {
                    val items = ArrayList<Any>()
                    val task = ChannelTask(kind)
                    task.items = items
                    task.state = value
                    source.events.collect(task)
                }
                else -> {
                    val ticker = DispatcherHolder.shared
                    val position = (value.value as PackedValue).raw
                    source.emit(ReleaseEvent(PressEvent(position)))
                }
            }
        }
    }
