/*
 * Unchecked exception, thrown without a cause, for a missing DriveFileId.
 */
package de.braretix.wikiservice.business.exceptions

class MissingDriveIdException : RuntimeException("A DriveFileId is missing.")
