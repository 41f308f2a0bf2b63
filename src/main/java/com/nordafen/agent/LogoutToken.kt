/*
 * Calls Api.logout only for a non-null token; null does nothing.
 */
package com.nordafen.agent

internal suspend fun logoutToken(token: String?) {
    if (token != null) Api.logout(token)
}
