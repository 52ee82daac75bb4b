package com.zenlatra.api

import android.content.Context
import android.content.SharedPreferences
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Holds the server address and the login token, both in SharedPreferences, and the API built on them.
 * The address is the setting "base_url" (ending in /api/); without it the server on this machine is used.
 */
object RetrofitClient {

    const val PREFS_NAME = "server"
    const val KEY_BASE_URL = "base_url"
    private const val KEY_TOKEN = "token"
    private const val DEFAULT_BASE_URL = "http://localhost:8080/api/"

    private lateinit var prefs: SharedPreferences
    private lateinit var api: ApiService

    fun init(context: Context) {
        // The application context keeps this process-wide object from holding an activity.
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Every request carries the current token, so a login or logout takes effect at once.
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                // The header is added only while a token is stored, and it is read again on every
                // request.
                prefs.getString(KEY_TOKEN, null)?.let { request.header("Authorization", "Bearer $it") }
                chain.proceed(request.build())
            }
            .build()
        // The base URL is read only here, so a new "base_url" takes effect only after init runs
        // again. Retrofit rejects a base URL without a trailing slash.
        api = Retrofit.Builder()
            .baseUrl(getBaseUrl())
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    fun getBaseUrl(): String = prefs.getString(KEY_BASE_URL, null) ?: DEFAULT_BASE_URL

    fun getApi(): ApiService = api

    /**
     * A token's presence is what counts as logged in; it is not checked with the server.
     */
    fun isLoggedIn(): Boolean = prefs.getString(KEY_TOKEN, null) != null

    fun saveToken(token: String) {
        // apply writes to disk later, but the new value is readable at once, so the next request
        // already carries it.
        prefs.edit().putString(KEY_TOKEN, token).apply()
    }

    fun clearToken() {
        prefs.edit().remove(KEY_TOKEN).apply()
    }
}
