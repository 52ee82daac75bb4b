/*
 * Holds one saved spot as an immutable Parcelable value, plus a formatter that shows its
 * coordinates as a readable string. Both id and timestamp default to the creation time.
 */
package com.zenlatra.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ZenlaTra(
    val id: Long = System.currentTimeMillis(),
    val photoPath: String,
    val latitude: Double,
    val longitude: Double,
    val timestamp: Long = System.currentTimeMillis(),
    val note: String = "",
    val privacy: String = "private",
    val serverId: String = ""
) : Parcelable

/**
 * For example, latitude -33.86 and longitude 151.2 give "33.8600°S, 151.2000°E"; format uses the
 * default locale's decimal separator.
 */
fun ZenlaTra.formattedCoordinates(): String {
    val latDir = if (latitude >= 0) "N" else "S"
    val lonDir = if (longitude >= 0) "E" else "W"
    return "%.4f°%s, %.4f°%s".format(
        Math.abs(latitude), latDir,
        Math.abs(longitude), lonDir
    )
}
