/*
 * Spring Boot health check that reports whether the user group membership checksum held by this
 * service matches the one from People, and only does so on the primary cluster node. Each call to
 * doHealthCheck first skips non-primary nodes, then replays a result cached for an hour, and
 * otherwise fetches both checksums and picks UP, DOWN or the previous status. setStatus writes the
 * status and one detail to the builder and remembers them in the mutable fields. Those fields
 * carry state from one call to the next: the grace period for an unreachable People, the first
 * time a mismatching checksum was seen, and the cache expiry.
 */
package de.braretix.wikiservice.monitoring

import de.braretix.wikiservice.business.PeopleService
import de.braretix.wikiservice.business.UserGroupMemberService
import de.braretix.wikiservice.model.ClusterPosition
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.temporal.TemporalAmount
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.health.contributor.AbstractHealthIndicator
import org.springframework.boot.health.contributor.Health
import org.springframework.boot.health.contributor.Status
import org.springframework.stereotype.Component

@Component
class UserGroupMembershipChecksumHealthIndicator(
    private val peopleService: PeopleService,
    private val userGroupMemberService: UserGroupMemberService,
    private val clock: Clock,
    @Value("\${service.cluster-position}")
    private val clusterPosition: ClusterPosition,
) : AbstractHealthIndicator("User Group Membership Checksum Synchronized Health Check failed") {

  /**
   * Starts at construction, so if People never answers, DOWN comes only four hours after startup.
   */
  private var lastResponseFromPeople: Instant = clock.instant()
  private var lastChecksum: String? = null
  private var lastChecksumDate: Instant? = null
  /**
   * EPOCH lies in the past, so the first call on the primary never reads the cache.
   */
  private var cacheCheckUntil = Instant.EPOCH
  private var lastStatus = Status.UNKNOWN
  private var lastDetailKey = "Not yet run"
  private var lastDetailValue = "User Group Membership Checksum Synchronized Health Check has not been run yet"

  override fun doHealthCheck(builder: Health.Builder) {
    if (clusterPosition != ClusterPosition.PRIMARY) {
      setStatus(
          builder,
          Status.UP,
          "Skipped",
          "Skip User Group Membership Checksum Synchronized Health Check since not running on primary.",
          cache = true)
      return
    }
    // Only the non-primary and synchronized outcomes set the cache, so on the primary only a match
    // is replayed. For example, a match at 10:00 is returned unchanged without remote calls until
    // 11:00.
    if (clock.instant().isBefore(cacheCheckUntil)) {
      setStatus(
          builder,
          lastStatus,
          lastDetailKey,
          lastDetailValue,
      )
      return
    }
    val checksumPeople = peopleService.getUserGroupMembershipChecksum()
    val checksumWikiService = userGroupMemberService.getUserGroupMembershipChecksum()
    // If both checksums are empty, the code falls through to the equality check and reports UP. If
    // People returns a checksum but this service returns an empty one, the mismatch path below
    // handles it.
    if (checksumPeople.isEmpty() && checksumWikiService.isNotEmpty()) {
      // No checksum from People; only mark as down once it has been unreachable for the time limit
      if (lastResponseFromPeople.isBefore(clock.instant().minus(TIMELIMIT_FOR_UNREACHABLE_PEOPLE))) {
        setStatus(
            builder,
            Status.DOWN,
            "Failed",
            "Failed to retrieve checksum from people for over ${TIMELIMIT_FOR_UNREACHABLE_PEOPLE.toHours()} hours straight.Please check people health indicator " +
                "and connection between this health check and people service.")
      } else {
        setStatus(
            builder,
            Status.UP,
            "Skipped",
            "Failed to retrieve checksum from people. Maybe people service is down. Please check people health indicator.")
      }
      return
    }
    // Also runs when both checksums are empty.
    lastResponseFromPeople = clock.instant()
    if (checksumPeople == checksumWikiService) {
      setStatus(
          builder,
          Status.UP,
          "Synchronized",
          "Checksum $checksumWikiService matches the checksum in people",
          cache = true)
    } else {
      // DOWN once the same checksum has been seen for more than five minutes, however often the
      // check is called in between.
      if (isChecksumUnchangedSince(checksumWikiService, Duration.ofMinutes(5))) {
        setStatus(
            builder,
            Status.DOWN,
            "Not Synchronized",
            "Checksum $checksumWikiService does not match the checksum in people $checksumPeople and has been synchronized since 5 minutes")
      } else {
        // Keeps the previous status, so an earlier DOWN stays DOWN and an earlier UP stays UP
        // while the checksum keeps changing.
        setStatus(
            builder,
            lastStatus,
            "Synchronization in progress",
            "Checksum $checksumWikiService does not match the checksum in people $checksumPeople but synchronization still in progress")
      }
    }
    // Assigned after isChecksumUnchangedSince, so that call still compares against the previous
    // value.
    lastChecksum = checksumWikiService
  }

  // Compares against the checksum of the previous call and the time it was first seen; that time
  // is reset only when the checksum changes
  private fun isChecksumUnchangedSince(checksum: String, duration: TemporalAmount): Boolean {
    val now = clock.instant()
    val result =
        (lastChecksumDate != null) &&
            (lastChecksum != null) &&
            (checksum == lastChecksum) &&
            now.minus(duration).isAfter(lastChecksumDate)
    if (lastChecksumDate == null || checksum != lastChecksum) lastChecksumDate = now
    return result
  }

  private fun setStatus(
      builder: Health.Builder,
      status: Status,
      detailKey: String,
      detailValue: String,
      cache: Boolean = false
  ) {
    builder.withDetail(detailKey, detailValue)
    lastDetailKey = detailKey
    lastDetailValue = detailValue
    builder.status(status)
    lastStatus = status
    if (cache) {
      // Sets the one-hour cache window that the check near the top of doHealthCheck reads.
      cacheCheckUntil = clock.instant().plus(Duration.ofHours(1))
    }
  }

  companion object {
    // How long People may fail to deliver a checksum before the check reports DOWN
    val TIMELIMIT_FOR_UNREACHABLE_PEOPLE: Duration = Duration.ofHours(4)
  }
}
