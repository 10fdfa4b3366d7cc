/*
 * Persists the mapping from an old drive file id to its new id for one article, keyed by the old
 * id. The key and the article cannot be reassigned from outside, while newFileId stays nullable
 * and writable.
 */
package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.model.ArticleId

import jakarta.persistence.AttributeOverride
import jakarta.persistence.Column
import jakarta.persistence.Embedded
import jakarta.persistence.Entity
import jakarta.persistence.Id

@Entity
class DriveFileMigration : AuditModel {
    @Id
    lateinit var oldFileId: String
        private set
    var newFileId: String? = null

    @Embedded
    @AttributeOverride(name = "id", column = Column(name = "articleId"))
    lateinit var articleId: ArticleId
        private set

    constructor(oldFileId: String, newFileId: String?, articleId: ArticleId) {
        this.oldFileId = oldFileId
        this.newFileId = newFileId
        this.articleId = articleId
    }

    constructor()
}
