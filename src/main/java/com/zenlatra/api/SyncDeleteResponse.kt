/*
 * Value holder for a delete reply: message text plus the integer deletedCount.
 */
package com.zenlatra.api

data class SyncDeleteResponse(
    val message: String,
    val deletedCount: Int
)
