package de.braretix.search.shared

/**
 * Provides search configuration.
 */
interface SearchConfigProvider {
	/**
	 * Whether next-search mode is enabled.
	 */
	val nextSearchEnabled: Boolean
}
