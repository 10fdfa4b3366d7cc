package de.braretix.wikiservice.persistence.impl

import de.braretix.wikiservice.persistence.model.DeletionFlagModel
import jakarta.persistence.EntityManager
import jakarta.persistence.EntityNotFoundException
import jakarta.persistence.TypedQuery
import jakarta.persistence.criteria.CriteriaBuilder
import jakarta.persistence.criteria.CriteriaQuery
import jakarta.persistence.criteria.Predicate
import jakarta.persistence.criteria.Root
import java.io.Serializable
import java.util.Optional
import java.util.UUID
import org.springframework.dao.EmptyResultDataAccessException
import org.springframework.data.domain.Example
import org.springframework.data.domain.Sort
import org.springframework.data.jpa.domain.Specification
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.support.JpaEntityInformation
import org.springframework.data.jpa.repository.support.JpaEntityInformationSupport
import org.springframework.data.jpa.repository.support.SimpleJpaRepository
import org.springframework.transaction.annotation.Transactional

/**
 * Repository that is aware of its entity models deletion flag.
 *
 * When an entity is deleted it is not removed from the database but instead the deletionId field
 * will be set. Whenever a query to the database is running, the repository will filter out
 * all entities that have their deletionId field set.
 */
@Transactional(readOnly = true)
open class DeletionFlagRepository<
  T : DeletionFlagModel,
  ID : Any,
  >(
  entityInformation: JpaEntityInformation<T, *>,
  entityManager: EntityManager
) : SimpleJpaRepository<T, ID>(entityInformation, entityManager) {

  constructor(domainClass: Class<T>, em: EntityManager) : this(
    JpaEntityInformationSupport.getEntityInformation(domainClass, em), em
  )

  /** Not implemented. */
  override fun count(): Long = throw UnsupportedOperationException("count is not supported")

  /** Not implemented. */
  override fun <S : T> count(example: Example<S>): Long =
    throw UnsupportedOperationException("count is not supported")

  /** Not implemented. */
  override fun count(spec: Specification<T>): Long =
    throw UnsupportedOperationException("count is not supported")

  /** Not implemented, because no deletionId can be set. */
  override fun delete(entity: T) =
    throw UnsupportedOperationException("delete without deletion id is not supported")

  /** Does not actually delete the entity, but flags it with the given deletionId in the database. */
  @Transactional
  @Modifying
  open fun delete(entity: T, deletionId: UUID) {
    // Returning early keeps the first deletionId, so a repeated delete with another id never
    // overwrites it.
    if (entity.deletionId != null)
      return // already deleted
    entity.deletionId = deletionId
    // The row is updated rather than removed; the set deletionId is what hides it from later
    // reads.
    super.save(entity)
  }

  /** Not implemented, because no deletionId can be set. */
  override fun deleteAll() =
    throw UnsupportedOperationException("delete without deletion id is not supported")

  /** deletes all entities fetched from the database. */
  @Transactional
  @Modifying
  open fun deleteAll(deletionId: UUID) {
    // findAll runs through getQuery, so already flagged entities are not fetched again and the
    // rest all get the same deletionId.
    findAll().forEach { delete(it, deletionId) }
  }

  /** Not implemented, because no deletionId can be set. */
  @Suppress("KotlinDeprecation")
  override fun deleteAll(entities: MutableIterable<T>) =
    throw UnsupportedOperationException("delete without deletion id is not supported")

  @Transactional
  @Modifying
  open fun deleteAll(entities: Iterable<T>, deletionId: UUID) {
    entities.forEach { delete(it, deletionId) }
  }

  /** Not implemented, because cannot assign deletionID */
  override fun deleteAllInBatch() =
    throw UnsupportedOperationException("delete without deletion id is not supported")

  /** Not implemented, because cannot assign deletionID */
  override fun deleteById(id: ID) =
    throw UnsupportedOperationException("delete without deletion id is not supported")

  @Transactional
  @Modifying
  open fun deleteById(id: ID, deletionId: UUID) {
    // This is the filtering findById, so an id that is already flagged throws just like an id that
    // does not exist.
    val entity = findById(id)
      .orElseThrow { EmptyResultDataAccessException("Entity with ID $id not found", 1) }
    delete(entity, deletionId)
  }

  /** Not implemented, because cannot assign deletionID */
  @Deprecated("Deprecated in Java")
  override fun deleteInBatch(entities: MutableIterable<T>) =
    throw UnsupportedOperationException("delete without deletion id is not supported")

  /** @return true iff an entity with that ID is in the database and not flagged as deleted */
  override fun existsById(
    id: ID
  ): Boolean {
    // Goes through the filtering findById instead of a plain exists query, so flagged rows report
    // false.
    return findById(id).isPresent
  }

  /** @return the entity iff it is valid and available for querying */
  override fun findById(
    id: ID
  ): Optional<T> {
    val found = super.findById(id)
    // super.findById loads the row whatever its flag; a flagged row is reported as absent.
    return if (found.isPresent && found.get().deletionId != null) {
      Optional.empty()
    } else {
      found
    }
  }

  /**
   * Returns a reference to the entity with the given identifier.
   */
  override fun getReferenceById(id: ID): T {
    // Reading deletionId on the returned reference loads its state, so per JPA a missing row can
    // also surface here as EntityNotFoundException.
    val found = super.getReferenceById(id)
    if (found.deletionId != null)
      throw EntityNotFoundException("Entity with ID $id is flagged as deleted")
    return found
  }

  // internal API

  protected override fun <S : T> getQuery(
    spec: Specification<S>, domainClass: Class<S>, sort: Sort
  ): TypedQuery<S> {
    // Every query built through getQuery gets the deletionId IS NULL condition added, whatever
    // specification the caller passed.
    return super.getQuery(filterFlagged(spec), domainClass, sort)
  }

  private fun <T : Any> filterFlagged(spec: Specification<T>?): Specification<T> {
    val deletionIsNullSpec = object : Specification<T>, Serializable {
      override fun toPredicate(
        root: Root<T>,
        query: CriteriaQuery<*>,
        cb: CriteriaBuilder
      ): Predicate {
        // The column is looked up by the property name, so renaming deletionId in
        // DeletionFlagModel keeps this filter in step.
        return cb.isNull(root.get<T>(DeletionFlagModel::deletionId.name))
      }

    }
    // Without a caller specification only the deletion filter applies; otherwise both are combined
    // with AND.
    return spec?.and(deletionIsNullSpec) ?: deletionIsNullSpec
  }
}
