/*
 * Reads the tenant id from the just-tenant-id request header. A missing or empty header yields
 * null, and a value that TenantId rejects with IllegalArgumentException is logged and also yields
 * null.
 */
package de.braretix.wikiservice.graphql.util

import de.braretix.wikiservice.model.TenantId

import jakarta.servlet.http.HttpServletRequest

import org.slf4j.Logger
import org.slf4j.LoggerFactory

const val TENANT_HEADER = "just-tenant-id"
private val LOG: Logger = LoggerFactory.getLogger("RequestUtil")

val HttpServletRequest.tenantId: TenantId?
  get() {
    val tenantHeader = getHeader(TENANT_HEADER)
    if (tenantHeader.isNullOrEmpty()) {
      return null
    }
    return try {
      TenantId(tenantHeader)
    } catch (e: IllegalArgumentException) {
      LOG.error("Failed to parse tenant id $tenantHeader", e)
      null
    }
  }
