/*
 * Unchecked error raised when an ancestry would become circular, always with one fixed message.
 */
package de.braretix.wikiservice.business.exceptions

class CircularyAncestryException : RuntimeException("Creating circulary dependencies is not allowed") {
    companion object {
        private const val serialVersionUID: Long = 1L
    }
}
