/*
 * Request body listing the location ids to delete, as strings, in one call.
 */
package com.zenlatra.api

data class SyncDeleteRequest(
    val locationIds: List<String>
)
