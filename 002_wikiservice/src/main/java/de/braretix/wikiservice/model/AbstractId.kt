/*
 * Base for typed UUID ids whose text form is "TYPE,uuid": toString writes it and the String
 * constructor parses it back. Equality and hashing combine the UUID with type(), so equal UUIDs of
 * different id types stay distinct.
 */
package de.braretix.wikiservice.model

import jakarta.persistence.MappedSuperclass
import java.io.Serializable
import java.util.Objects
import java.util.UUID

@MappedSuperclass
abstract class AbstractId : Serializable {
    lateinit var id: UUID

    constructor() {}

    constructor(id: UUID) {
        this.id = id
    }

    constructor(id: String) {
        this.id = parseUUID(id)
    }

    abstract fun type(): IdType

    private fun parseUUID(idString: String): UUID {
        val parts = idString.split(",").toTypedArray()
        // Exactly one comma and this class's own type name are required, so another id type's
        // string throws IllegalArgumentException.
        require(parts.size == 2 && parts[0] == type().name) { "Invalid Id: $idString" }
        return UUID.fromString(parts[1])
    }

    override fun toString(): String {
        return "${type()},$id"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AbstractId) {
            return false
        }
        return id == other.id
                && type() == other.type()
    }

    override fun hashCode(): Int {
        return Objects.hash(id, type())
    }
}
