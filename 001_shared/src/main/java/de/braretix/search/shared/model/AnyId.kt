package de.braretix.search.shared.model

/**
 * The super type for all [Id]s, whatever the type of their value.
 */
abstract class AnyId : Id {

    abstract override val value: Any

    /**
     * The type part of the canonical id.
     */
    protected abstract val idType: String

    override fun toCanonicalId(): String = "$idType${Id.SEPARATOR}$value"

    /**
     * Final, so data class subclasses print their canonical id too.
     */
    final override fun toString(): String = toCanonicalId()
}
