package de.braretix.wikiservice.prosemirror.model.nodes

import de.braretix.wikiservice.application.ExportApplicationService
import de.braretix.wikiservice.prosemirror.getAttr
import de.braretix.wikiservice.prosemirror.util.addDefaultProtocol
import de.braretix.wikiservice.prosemirror.util.toInternalWikiHref
import org.springframework.web.util.HtmlUtils.htmlEscape

data class Image(
  val driveId: String,
  val text: String = "",
  val alt: String = "",
  val link: String? = null
) :
  Node {
  override fun toDom(): String {
    val domainPrefix = ExportApplicationService.domainPrefix
    // With no link, the attribute and its leading space are left out entirely.
    val linkHtml = if (link != null) """ data-link="${htmlEscape(link)}"""" else ""
    return """<img src="$domainPrefix/drive/api/previews/image/${htmlEscape(driveId)}?vph=t"$linkHtml data-text="${htmlEscape(text)}" alt="${htmlEscape(alt)}">"""
  }

  companion object {
    fun fromJSON(attrs: Attrs): Image {
      val driveId = attrs.getAttr("Image", "drive-id") as String
      val text = (attrs["text"] as String?) ?: ""
      val alt = (attrs["alt"] as String?) ?: ""
      val linkAttr = attrs["link"] as Map<String?, Any?>?
      val link = if (linkAttr != null) {
        val type = linkAttr["type"] as String?
        val headingId = linkAttr["headingId"] as String?

        if (type != null) {
          val id = linkAttr.getAttr("Image.Link", "id") as String
          toInternalWikiHref(type, id, headingId)
        } else {
          addDefaultProtocol(linkAttr.getAttr("Image.Link", "href") as String)
        }
      } else {
        "?previewDocumentId=$driveId"
      }

      return Image(driveId, text, alt, link)
    }
  }
}
