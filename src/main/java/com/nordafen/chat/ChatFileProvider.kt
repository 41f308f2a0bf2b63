/*
 * An empty AndroidX FileProvider subclass that inherits all its behaviour.
 */
package com.nordafen.chat

import androidx.core.content.FileProvider

class ChatFileProvider : FileProvider()
