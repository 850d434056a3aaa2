/*
 * Bundles a label and value string with an optional suffix, defaulting to empty, and an optional
 * Int color, defaulting to null.
 */
package app.valderio.karoo.datatypes

internal data class SideFieldValue(
    val label: String,
    val value: String,
    val suffix: String = "",
    val customColor: Int? = null
)
