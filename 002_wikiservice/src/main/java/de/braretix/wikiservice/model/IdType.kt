/*
 * Lists identifier kinds; ArchiveId reports ARCHIVE as its type.
 */
package de.braretix.wikiservice.model

enum class IdType {
    WIKI_WIKI,
    WIKI_CHAPTER,
    WIKI_ARTICLE,
    ARTICLE_VERSION,
    ARTICLE_HEADING,
    PERMISSION,
    TENANT,
    DELETION,
    DRIVE_DOCUMENT,
    ARCHIVE
}
