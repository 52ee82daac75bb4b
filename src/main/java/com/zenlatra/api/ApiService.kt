/*
 * Retrofit endpoints, resolved against the base URL that RetrofitClient sets. They cover login and
 * registration, and listing, uploading, changing and deleting locations, plus reporting deletions
 * in bulk. Every call suspends and returns a Response, so an HTTP error status reaches the caller
 * as an unsuccessful response rather than an exception. Network failures still throw.
 */
package com.zenlatra.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path

interface ApiService {

    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): Response<AuthResponse>

    @POST("auth/register")
    suspend fun register(@Body request: RegisterRequest): Response<AuthResponse>

    @GET("locations")
    suspend fun getServerLocations(): Response<List<SyncLocation>>

    /**
     * The photo is sent as one multipart part, and the four text values as named parts.
     */
    @Multipart
    @POST("locations")
    suspend fun createLocation(
        @Part photo: MultipartBody.Part,
        @Part("latitude") latitude: RequestBody,
        @Part("longitude") longitude: RequestBody,
        @Part("note") note: RequestBody,
        @Part("privacy") privacy: RequestBody
    ): Response<LocationResponse>

    @PUT("locations/{id}")
    suspend fun updateLocation(@Path("id") id: String, @Body body: Map<String, String>): Response<LocationResponse>

    @DELETE("locations/{id}")
    suspend fun deleteLocation(@Path("id") id: String): Response<Unit>

    @POST("locations/sync-delete")
    suspend fun syncDeletedLocations(@Body request: SyncDeleteRequest): Response<SyncDeleteResponse>
}
