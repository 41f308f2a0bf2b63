/*
 * A chip shows as selected when its key equals typeKey; tapping an already selected chip keeps it
 * selected, so these chips can change the choice but not clear it.
 */
package com.nordafen.agent

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// One filter chip per paper type; picking a chip stores that type's key.
@Composable
fun FlowRowScope.PaperTypeChips(paper: Paper, typeKey: MutableState<String>) {
  // Chips follow the order of paper.types.
  paper.types.forEach { type ->
    FilterChip(
      selected = typeKey.value == type.key,
      onClick = remember(typeKey, type) { { typeKey.value = type.key } },
      label = { NoSplitText(type.label, MaterialTheme.typography.labelLarge) }
    )
  }
}
