/*
 * Makes Spring Data JPA build repositories through a custom factory that chooses the base class
 * per entity type. Entities assignable to DeletionFlagModel get DeletionFlagRepository, which
 * soft-deletes by setting deletionId and filters flagged rows out of lookups. All other entities
 * get the plain SimpleJpaRepository. Spring calls createRepositoryFactory once, and the factory
 * then asks getRepositoryBaseClass for each repository's metadata.
 */
package de.braretix.wikiservice.persistence.impl

import de.braretix.wikiservice.persistence.model.DeletionFlagModel
import jakarta.persistence.EntityManager
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.support.JpaRepositoryFactory
import org.springframework.data.jpa.repository.support.JpaRepositoryFactoryBean
import org.springframework.data.jpa.repository.support.SimpleJpaRepository
import org.springframework.data.repository.core.RepositoryMetadata
import org.springframework.data.repository.core.support.RepositoryFactorySupport

class CustomRepositoryFactoryBean<R : JpaRepository<T, I>, T : Any, I : Any>(
  repositoryInterface: Class<out R>
) : JpaRepositoryFactoryBean<R, T, I>(repositoryInterface) {
  override fun createRepositoryFactory(entityManager: EntityManager): RepositoryFactorySupport {
    return CustomRepositoryFactory(entityManager)
  }

  private class CustomRepositoryFactory(entityManager: EntityManager) :
    JpaRepositoryFactory(entityManager) {

    override fun getRepositoryBaseClass(metadata: RepositoryMetadata): Class<*> {
      // Subtypes count too, so any entity class implementing or extending DeletionFlagModel takes
      // the soft-delete branch rather than SimpleJpaRepository.
      return if (DeletionFlagModel::class.java.isAssignableFrom(metadata.domainType)) {
        DeletionFlagRepository::class.java
      } else {
        SimpleJpaRepository::class.java
      }
    }
  }
}
