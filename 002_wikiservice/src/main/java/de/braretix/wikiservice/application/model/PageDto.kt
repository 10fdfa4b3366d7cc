package de.braretix.wikiservice.application.model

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
     * Wraps an unpaged list as one page; even an empty list reports totalPages 1.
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
