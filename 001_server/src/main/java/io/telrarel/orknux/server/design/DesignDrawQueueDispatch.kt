package io.telrarel.orknux.server.design

/** Calls [DesignDrawQueue.dispatch] on the given queue. */
internal class DesignDrawQueueDispatch(private val queue: DesignDrawQueue) : () -> Unit {
    /**
     * This object is a named callback that can be registered with whenFreed.
     */
    override fun invoke() = queue.dispatch()
}
