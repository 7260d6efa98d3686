package ir.cyleto.samteacher.models

interface ChannelIMGClickListener {
    /**
     * viewId is the id of the clicked view.
     */
    fun onItemClick(message: Message, viewId: Int)
}
