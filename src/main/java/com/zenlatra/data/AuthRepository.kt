/*
 * Both public methods build their request and pass it to authenticate as an ApiService extension
 * lambda. authenticate runs that lambda on the IO dispatcher. A successful reply with a body
 * returns its user. Any other reply, and any thrown exception, becomes a failure Result, so
 * callers never see an exception escape.
 */
package com.zenlatra.data

import com.zenlatra.api.ApiService
import com.zenlatra.api.AuthResponse
import com.zenlatra.api.LoginRequest
import com.zenlatra.api.RegisterRequest
import com.zenlatra.api.RetrofitClient
import com.zenlatra.api.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * Repository за вход и регистрация; при успех пази токена в RetrofitClient.
 */
class AuthRepository {

    suspend fun login(username: String, password: String): Result<User> =
        authenticate { login(LoginRequest(username, password)) }

    suspend fun register(username: String, email: String, password: String, displayName: String): Result<User> =
        authenticate { register(RegisterRequest(username, email, password, displayName)) }

    private suspend fun authenticate(call: suspend ApiService.() -> Response<AuthResponse>): Result<User> =
        withContext(Dispatchers.IO) {
            try {
                val response = RetrofitClient.getApi().call()
                val body = response.body()
                // A successful status with no body is also treated as a failure, so no token is
                // saved for it.
                if (response.isSuccessful && body != null) {
                    RetrofitClient.saveToken(body.token)
                    Result.success(body.user)
                } else {
                    // The error body text becomes the exception message that openMainOrShowError
                    // shows, such as the server's wrong-password refusal.
                    Result.failure(Exception(response.errorBody()?.string()))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
}
