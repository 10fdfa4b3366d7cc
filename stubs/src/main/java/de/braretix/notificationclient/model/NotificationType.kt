// Stand-in for the company library de.braretix.notificationclient (not served by any registry): see the README.
package de.braretix.notificationclient.model

enum class NotificationType {
    WIKI_APPROVAL_REQUEST_CREATED,
    WIKI_APPROVAL_REQUEST_REJECTED,
    WIKI_APPROVAL_REQUEST_ACCEPTED,
    WIKI_ARTICLE_VERSION_PUBLISHED,
}
