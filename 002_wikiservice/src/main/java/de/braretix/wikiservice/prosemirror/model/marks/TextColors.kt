/*
 * Lists named text colors, each paired with the CSS rgb() string for its style.
 */
package de.braretix.wikiservice.prosemirror.model.marks

@Suppress("EnumEntryName")
enum class TextColors(val rgb: String) {
    ORANGE("rgb(140, 87, 23)"),
    RED("rgb(176, 54, 79)"),
    PURPLE("rgb(125, 68, 193)"),
    BLUE("rgb(51, 95, 184)"),
    GREEN("rgb(53, 111, 44)"),
    UNDEFINED("undefined"),
}
