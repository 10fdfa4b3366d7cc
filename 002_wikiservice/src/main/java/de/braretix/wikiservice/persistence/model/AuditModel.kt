package de.braretix.wikiservice.persistence.model

import jakarta.persistence.Column
import jakarta.persistence.EntityListeners
import jakarta.persistence.MappedSuperclass
import java.io.Serializable
import java.time.Instant
import org.springframework.data.annotation.CreatedDate
import org.springframework.data.annotation.LastModifiedDate
import org.springframework.data.jpa.domain.support.AuditingEntityListener

/**
 * Base class for JPA model objects that automatically provide their creation and update timestamps via Spring Data's
 * auditing functionality.
 *
 * Auditing must have previously been enabled by adding @[EnableJpaAuditing] to a configuration class.
 */
@MappedSuperclass
@EntityListeners(AuditingEntityListener::class)
abstract class AuditModel : Serializable {

  /**
   * Filled by AuditingEntityListener on persist and never written afterwards, because the column
   * is not updatable.
   */
  @field:CreatedDate
  @field:Column(nullable = false, updatable = false)
  var createdAt: Instant? = null

  /**
   * Nullable in Kotlin only because the listener sets it. The column itself rejects null.
   */
  @field:LastModifiedDate
  @field:Column(nullable = false)
  var updatedAt: Instant? = null
}
