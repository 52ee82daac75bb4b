/*
 * Reply pairing message text with a list of LocationResponse entries; equality compares both
 * fields.
 */
package com.zenlatra.api

data class SyncResponse(
    val message: String,
    val locations: List<LocationResponse>
)
