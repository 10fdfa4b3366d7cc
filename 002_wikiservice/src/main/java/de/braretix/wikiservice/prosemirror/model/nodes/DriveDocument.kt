package de.braretix.wikiservice.prosemirror.model.nodes

import de.braretix.wikiservice.application.ExportApplicationService
import de.braretix.wikiservice.prosemirror.getAttr

data class DriveDocument(val title: String, val driveDocId: String, val type: String, val fileType: String) : Node {
    override fun toDom(): String {
        return "<a drive-doc-id=\"${escapeHtml(driveDocId)}\" file-type=\"${escapeHtml(fileType)}\" type=\"${escapeHtml(type)}\" title=\"${escapeHtml(title)}\"" +
                " class=\"prosemirror__internal-link\" href=\"${escapeHtml(this.toDriveLink())}\"><i class=\"fa-light fa-folder\"></i>${escapeHtml(title)}</a>"
    }

    /**
     * Ampersands are replaced first so the entities added by the later replacements are not
     * escaped a second time.
     */
    private fun escapeHtml(value: String): String {
        return value.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
    }

    fun toDriveLink(): String {
        // the id is comma-separated; its second part is the uuid used in the link
        val uuid = driveDocId.split(",")[1]
        // Example: with id "x,abc", type "DOCUMENT" gives prefix + "/drive?previewDocumentId=abc",
        // while "SHARE" or "FOLDER" gives prefix + "/drive/folder/abc". An id without a comma
        // makes the index throw.
        return if(type != "SHARE" && type != "FOLDER")
            "${ExportApplicationService.urlPrefix}/drive?previewDocumentId=${uuid}"
        else
            "${ExportApplicationService.urlPrefix}/drive/folder/${uuid}"

    }

    companion object {
        enum class LinkType {
            SHARE, FOLDER, DOCUMENT
        }
        fun fromJSON(attrs: Attrs): DriveDocument {
            val title = getAttr(attrs, "Document", "title") as String
            val driveDocId = getAttr(attrs, "Document", "driveDocId") as String
            val type = getAttr(attrs, "Document", "type") as String
            // fileType is read only for types other than SHARE and FOLDER; those two get an empty
            // string. Each cast fails if the value is not a String.
            val fileType = if (type != "SHARE" && type != "FOLDER") getAttr(attrs, "Document", "fileType") as String else ""
            return DriveDocument(title, driveDocId, type, fileType)
        }
    }
}
