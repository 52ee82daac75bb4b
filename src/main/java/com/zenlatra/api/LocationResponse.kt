package com.zenlatra.api

/**
 * Reply to a location upload or update; photoUrl is either a full URL or a path under /uploads/.
 */
data class LocationResponse(
    val _id: String,
    val photoUrl: String
)
