/*
 * Lists the background colors a mark may carry, each with the CSS rgb() string written into its
 * style.
 */
package de.braretix.wikiservice.prosemirror.model.marks

@Suppress("EnumEntryName")
enum class BackgroundColors(val rgb: String) {
    GRAY("rgb(233, 234, 237)"),
    ORANGE("rgb(255, 231, 197)"),
    RED("rgb(255, 228, 228)"),
    BLUE("rgb(187, 245, 255)"),
    GREEN("rgb(214, 242, 211)"),
    UNDEFINED("undefined"),
}
