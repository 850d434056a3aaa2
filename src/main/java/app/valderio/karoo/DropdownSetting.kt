/*
 * Shows a labeled setting as an outlined button with the current choice's display text; tapping it
 * opens a dropdown of every paired option, and picking one passes its underlying value to the
 * callback and closes the menu. Options and labels are parallel lists matched by index.
 */
package app.valderio.karoo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

@Composable
internal fun DropdownSetting(
    label: String,
    options: List<String>,
    labels: List<String>,
    selected: String,
    onSelected: (String) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    val selectedIndex = options.indexOf(selected)
    // Falls back to the raw value when it is not among the options or has no label at that index,
    // e.g. options ["a","b"], labels ["A"], selected "b" gives index 1, which is not below 1, so
    // "b" is shown.
    val selectedLabel = if (selectedIndex >= 0 && selectedIndex < labels.size) labels[selectedIndex] else selected

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(text = label, style = MaterialTheme.typography.labelLarge)
        Box {
            OutlinedButton(onClick = { expanded = true }) {
                Text(text = selectedLabel)
            }
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false }
            ) {
                // zip stops at the shorter list, so any option without a label gets no menu item.
                for ((value, optionLabel) in options.zip(labels)) {
                    DropdownMenuItem(
                        text = { Text(optionLabel) },
                        onClick = {
                            onSelected(value)
                            expanded = false
                        }
                    )
                }
            }
        }
    }
}
