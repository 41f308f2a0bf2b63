package com.nordafen.chat

/**
 * Ignores its argument and always returns null, whatever item it is given.
 */
object ChatThreadNullKey : (Any) -> Nothing? {
    override fun invoke(index: Any): Nothing? = null
}
