/*
 * Gson bodies for auth/login and auth/register; AuthResponse carries the token that AuthRepository
 * stores and the signed-in User.
 */
package com.zenlatra.api

// Auth API Models
data class LoginRequest(
    val username: String,
    val password: String
)

data class RegisterRequest(
    val username: String,
    val email: String,
    val password: String,
    val displayName: String
)

data class AuthResponse(
    val token: String,
    val user: User
)
