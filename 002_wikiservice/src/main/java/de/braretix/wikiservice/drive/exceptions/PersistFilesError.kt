/*
 * An unchecked exception naming the drive file ids that failed to persist and the HTTP status
 * returned.
 */
package de.braretix.wikiservice.drive.exceptions

import org.springframework.http.HttpStatusCode

class PersistFilesError(ids: Set<String>, status: HttpStatusCode) :
        RuntimeException("could not persist files on drive with ids: \"$ids\" and http status code: $status")
