package com.nordafen.agent

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// One filter chip per utility type of the home; picking a chip stores that type's key.
@Composable
fun FlowRowScope.UtilityTypeChips(home: Home, utility: MutableState<String?>) {
  // A null utility shows no chip selected. Once a chip is picked, nothing here sets it back to
  // null.
  home.utilityTypes.forEach { type ->
    FilterChip(
      selected = utility.value == type.key,
      onClick = remember(utility, type) { { utility.value = type.key } },
      label = { NoSplitText(type.label, MaterialTheme.typography.labelLarge) }
    )
  }
}
