/*
 * Runs one capture. onCreate points the camera app at a new file under filesDir/photos, and the
 * TakePicture callback decides what happens to that file. A taken photo is saved as a spot at the
 * newest last-known fix from the enabled providers, or else at the first single update from a
 * non-passive provider. A cancelled capture deletes the file, and so does a phone with no enabled
 * provider. The screen sets no layout of its own, and it finishes once it reaches a result.
 */
package com.zenlatra

import android.annotation.SuppressLint
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.zenlatra.data.SpotRepository
import com.zenlatra.data.ZenlaTra
import java.io.File

/**
 * Takes the photo through the phone's camera app into a file of the app's own, then saves it as a
 * spot at the phone's current location.
 */
class CameraActivity : AppCompatActivity() {

    private lateinit var photoFile: File

    /**
     * This is a field initializer because registerForActivityResult must run before the activity
     * is started. onCreate sets photoFile before it launches the request, so the callback can read
     * it.
     */
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (taken) {
            saveSpotAtCurrentLocation()
        } else {
            photoFile.delete()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dir = File(filesDir, "photos").apply { mkdirs() }
        photoFile = File(dir, "spot_${System.currentTimeMillis()}.jpg")
        takePicture.launch(FileProvider.getUriForFile(this, "$packageName.fileprovider", photoFile))
    }

    // MainActivity opens this screen only once the location permission is granted.
    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    private fun saveSpotAtCurrentLocation() {
        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        val providers = locationManager.getProviders(true)
        // The newest fix by time wins: a GPS fix at time 1000 and a network fix at time 2000 give
        // the network fix.
        val lastKnown = providers.mapNotNull { locationManager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        val liveProvider = providers.firstOrNull { it != LocationManager.PASSIVE_PROVIDER }
        when {
            lastKnown != null -> saveSpot(lastKnown)
            liveProvider != null ->
                locationManager.requestSingleUpdate(liveProvider, { saveSpot(it) }, Looper.getMainLooper())
            else -> {
                Toast.makeText(this, "Няма налична локация, снимката не е запазена", Toast.LENGTH_LONG).show()
                photoFile.delete()
                finish()
            }
        }
    }

    private fun saveSpot(location: Location) {
        SpotRepository(this).saveSpot(
            ZenlaTra(photoPath = photoFile.absolutePath, latitude = location.latitude, longitude = location.longitude)
        )
        Toast.makeText(this, "Мястото е запазено", Toast.LENGTH_SHORT).show()
        finish()
    }
}
