package com.nordafen.chat

// Maps a list index to the key of the item at that index.
class ChatThreadItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * An index outside items throws, and key only ever sees the item, never the index.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
