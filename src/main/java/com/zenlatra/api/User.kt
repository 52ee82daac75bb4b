package com.zenlatra.api

// User API Models
data class User(
    val _id: String,
    val username: String,
    val email: String,
    val displayName: String,
    val role: String,
    val friends: List<String> = emptyList()
)
