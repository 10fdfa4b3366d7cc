package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.model.MigrationStatus

import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.Table

import java.util.UUID

/**
 * Heading migration state of one article, in table "ArticleHeadingMigrationStatus"; status is
 * stored by enum name.
 */
@Entity
@Table(name = "ArticleHeadingMigrationStatus")
class DbArticleHeadingMigrationStatus(
    @Id var articleId: UUID,
    @Enumerated(EnumType.STRING) var status: MigrationStatus,
) : AuditModel()
