package de.braretix.wikiservice.prosemirror.util

import de.braretix.wikiservice.application.ExportApplicationService
import java.net.URLEncoder

/**
 * Only "ARTICLE" uses headingId, as an encoded fragment; for example, ("ARTICLE", "a b", "h1")
 * gives prefix + "/wiki/articles/a+b#h1", since URLEncoder turns spaces into "+". Unknown types
 * yield "".
 */
fun toInternalWikiHref(type: String, id: String, headingId: String? = null): String {
    return when (type) {
        "ARTICLE" -> "${ExportApplicationService.urlPrefix}/wiki/articles/${URLEncoder.encode(id, "UTF-8")}${
            headingId?.let {
                "#${URLEncoder.encode(
                    headingId,
                    "UTF-8"
                )}"
            } ?: ""
        }"
        "WIKI" -> "${ExportApplicationService.urlPrefix}/wiki/wikis/${URLEncoder.encode(id, "UTF-8")}"
        "CHAPTER" -> "${ExportApplicationService.urlPrefix}/wiki/chapters/${URLEncoder.encode(id, "UTF-8")}"
        else -> ""
    }
}

fun addDefaultProtocol(href: String): String {
    return if (href.contains(protocolRegex)) {
        href
    } else {
        "https://$href"
    }
}

/**
 * Matches hrefs that already start with a known protocol or are plain anchors.
 */
val protocolRegex = "^(?:mailto:|tel:|(?:https?|ftp|file|notes|consense|d3)://|#)".toRegex()
