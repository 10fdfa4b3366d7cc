/*
 * Exposes whether wiki notifications are enabled, false when the property is unset, and re-reads
 * the value when the configuration is refreshed.
 */
package de.braretix.wikiservice.config

import org.springframework.beans.factory.annotation.Value
import org.springframework.cloud.context.config.annotation.RefreshScope
import org.springframework.stereotype.Component

@Component
@RefreshScope
class WikiNotificationProperties(@Value("\${just.common.wikiNotificationsEnabled:false}") val isWikiNotificationsEnabled: Boolean){}
