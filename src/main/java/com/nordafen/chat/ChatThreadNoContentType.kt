/*
 * Returns null as the content type for any item.
 */
package com.nordafen.chat

object ChatThreadNoContentType : (Any) -> Nothing? {
    override fun invoke(index: Any): Nothing? = null
}
