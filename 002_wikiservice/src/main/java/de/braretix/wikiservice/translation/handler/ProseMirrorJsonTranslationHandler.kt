/*
 * Parses a ProseMirror JSON string into a node tree, turns each translatable text and attribute
 * into a field with its own id, and writes translated values back into that tree before
 * serializing it again. init must run first: it builds translatableFields, whose getter and setter
 * closures point into the parsed tree, so getTranslation changes that tree in place. Field ids are
 * the context id, an underscore and idSeq, assigned in depth-first order.
 */
package de.braretix.wikiservice.translation.handler

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

import de.braretix.wikiservice.translation.handler.prosemirror.TranslatableProseMirrorNode
import de.braretix.wikiservice.translation.model.TranslationContext

class ProseMirrorJsonTranslationHandler : TranslationHandler<String?> {

    private var fieldData: String? = null
    private lateinit var proseMirrorDocument: PMDocument
    /**
     * Only ever incremented, so a second init on the same instance continues the numbering; with
     * context id "p1" the first fields are "p1_0", "p1_1" and so on.
     */
    private var idSeq = 0
    private lateinit var translatableFields: List<TranslatableField>

    override fun init(fieldData: String?, context: TranslationContext) {
        this.fieldData = fieldData
        // null fields don't have anything to translate
        if (fieldData == null) {
            translatableFields = listOf()
            return
        }
        // Jackson parse errors propagate to the caller; the document is only parsed for non-null
        // input.
        this.proseMirrorDocument = OBJECT_MAPPER.readValue(fieldData)
        translatableFields = if (this.proseMirrorDocument.content.isNullOrEmpty()) {
            listOf()
        } else {
            getTranslatableFields(this.proseMirrorDocument, "${context.id}_")
        }
    }

    override fun getTranslatableData(): Map<String, String> = translatableFields.associate {
        it.id to it.getText()
    }

    override fun getTranslation(translatedData: Map<String, String>): String? {
        if (translatableFields.isEmpty())
            return fieldData
        translatableFields.forEach {
            // Fields whose id is missing from translatedData keep their original value.
            val translated = translatedData[it.id] ?: return@forEach
            it.setText(translated)
        }
        // NON_NULL on the model classes keeps absent optional properties out of the output.
        return OBJECT_MAPPER.writeValueAsString(proseMirrorDocument)
    }

    private fun getTranslatableField(node: PMNode, idPrefix: String): List<TranslatableField> {
        // An unmapped type yields no fields for this node, but collectTranslatableFields still
        // visits its children.
        val translatableNode = TranslatablePMNodeTypeMap[node.type] ?: return listOf()
        val translatableFields = mutableListOf<TranslatableField>()
        // Both closures capture the node, so setText writes straight into the tree that
        // getTranslation serializes.
        if (translatableNode.hasTranslatableText && node.text != null) {
            translatableFields.add(
                TranslatableField(
                    "$idPrefix${idSeq++}",
                    { node.text!! },
                    { node.text = it }
                )
            )
        }
        node.attrs?.let { attrs ->
            translatableNode.translatableAttributes.forEach { attrName ->
                attrs[attrName]?.let {
                    translatableFields += TranslatableField(
                        "$idPrefix${idSeq++}",
                        { it.toString() },
                        { newValue -> attrs[attrName] = newValue }
                    )
                }
            }
        }
        return translatableFields
    }

    private fun getTranslatableFields(doc: PMDocument, idPrefix: String): List<TranslatableField> {
        val result = mutableListOf<TranslatableField>()
        // The root is wrapped as a node carrying the document's type, so that type is looked up in
        // the map like any other.
        collectTranslatableFields(
            PMNode(doc.type, null, null, doc.content, null),
            result,
            idPrefix
        )
        return result
    }

    // depth-first walk collecting the translatable fields of a node and all its descendants
    private fun collectTranslatableFields(node: PMNode, fields: MutableList<TranslatableField>, idPrefix: String) {
        fields += getTranslatableField(node, idPrefix)
        node.content?.forEach { collectTranslatableFields(it, fields, idPrefix) }
    }

    companion object {

        @JsonInclude(JsonInclude.Include.NON_NULL)
        private class PMMark(
            var type: String,
            var attrs: MutableMap<String, Any>? = null
        )

        @JsonInclude(JsonInclude.Include.NON_NULL)
        private class PMNode(
            var type: String,
            var text: String? = null,
            var marks: MutableList<PMMark>? = null,
            var content: MutableList<PMNode>? = null,
            var attrs: MutableMap<String, Any>? = null
        )

        @JsonInclude(JsonInclude.Include.NON_NULL)
        private class PMDocument(
            var type: String,
            var content: MutableList<PMNode>? = null
        )

        /**
         * Pairs an id with accessors into the parsed tree rather than copying the text.
         */
        private data class TranslatableField(
            val id: String,
            val getText: () -> String,
            val setText: (String) -> Unit
        )

        private val OBJECT_MAPPER = jacksonObjectMapper()
        /**
         * Keyed by each entry's type string; if two entries share a type, associateBy keeps the
         * last one.
         */
        private val TranslatablePMNodeTypeMap: Map<String, TranslatableProseMirrorNode> =
            TranslatableProseMirrorNode.entries.associateBy { it.type }
    }
}
