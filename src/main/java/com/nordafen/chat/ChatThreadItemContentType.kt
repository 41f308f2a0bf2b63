package com.nordafen.chat

// Maps a list index to the content type of the item at that index.
class ChatThreadItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * An index outside items throws, and a null result from contentType is returned unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
