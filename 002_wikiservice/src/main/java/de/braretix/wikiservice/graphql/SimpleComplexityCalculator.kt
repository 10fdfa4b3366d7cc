/*
 * Assigns query complexity to GraphQL fields. At construction it fills a map keyed "Type:field"
 * with a cost of 1 for the listed relation fields of Wiki, Chapter, Article and ArticleVersion.
 * calculate then adds that cost to the complexity it is passed.
 */
package de.braretix.wikiservice.graphql

import graphql.analysis.FieldComplexityCalculator
import graphql.analysis.FieldComplexityEnvironment
import org.springframework.stereotype.Component

@Component
class SimpleComplexityCalculator : FieldComplexityCalculator {
    /**
     * Every stored value is 1, so a field listed twice would just overwrite the same entry.
     */
    private val complexities = mutableMapOf<String, Int>()

    init {
        setupWikiComplexities()
        setupChapterComplexities()
        setupArticleComplexities()
        setupArticleVersionsComplexities()
    }

    private fun getKey(type: String, field: String): String {
        return "$type:$field"
    }

    override fun calculate(env: FieldComplexityEnvironment, complexity: Int): Int {
        val type = env.parentType.name
        val field = env.field.name
        // Unlisted fields add 0. For example, Wiki:chapters with an incoming complexity of 3
        // yields 4, while an unlisted field returns 3 unchanged.
        return complexity + complexities.getOrDefault(getKey(type, field), 0)
    }

    private fun setupWikiComplexities() {
        val type = "Wiki"
        val fields = arrayOf("chapters", "articles", "permissions", "userInfo", "updatedBy", "tableOfContents")
        setupComplexities(type, fields)
    }

    private fun setupChapterComplexities() {
        val type = "Chapter"
        val fields = arrayOf("chapters", "articles", "ancestors", "updatedBy", "tableOfContents")
        setupComplexities(type, fields)
    }

    private fun setupArticleComplexities() {
        val type = "Article"
        val fields = arrayOf("ancestors", "updatedBy", "articleVersions")
        setupComplexities(type, fields)
    }

    private fun setupArticleVersionsComplexities() {
        val type = "ArticleVersion"
        val fields = arrayOf("updatedBy")
        setupComplexities(type, fields)
    }

    /**
     * Keys must be built through getKey so that they match the lookup in calculate.
     */
    private fun setupComplexities(type: String, fields: Array<out String>) {
        for (field in fields) {
            complexities[getKey(type, field)] = 1
        }
    }
}
