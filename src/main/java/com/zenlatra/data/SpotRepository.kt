/*
 * Keeps the spot list as one JSON array string under a single key in private shared preferences.
 * Each change reads the whole list through getAllSpots, edits it in memory, and rewrites the whole
 * array through saveSpots. The update methods change only the first spot whose id matches, and
 * write nothing when no spot matches.
 */
package com.zenlatra.data

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

class SpotRepository(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("spots", Context.MODE_PRIVATE)

    fun saveSpot(spot: ZenlaTra) {
        val spots = getAllSpots().toMutableList()
        // Inserting at index 0 keeps the list newest-first by save order.
        spots.add(0, spot)
        saveSpots(spots)
    }

    fun deleteSpot(id: Long) {
        // Removes every entry with this id, duplicates included; an unknown id still rewrites the
        // unchanged list.
        val spots = getAllSpots().filter { it.id != id }
        saveSpots(spots)
    }

    fun updateSpotPhotoPath(id: Long, newPhotoPath: String) {
        val spots = getAllSpots().toMutableList()
        // indexOfFirst returns -1 when nothing matches, so no write happens; with duplicate ids
        // only the first is changed.
        val idx = spots.indexOfFirst { it.id == id }
        if (idx != -1) {
            spots[idx] = spots[idx].copy(photoPath = newPhotoPath)
            saveSpots(spots)
        }
    }

    fun updateSpotPrivacy(id: Long, privacy: String) {
        val spots = getAllSpots().toMutableList()
        val idx = spots.indexOfFirst { it.id == id }
        if (idx != -1) {
            spots[idx] = spots[idx].copy(privacy = privacy)
            saveSpots(spots)
        }
    }

    fun updateSpotServerId(id: Long, serverId: String) {
        val spots = getAllSpots().toMutableList()
        val idx = spots.indexOfFirst { it.id == id }
        if (idx != -1) {
            spots[idx] = spots[idx].copy(serverId = serverId)
            saveSpots(spots)
        }
    }

    fun getAllSpots(): List<ZenlaTra> {
        // A missing key falls back to an empty array, so a fresh install yields an empty list.
        val json = prefs.getString("spots_list", "[]") ?: "[]"
        return parseSpots(json)
    }

    private fun saveSpots(spots: List<ZenlaTra>) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getAllSpots call right after sees the change.
        prefs.edit().putString("spots_list", spotsToJson(spots)).apply()
    }

    private fun spotsToJson(spots: List<ZenlaTra>): String {
        val array = JSONArray()
        spots.forEach { spot ->
            val obj = JSONObject().apply {
                put("id", spot.id)
                put("photoPath", spot.photoPath)
                put("latitude", spot.latitude)
                put("longitude", spot.longitude)
                put("timestamp", spot.timestamp)
                put("note", spot.note)
                put("privacy", spot.privacy)
                put("serverId", spot.serverId)
            }
            array.put(obj)
        }
        return array.toString()
    }

    private fun parseSpots(json: String): List<ZenlaTra> {
        val list = mutableListOf<ZenlaTra>()
        try {
            // Any failure, such as malformed JSON or a missing required field, is swallowed. The
            // spots parsed before it are still returned, but the bad entry and everything after it
            // are dropped.
            val array = JSONArray(json)
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                list.add(
                    ZenlaTra(
                        id = obj.getLong("id"),
                        photoPath = obj.getString("photoPath"),
                        latitude = obj.getDouble("latitude"),
                        longitude = obj.getDouble("longitude"),
                        timestamp = obj.getLong("timestamp"),
                        note = obj.optString("note", ""),
                        privacy = obj.optString("privacy", "private"),
                        serverId = obj.optString("serverId", "")
                    )
                )
            }
        } catch (_: Exception) {}
        return list
    }
}
