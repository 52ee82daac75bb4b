/*
 * Drives the capture flow end to end under Robolectric. The + button on MainActivity starts
 * CameraActivity, and the camera request is answered by hand, with test bytes written to the
 * requested output only on an OK answer. The tests cover four cases: a spot saved at the
 * last-known GPS fix, a cancelled capture that leaves nothing, a capture with every provider
 * disabled that leaves no spot and no file, and the permission request that opens the camera once
 * fine location alone is granted.
 */
package com.zenlatra

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.zenlatra.data.SpotRepository
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CameraTest {

    private val spots = SpotRepository(app)
    /**
     * These are the bytes the played camera app writes; the saved spot's photo file must hold
     * exactly them.
     */
    private val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xD9.toByte())
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    init {
        // FileProvider keeps each authority's roots for the process; every test has its own files folder.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /**
     * With the camera and both location permissions granted, capture() can expect the + button to
     * start CameraActivity directly.
     */
    private fun grantAll() = grant(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** Opens the camera screen from the + button and plays the camera app, answering [result]. */
    private fun capture(main: MainActivity, result: Int): Activity {
        main.findViewById<android.view.View>(R.id.fabAdd).performClick()
        // The intent MainActivity started builds the camera screen, and its setup runs onCreate,
        // which launches the capture request read below.
        val camera = Robolectric.buildActivity(CameraActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val request = shadowOf(camera).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.action)
        if (result == Activity.RESULT_OK) {
            @Suppress("DEPRECATION")
            app.contentResolver.openOutputStream(request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write(jpeg) }
        }
        shadowOf(camera).receiveResult(request, result, Intent())
        idle()
        // Each path exercised here ends in finish(), either after saving or after giving up.
        assertTrue(camera.isFinishing)
        return camera
    }

    @Test
    fun capturedPhotoBecomesSpotAtCurrentLocation() {
        grantAll()
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 42.6977
            longitude = 23.3219
        })
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()

        capture(controller.get(), Activity.RESULT_OK)
        controller.pause().resume()

        val spot = spots.getAllSpots().single()
        assertEquals(42.6977 to 23.3219, spot.latitude to spot.longitude)
        assertArrayEquals(jpeg, File(spot.photoPath).readBytes())
        controller.get().card(0)
    }

    @Test
    fun nothingIsSavedWhenCaptureIsCancelledOrNoLocationIsToBeHad() {
        grantAll()
        val main = launchMain()

        capture(main, Activity.RESULT_CANCELED)
        assertEquals(emptyList<Any>(), spots.getAllSpots())

        // With every provider disabled, CameraActivity finds no last-known fix and no live
        // provider, so it shows the toast, deletes the photo and finishes.
        for (provider in locationManager.allProviders) shadowOf(locationManager).setProviderEnabled(provider, false)
        capture(main, Activity.RESULT_OK)
        assertEquals("Няма налична локация, снимката не е запазена", toast())
        assertEquals(emptyList<Any>(), spots.getAllSpots())
        // The photos folder must be empty, which means the cancelled file and this one were both
        // removed.
        assertEquals(emptyList<Any>(), File(app.filesDir, "photos").listFiles()!!.toList())
    }

    @Test
    fun cameraGrantedEarlierAndLocationGrantedNowOpensTheCamera() {
        grant(Manifest.permission.CAMERA)
        val main = launchMain()

        main.findViewById<android.view.View>(R.id.fabAdd).performClick()
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), request.requestedPermissions.toList())
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        // 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED, so fine location is granted and
        // coarse location refused, and that is enough to start the camera.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, -1))

        assertEquals(CameraActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
