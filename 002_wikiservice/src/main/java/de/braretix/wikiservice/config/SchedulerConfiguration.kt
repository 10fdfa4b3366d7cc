/*
 * Turns on Spring's scheduled-task processing only when service.cluster-position equals PRIMARY
 * and the openapi profile is inactive, so other nodes run no scheduled jobs.
 */
package de.braretix.wikiservice.config

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Profile
import org.springframework.scheduling.annotation.EnableScheduling

@Configuration
@EnableScheduling
@ConditionalOnProperty(name = ["service.cluster-position"], havingValue = "PRIMARY")
@Profile("!openapi")
class SchedulerConfiguration
