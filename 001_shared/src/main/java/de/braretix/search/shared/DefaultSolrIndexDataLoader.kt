/*
 * Reindexes and loads the search documents of one app. The app's search types are resolved once at
 * construction, and reindex requests for any other type are skipped. Each accepted type's ids are
 * streamed from the subclass and queued for full indexing in lists of up to 1000. Metadata and
 * content loads both call loadFullData and convert each loaded document to the matching atomic
 * update document.
 */
package de.braretix.search.shared

import de.braretix.search.shared.model.JustApp
import de.braretix.search.shared.model.JustSocialContentAtomicUpdateSolrDocument
import de.braretix.search.shared.model.JustSocialMetadataAtomicUpdateSolrDocument
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.TenantId
import java.util.stream.Stream
import java.util.stream.StreamSupport

abstract class DefaultSolrIndexDataLoader(
    private val handledApp: JustApp,
    private val justVersion: String,
    protected val searchIndexQueue: SolrIndexQueue
) : SolrIndexDataLoader {

    /**
     * Computed once per instance, so handlerTypes() and the reindex filter always use the same
     * list.
     */
    private val handlerTypes: List<SearchType> = SearchType.getByAppName(handledApp)

    override fun getVersion(): String {
        return justVersion
    }

    override fun handledApp(): JustApp {
        return handledApp
    }

    override fun handlerTypes(): List<SearchType> {
        return handlerTypes
    }

    override fun handleReindexForTypes(types: Set<SearchType>, tenantId: TenantId?) {
        types.forEach { searchType ->
            if (!handlerTypes.contains(searchType)) {
                // Leaves only this lambda call, so the remaining requested types are still
                // processed.
                return@forEach
            }

            val searchableIds = getAllSearchableIdForType(searchType, tenantId)
            // Ids are pulled lazily into batches; for example, 2500 ids give queueFullIndex calls
            // with 1000, 1000 and 500 ids.
            searchableIds.chunked(1000).forEach(searchIndexQueue::queueFullIndex)
        }
    }

    protected abstract fun getAllSearchableIdForType(type: SearchType, tenantId: TenantId?): Stream<SearchableId>

    override fun loadMetaData(ids: List<SearchableId>, context: LoaderContext): Map<SearchableId, JustSocialMetadataAtomicUpdateSolrDocument?>? {
        val fullDocuments = loadFullData(ids, context)
        // A null map stays null, and a null document for an id stays a null entry under that id.
        return fullDocuments?.mapValues { it.value?.toMetadataAtomicUpdateSolrDocument() }
    }

    override fun loadContentData(ids: List<SearchableId>, context: LoaderContext): Map<SearchableId, JustSocialContentAtomicUpdateSolrDocument?>? {
        val fullDocuments = loadFullData(ids, context)
        return fullDocuments?.mapValues { it.value?.toContentAtomicUpdateSolrDocument() }
    }

    companion object {
        // Lazily splits the stream into lists of at most [size] elements.
        private fun <T> Stream<T>.chunked(size: Int): Stream<List<T>> {
            val iterator = iterator()

            val listIterator = object : MutableIterator<List<T>> {
                override fun hasNext(): Boolean = iterator.hasNext()

                override fun next(): List<T> {
                    // A list is built only when hasNext() was true, so an empty source stream
                    // yields no lists at all.
                    val result = ArrayList<T>(size)

                    repeat(size) {
                        if (!iterator.hasNext()) {
                            // Skips just this repeat step, so once the source runs out the
                            // remaining steps add nothing and the last list comes out shorter than
                            // size.
                            return@repeat
                        }
                        result.add(iterator.next())
                    }

                    return result
                }

                override fun remove() {
                    iterator.remove()
                }
            }

            // The Iterable always hands out the same iterator, so the resulting sequential stream
            // can be traversed only once.
            return StreamSupport.stream(Iterable { listIterator }.spliterator(), false)
        }
    }
}
