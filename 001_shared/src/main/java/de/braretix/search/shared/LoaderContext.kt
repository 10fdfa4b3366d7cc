package de.braretix.search.shared

/**
 * Context of one load call of a [SolrIndexDataLoader]; the index handler creates one per batch read
 * from the index queue.
 */
class LoaderContext
