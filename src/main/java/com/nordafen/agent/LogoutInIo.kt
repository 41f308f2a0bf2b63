/*
 * Runs logoutToken on the IO dispatcher, suspending until it returns.
 */
package com.nordafen.agent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun logoutInIo(token: String?) = withContext(Dispatchers.IO) {
    logoutToken(token)
}
