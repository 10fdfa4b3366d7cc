package de.braretix.search.shared.model

/**
 * The apps whose entities are searchable; each [SearchType] belongs to one of them.
 */
enum class JustApp {
    PEOPLE,
    NEWS,
    CHAT,
    DRIVE,
    WIKI,
}
