package ir.cyleto.samteacher.models

interface ChannelIMGClickListener {
    /**
     * view is an Int, not a View.
     */
    fun onItemClick(message: Message, view: Int)
}
