package de.braretix.wikiservice.prosemirror.model.nodes

import de.braretix.wikiservice.prosemirror.getAttr
import de.braretix.wikiservice.prosemirror.util.toInternalWikiHref
import org.springframework.web.util.HtmlUtils.htmlEscape

data class InternalLink(
  val type: String,
  val title: String,
  val id: String,
  val headingId: String?,
  val headingTitle: String?
) : Node {
  override fun toDom(): String {
    val headingIdHtml = if (headingId != null) """ internal-link-heading-id="${htmlEscape(headingId)}"""" else ""
    val headingTitleHtml = if (headingTitle != null) """ internal-link-heading-title="${htmlEscape(headingTitle)}"""" else ""
    val internalWikiHref = htmlEscape(toInternalWikiHref(type, id, headingId))
    val iconHtml = toIcon()
    // The visible text prefers the heading title, so a link to heading Setup in article Guide
    // shows Setup while the title attribute keeps Guide.
    val titleHtml = htmlEscape(headingTitle ?: title)
    return """<a type="${htmlEscape(type)}" title="${htmlEscape(title)}" internal-link-id="${htmlEscape(id)}"$headingIdHtml$headingTitleHtml target="_self" href="$internalWikiHref" class="prosemirror__internal-link"><i class="$iconHtml"></i>$titleHtml</a>"""
  }

  private fun toIcon(): String {
    // Unknown types get an empty class, which leaves an empty icon element.
    return when (type) {
      "ARTICLE" -> "fa-light fa-file-alt"
      "WIKI" -> "fa-light fa-book-open"
      "CHAPTER" -> "fa-light fa-bookmark"
      else -> ""
    }
  }

  companion object {
    fun fromJSON(attrs: Attrs): InternalLink {
      val type = attrs.getAttr("InternalLink", "type") as String
      val title = attrs.getAttr("InternalLink", "title") as String
      val id = attrs.getAttr("InternalLink", "id") as String
      val headingId = attrs["headingId"] as String?
      val headingTitle = attrs["headingTitle"] as String?
      return InternalLink(type, title, id, headingId, headingTitle)
    }
  }
}
