/*
 * Shows a location-problem message with a button to the matching settings screen; exactly "off"
 * picks location settings, and any other value picks this app's details page.
 */
package com.nordafen.agent

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun ColumnScope.LocationProblemContent(problem: String, tx: Tx, context: Context) {
    Text(if (problem == "off") tx.locationOff else tx.allowLocation, color = Brand.ink)
    Soft(
        if (problem == "off") tx.openLocationSettings else tx.openAppSettings,
        remember(problem, context) {
            {
                val intent = if (problem == "off")
                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                else
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.packageName, null))
                // The new-task flag lets a non-activity context start the screen; runCatching
                // drops any launch failure, so the tap then does nothing.
                runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
        }
    )
}
