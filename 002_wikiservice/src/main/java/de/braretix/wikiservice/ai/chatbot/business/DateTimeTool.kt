/*
 * Gives the model a tool that reports the current date and time, always in the fixed Europe/Berlin
 * zone whatever the user's location.
 */
package de.braretix.wikiservice.ai.chatbot.business

import dev.langchain4j.agent.tool.Tool

import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

object DateTimeTool {
    private val zoneId = ZoneId.of("Europe/Berlin")

    data class DateTimeInfo(
        val isoDateTime: String,
        val date: String,
        val time: String,
        val zoneId: String,
    )

    @Tool("Returns the current date and time. IMPORTANT: This tool is context-free and uses a fixed timezone.")
    fun now(): DateTimeInfo {
        // Dropping nanoseconds keeps times to whole seconds, e.g. "14:05:09". LocalTime.toString
        // omits zero seconds, so an exact minute prints as "14:05".
        val zdt = ZonedDateTime.now(zoneId).withNano(0)
        return DateTimeInfo(
            isoDateTime = zdt.format(DateTimeFormatter.ISO_ZONED_DATE_TIME),
            date = zdt.toLocalDate().toString(),
            time = zdt.toLocalTime().toString(),
            zoneId = zoneId.id,
        )
    }
}
