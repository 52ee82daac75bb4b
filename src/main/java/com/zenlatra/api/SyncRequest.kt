package com.zenlatra.api

// Sync API Models
data class SyncRequest(
    val locations: List<SyncLocation>
)
