/*
 * One location entry: photo path, latitude and longitude as doubles, Long timestamp, note and
 * privacy text.
 */
package com.zenlatra.api

data class SyncLocation(
    val id: String,
    val photoPath: String,
    val latitude: Double,
    val longitude: Double,
    val timestamp: Long,
    val note: String,
    val privacy: String
)
