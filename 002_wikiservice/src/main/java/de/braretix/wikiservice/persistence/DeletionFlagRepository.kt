/*
 * Base contract for soft-deleting repositories, which Spring does not instantiate because of
 * @NoRepositoryBean. It marks JpaRepository's count, delete and batch-delete methods as
 * deprecated. Each delete method gets an overload that takes a deletionId, which ties affected
 * entities to one deletion marker.
 */
package de.braretix.wikiservice.persistence

import java.util.UUID

import org.springframework.data.domain.Example
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.repository.NoRepositoryBean

@NoRepositoryBean
interface DeletionFlagRepository<T : Any, ID : Any> : JpaRepository<T, ID> {

    @Deprecated(message = "Count is currently not supported")
    override fun <S : T> count(example: Example<S>): Long

    @Deprecated(message = "Count is currently not supported")
    override fun count(): Long

    @Deprecated(message = "Entities are flagged as deleted")
    override fun delete(entity: T)

    /**
     * The deletionId parameter is the marker that groups every entity flagged in the same
     * deletion.
     */
    fun delete(entity: T, deletionId: UUID)

    @Deprecated(message = "Entities are flagged as deleted")
    override fun deleteAll()

    fun deleteAll(deletionId: UUID)

    @Deprecated(message = "Entities are flagged as deleted")
    override fun deleteAll(entities: Iterable<T>)

    fun deleteAll(entities: Iterable<T>, deletionId: UUID)

    @Deprecated(message = "Entities are flagged as deleted")
    override fun deleteById(id: ID)

    fun deleteById(id: ID, deletionId: UUID)

    @Deprecated(message = "Batch operations are currently not supported")
    override fun deleteAllInBatch()

    @Deprecated(message = "Batch operations are currently not supported")
    override fun deleteInBatch(entities: Iterable<T>)
}
