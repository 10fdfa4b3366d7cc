/*
 * Mirrors a Spring Data Page as a plain data object with paging fields and optional translation
 * metadata. Companion helpers build it from a Page, with or without mapping, or from a bare list.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.translation.model.TranslationMetaData
import org.springframework.data.domain.Page

data class TranslatablePageDto<out T>(
    val content: List<T>,
    val first: Boolean,
    val last: Boolean,
    val number: Int,
    val size: Int,
    val totalElements: Long,
    val totalPages: Int,
    val translationMetaData: TranslationMetaData<TranslatablePageDto<T>>?
) {
    companion object {
        /**
         * Applies mapper to every content element, while the paging numbers come from the source
         * Page unchanged.
         */
        fun <S : Any, T> Page<S>.toTranslatablePageDto(
            translationMetaData: TranslationMetaData<TranslatablePageDto<T>>?,
            mapper: (S) -> T
        ): TranslatablePageDto<T> {
            val mapped = content.map(mapper)
            return TranslatablePageDto(
                mapped,
                isFirst,
                isLast,
                number,
                size,
                totalElements,
                totalPages,
                translationMetaData
            )
        }

        /**
         * Copies the Page without mapping and keeps its content list as is.
         */
        fun <T : Any> Page<T>.toTranslatablePageDto(
            translationMetaData: TranslationMetaData<TranslatablePageDto<T>>?
        ): TranslatablePageDto<T> = TranslatablePageDto(
            content,
            isFirst,
            isLast,
            number,
            size,
            totalElements,
            totalPages,
            translationMetaData
        )

        /**
         * Treats the list as one full page, so 3 items give page 0, size 3, totalElements 3,
         * totalPages 1, and first and last both true.
         */
        fun <T> of(
            content: List<T>,
            translationMetaData: TranslationMetaData<TranslatablePageDto<T>>? = null
        ) = TranslatablePageDto(
            content,
            true,
            true,
            0,
            content.size,
            content.size.toLong(),
            1,
            translationMetaData
        )

        /**
         * An empty list still reports totalPages 1.
         */
        fun <T> empty() = of<T>(emptyList())
    }
}
