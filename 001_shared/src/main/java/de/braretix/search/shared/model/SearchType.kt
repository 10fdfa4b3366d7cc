/*
 * Links each searchable entity kind to its app and item-type string, and looks kinds up by either
 * one.
 */
package de.braretix.search.shared.model

/**
 * Type of all relevant searchable entities.
 */
enum class SearchType(val app: JustApp, val itemType: String) {
    PROFILE(JustApp.PEOPLE, "PERSON"),
    USER_GROUP(JustApp.PEOPLE, "USER_GROUP"),
    NEWS_POST(JustApp.NEWS, "POST"),
    NEWS_CHANNEL(JustApp.NEWS, "CHANNEL"),
    CHAT(JustApp.CHAT, "CHAT"),
    DOCUMENT(JustApp.DRIVE, "DRIVE_DOCUMENT"),
    WIKI_WIKI(JustApp.WIKI, "WIKI_WIKI"),
    WIKI_CHAPTER(JustApp.WIKI, "WIKI_CHAPTER"),
    WIKI_ARTICLE(JustApp.WIKI, "WIKI_ARTICLE");
    
    companion object {
        
        /**
         * Built once from all constants; every item type here is distinct.
         */
        private val byItemType = values().associateBy { it.itemType }
        private val byAppName = values().groupBy { it.app }
        
        /**
         * Unknown item types throw IllegalStateException; "POST" yields NEWS_POST.
         */
        fun fromItemType(itemType: String) = checkNotNull(byItemType[itemType]) {
            "${itemType} is not a SearchType"
        }
        
        /**
         * Apps without constants give an empty list.
         */
        fun getByAppName(app: JustApp) = byAppName[app].orEmpty()
    }
}
