/*
 * Plain page-of-results holder, filled either from a Spring Data Page or from a whole list treated
 * as one page.
 */
package de.braretix.wikiservice.application.model

import org.springframework.data.domain.Page

data class PageDto<T>(
    val content: List<T>,
    val first: Boolean,
    val last: Boolean,
    val number: Int,
    val size: Int,
    val totalElements: Long,
    val totalPages: Int
) {
    /**
     * For example, 7 items give number 0, size 7, totalElements 7, totalPages 1, and first and
     * last both true.
     */
    constructor(content: List<T>) : this(
        content = content,
        first = true,
        last = true,
        number = 0,
        size = content.size,
        totalElements = content.size.toLong(),
        totalPages = 1
    )
}

fun <T : Any> Page<T>.toPageDto(): PageDto<T> {
    return PageDto(
        content = content,
        first = isFirst,
        last = isLast,
        number = number,
        size = size,
        totalElements = totalElements,
        totalPages = totalPages
    )
}
