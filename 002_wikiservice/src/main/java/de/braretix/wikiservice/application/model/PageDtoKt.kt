@file:JvmName("PageDtoKt")

package de.braretix.wikiservice.application.model

import org.springframework.data.domain.Page

/**
 * Spring's size is the requested page size, not the content count; the last page may hold fewer.
 */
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
