/*
 * Orders ArticleDto values by title alone, so case, locale and ties follow whatever the injected
 * string comparator does.
 */
package de.braretix.wikiservice.business

import de.braretix.wikiservice.business.model.ArticleDto
import java.util.Comparator

class TitleComparator(private val comparator: Comparator<String>) : Comparator<ArticleDto> {
    override fun compare(a: ArticleDto, b: ArticleDto): Int {
        return comparator.compare(a.title, b.title)
    }
}
