/*
 * Runs this app's server calls on the IO dispatcher, and each call returns a Result instead of
 * throwing. syncLocations reads spots from SpotRepository and uploads each one whose photo is a
 * local file through uploadLocation. It then stores the returned photo URL and server id back on
 * that spot. getServerLocations turns server records into ZenlaTra objects. Both methods make
 * relative photo paths absolute in the same way: they prefix them with the base URL after removing
 * a trailing "/api/".
 */
package com.zenlatra.data

import android.content.Context
import com.zenlatra.api.LocationResponse
import com.zenlatra.api.RetrofitClient
import com.zenlatra.api.SyncDeleteRequest
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Repository за работа със сървъра (upload/download).
 */
class ServerRepository(private val context: Context) {

    /**
     * Built from the same context. Only syncLocations reads or writes local spots through it.
     */
    private val localRepo = SpotRepository(context)

    /**
     * Качва локалните снимки на сървъра и записва получените адреси и id-та.
     * Спира при първата неуспешна заявка.
     */
    suspend fun syncLocations(): Result<String> = withContext(Dispatchers.IO) {
        try {
            // All spots are loaded once at the start, and the uploads then run one after another.
            val localSpots = localRepo.getAllSpots()
            var photosUploaded = 0
            var photosSkipped = 0

            // removeSuffix changes the base only when it ends exactly in "/api/". A relative path
            // such as "/uploads/a.jpg" is then joined to the host root, not to the API path.
            val baseUrl = RetrofitClient.getBaseUrl().removeSuffix("/api/")

            for (spot in localSpots) {
                val photoFile = File(spot.photoPath)

                // Only absolute paths whose file exists are uploaded. A path that starts with "/"
                // but whose file is missing, and that is not under "/uploads/", is neither
                // uploaded nor counted.
                if (spot.photoPath.startsWith("/") && photoFile.exists()) {
                    val uploadResult = uploadLocation(spot, photoFile)
                    if (uploadResult.isSuccess) {
                        val response = uploadResult.getOrThrow()
                        val serverPhotoUrl = response.photoUrl
                        val fullPhotoUrl = if (serverPhotoUrl.startsWith("http")) {
                            serverPhotoUrl
                        } else {
                            baseUrl + serverPhotoUrl
                        }
                        // After this rewrite the path no longer names a local file starting with
                        // "/". A later sync will therefore not upload this spot again.
                        localRepo.updateSpotPhotoPath(spot.id, fullPhotoUrl)
                        localRepo.updateSpotServerId(spot.id, response._id)
                        photosUploaded++
                    } else {
                        // Spots uploaded earlier in this loop keep their new paths and server ids.
                        // Only the summary message is lost.
                        return@withContext Result.failure(
                            Exception("Грешка при качване на снимка: ${uploadResult.exceptionOrNull()?.message}")
                        )
                    }
                } else if (spot.photoPath.startsWith("/uploads/") || spot.photoPath.startsWith("http")) {
                    // Only paths that already point to the server are counted as skipped.
                    photosSkipped++
                }
            }

            val message = "Качени $photosUploaded снимки, пропуснати $photosSkipped"

            Result.success(message)
        } catch (e: Exception) {
            // Failures from local repository calls are wrapped here as well.
            Result.failure(e)
        }
    }

    /**
     * Returns the mapped spots together with their server ids, both in the server's order.
     */
    suspend fun getServerLocations(): Result<Pair<List<ZenlaTra>, List<String>>> = withContext(Dispatchers.IO) {
        try {
            val response = RetrofitClient.getApi().getServerLocations()

            if (response.isSuccessful) {
                // A null body counts as an empty list, so the result is a success with two empty
                // lists.
                val rawLocations = response.body() ?: emptyList()
                val baseUrl = RetrofitClient.getBaseUrl().removeSuffix("/api/")

                val spots = rawLocations.map { loc ->
                    val serverPhotoPath = loc.photoPath

                    val fullPhotoPath = if (serverPhotoPath.startsWith("http")) {
                        serverPhotoPath
                    } else {
                        baseUrl + serverPhotoPath
                    }

                    // The local id is taken from the timestamp, so two records with the same
                    // timestamp get the same id. The server's own id goes into serverId.
                    ZenlaTra(
                        id = loc.timestamp,
                        photoPath = fullPhotoPath,
                        latitude = loc.latitude,
                        longitude = loc.longitude,
                        timestamp = loc.timestamp,
                        note = loc.note,
                        privacy = loc.privacy,
                        serverId = loc.id
                    )
                }

                // Runs in the same order as spots, so index i in this list matches spot i.
                val serverIds = rawLocations.map { it.id }

                Result.success(Pair(spots, serverIds))
            } else {
                Result.failure(Exception("Грешка при зареждане: ${response.errorBody()?.string()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The photo is always labeled image/jpeg, whatever the file holds. Privacy is always sent as
     * "private"; updateLocationPrivacy can change it later.
     */
    suspend fun uploadLocation(spot: ZenlaTra, photoFile: File): Result<LocationResponse> = withContext(Dispatchers.IO) {
        try {
            val photoPart = MultipartBody.Part.createFormData(
                "photo",
                photoFile.name,
                photoFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
            )

            val lat = spot.latitude.toString().toRequestBody("text/plain".toMediaTypeOrNull())
            val lon = spot.longitude.toString().toRequestBody("text/plain".toMediaTypeOrNull())
            val note = spot.note.toRequestBody("text/plain".toMediaTypeOrNull())
            val privacy = "private".toRequestBody("text/plain".toMediaTypeOrNull())

            val response = RetrofitClient.getApi().createLocation(photoPart, lat, lon, note, privacy)

            if (response.isSuccessful) {
                // A successful status with an empty body is still reported as a failure.
                response.body()?.let {
                    Result.success(it)
                } ?: Result.failure(Exception("Сървърът не върна отговор"))
            } else {
                Result.failure(Exception("Грешка при качване: ${response.errorBody()?.string()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Only the server record is deleted; the local spot is left as it is.
     */
    suspend fun deleteServerLocation(locationId: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            val response = RetrofitClient.getApi().deleteLocation(locationId)
            if (response.isSuccessful) {
                Result.success("Локацията е изтрита")
            } else {
                Result.failure(Exception("Грешка при изтриване: ${response.errorBody()?.string()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun updateLocationPrivacy(locationId: String, privacy: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            // The body is a map with the single key "privacy", and the value is sent exactly as
            // given.
            val response = RetrofitClient.getApi().updateLocation(locationId, mapOf("privacy" to privacy))
            if (response.isSuccessful) {
                Result.success("Видимостта е обновена")
            } else {
                Result.failure(Exception("Грешка: ${response.errorBody()?.string()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun syncDeletedLocations(locationIds: List<String>): Result<String> = withContext(Dispatchers.IO) {
        try {
            // An empty list returns success without making a network request.
            if (locationIds.isEmpty()) {
                return@withContext Result.success("Няма изтрити локации за синхронизиране")
            }

            val request = SyncDeleteRequest(locationIds)
            val response = RetrofitClient.getApi().syncDeletedLocations(request)

            if (response.isSuccessful) {
                val result = response.body()
                // The server's message is used when present. Otherwise the message reports
                // deletedCount, or 0 when the body or the count is missing.
                val message = result?.message ?: "Синхронизирани са ${result?.deletedCount ?: 0} изтривания"
                Result.success(message)
            } else {
                Result.failure(Exception("Грешка при синхронизиране на изтривания: ${response.errorBody()?.string()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
