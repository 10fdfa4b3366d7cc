/*
 * Has one constant, which ConfigId uses as its default configType.
 */
package de.braretix.wikiservice.model

enum class ConfigType {
    MAY_READ_ARTICLE_VERSION_HISTORY,
}
