/*
 * Holds one file migration result; annotating both the getter and the parameter makes Jackson read
 * and write the keys newTarget, oldDocument and newDocument.
 */
package de.braretix.wikiservice.kafka.model

import com.fasterxml.jackson.annotation.JsonProperty
import de.braretix.wikiservice.model.ArticleId

data class DriveFileMigrationResult(
    @get:JsonProperty("newTarget")
    @JsonProperty("newTarget")
    val articleId: ArticleId,
    @get:JsonProperty("oldDocument")
    @JsonProperty("oldDocument")
    val oldFileId: String,
    @get:JsonProperty("newDocument")
    @JsonProperty("newDocument")
    val newFileId: String,
)
