/*
 * Robolectric tests of the navigation screen that a tap on a saved spot's card opens. openFromCard
 * sets up the location permission, the GPS provider, an orientation sensor and the saved spot,
 * then builds NavigationActivity from the intent the tap started. fix sends a simulated GPS fix
 * and runs the main looper, so the screen has handled it before anything is asserted.
 */
package com.zenlatra

import android.Manifest
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.widget.TextView
import com.zenlatra.data.SpotRepository
import com.zenlatra.data.ZenlaTra
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class NavigationTest {

    /**
     * This is the target that every distance and bearing below is measured to, and its note is
     * what the screen shows as target info.
     */
    private val spot = ZenlaTra(id = 1, photoPath = "/nowhere/a.jpg", latitude = 42.7, longitude = 23.3, note = "Паметник")
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    @Suppress("DEPRECATION")
    private val orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION)
    /**
     * JUnit builds a new instance for each test, so this count, and with it the fix times, starts
     * again at zero in every test.
     */
    private var fixes = 0

    /** Taps the spot's card on the main screen and opens the screen that the tap starts. */
    private fun openFromCard(): NavigationActivity {
        // All of this comes before either screen launches, so each finds the permission, provider,
        // sensor and saved spot already in place when it is set up.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(sensorManager).addSensor(orientation)
        SpotRepository(app).saveSpot(spot)
        val main = launchMain()
        main.card(0).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(spot, intent.getParcelableExtra<ZenlaTra>("spot"))
        return Robolectric.buildActivity(NavigationActivity::class.java, intent).setup().get()
    }

    private fun fix(latitude: Double, longitude: Double) {
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 5f
            // Fixes come further apart than the screen's one-second update interval.
            time = ++fixes * 2000L
            // This is kept equal to time, counted in nanoseconds: the first fix is at 2000 ms,
            // which is 2,000,000,000 ns.
            elapsedRealtimeNanos = time * 1_000_000
        })
        idle()
    }

    private fun NavigationActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun fixShowsDistanceAndBearingToTheSpot() {
        val navigation = openFromCard()
        assertEquals("Паметник", navigation.text(R.id.textTargetInfo))

        // The fix is 0.01° of latitude due south of the spot, which is about 1.11 km, with the
        // spot due north at 0°.
        fix(42.69, 23.3)
        assertEquals("Разстояние: 1.11 км", navigation.text(R.id.textDistance))
        assertEquals("Посока: 0°", navigation.text(R.id.textDirection))
        assertEquals("Точност: ±5 м", navigation.text(R.id.textAccuracy))
        assertEquals("Текуща локация: 42.69000, 23.30000", navigation.text(R.id.textCurrentCoordinates))

        // At the same latitude and 0.005° east, a degree of longitude at 42.7° is about 82 km, so
        // the gap is about 410 m. It is now shown in metres, with the spot due west at 270°.
        fix(42.7, 23.305)
        assertEquals("Разстояние: 410 м", navigation.text(R.id.textDistance))
        assertEquals("Посока: 270°", navigation.text(R.id.textDirection))
    }

    @Test
    fun headingTurnsCompassAndArrow() {
        val navigation = openFromCard()
        fix(42.69, 23.3)

        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(orientation).setValues(floatArrayOf(90f, 0f, 0f)).build()
        )

        // A heading of 90° turns the compass by −90°. The arrow combines the 0° bearing from the
        // fix with the heading: 0 − 90 = −90°.
        assertEquals(-90f, navigation.findViewById<android.view.View>(R.id.imageCompass).rotation, 0.01f)
        assertEquals(-90f, navigation.findViewById<android.view.View>(R.id.imageArrow).rotation, 0.5f)
    }

    @Test
    fun mapsButtonOpensTheSpotAndBackCloses() {
        val navigation = openFromCard()

        navigation.findViewById<android.view.View>(R.id.buttonOpenMaps).performClick()
        val maps = shadowOf(navigation).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, maps.action)
        // The spot's latitude and longitude, joined by a comma, travel as the query parameter of
        // the view intent.
        assertEquals("42.7,23.3", maps.data!!.getQueryParameter("query"))

        navigation.findViewById<android.view.View>(R.id.buttonBack).performClick()
        assertTrue(navigation.isFinishing)
    }
}
