/*
 * Holds one saved revision of an article, with audit data inherited from AuditModel. It stores the
 * title, the content, a plain-text content and the profile that made the change. The embedded
 * article and profile ids have their id column renamed to articleId and modifiedBy.
 */
package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.hibernate.EmptyStringConverter
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ProfileId

import jakarta.persistence.AttributeOverride
import jakarta.persistence.Column
import jakarta.persistence.Convert
import jakarta.persistence.Embedded
import jakarta.persistence.EmbeddedId
import jakarta.persistence.GeneratedValue

import org.hibernate.annotations.GenericGenerator

/**
 * A stored title and content of the article referenced by articleId. Not an entity: the
 * article_version table is mapped by DbArticleVersion.
 */
class ArticleVersion(
  @AttributeOverride(name = "id", column = Column(name = "articleId"))
  @Embedded
  var articleId: ArticleId,
  var title: String,
  var content: String,
  @Convert(converter = EmptyStringConverter::class)
  var textContent: String,
  @Embedded
  @AttributeOverride(name = "id", column = Column(name = "modifiedBy"))
  var modifiedBy: ProfileId,
) : AuditModel() {
  /**
   * The generator strategy names the ArticleVersionId class, so that class supplies new ids. id
   * stays null until one is assigned.
   */
  @EmbeddedId
  @GeneratedValue(generator = "ArticleVersionId-generator")
  @GenericGenerator(
    name = "ArticleVersionId-generator",
    strategy = "de.braretix.wikiservice.model.ArticleVersionId"
  )
  @AttributeOverride(name = "id", column = Column(name = "id"))
  var id: ArticleVersionId? = null
}
