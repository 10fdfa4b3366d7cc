/*
 * Unchecked error rejecting a wiki cover image that is not an image.
 */
package de.braretix.wikiservice.business.exceptions

open class WikiCoverImageNotImageException : RuntimeException("Only images are allowed are allowed as wiki cover image.")
