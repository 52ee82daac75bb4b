/*
 * Two inputs drive the display, and each one redraws it. Location fixes set the distance, the
 * bearing and the texts, and orientation sensor events set the heading. Both sources register in
 * onResume and unregister in onPause, so a hidden screen gets neither. The arrow turns by bearing
 * minus heading, so it shows the spot's direction relative to the top of the phone. Location
 * updates start only while fine location permission is held, and onCreate asks for it if it is
 * missing.
 */
package com.zenlatra

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.zenlatra.data.ZenlaTra
import com.zenlatra.data.formattedCoordinates
import kotlin.math.roundToInt

/**
 * Compass navigation to a spot: distance and bearing from the current location, with the compass
 * turned against the phone's heading and the arrow pointing at the spot.
 */
class NavigationActivity : AppCompatActivity(), LocationListener, SensorEventListener {

    private lateinit var spot: ZenlaTra
    private lateinit var locationManager: LocationManager
    private lateinit var sensorManager: SensorManager
    private lateinit var textCurrentCoordinates: TextView
    private lateinit var textDistance: TextView
    private lateinit var textDirection: TextView
    private lateinit var textAccuracy: TextView
    private lateinit var imageCompass: ImageView
    private lateinit var imageArrow: ImageView

    /**
     * This stays null until the first fix, so the arrow stays unturned while only heading changes
     * arrive.
     */
    private var bearingToSpot: Float? = null
    private var heading = 0f

    /**
     * A refusal does nothing, so the current-location text keeps its searching message.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) startLocationUpdates() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_navigation)

        @Suppress("DEPRECATION")
        spot = intent.getParcelableExtra("spot")!!
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager

        textCurrentCoordinates = findViewById(R.id.textCurrentCoordinates)
        textDistance = findViewById(R.id.textDistance)
        textDirection = findViewById(R.id.textDirection)
        textAccuracy = findViewById(R.id.textAccuracy)
        imageCompass = findViewById(R.id.imageCompass)
        imageArrow = findViewById(R.id.imageArrow)

        findViewById<TextView>(R.id.textTargetInfo).text = spot.note.ifEmpty { getString(R.string.target) }
        findViewById<TextView>(R.id.textTargetCoordinates).text =
            "${getString(R.string.target)}: ${spot.formattedCoordinates()}"
        textCurrentCoordinates.text = "${getString(R.string.current_location)}: търсене…"

        findViewById<Button>(R.id.buttonOpenMaps).setOnClickListener {
            // Opens a map search for the spot's coordinates through ACTION_VIEW, so any app that
            // handles the address can show it.
            val uri = Uri.parse("https://www.google.com/maps/search/?api=1&query=${spot.latitude},${spot.longitude}")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
        findViewById<Button>(R.id.buttonBack).setOnClickListener { finish() }

        if (!hasLocationPermission()) {
            permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    override fun onResume() {
        super.onResume()
        startLocationUpdates()
        @Suppress("DEPRECATION")
        sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
    }

    override fun onPause() {
        super.onPause()
        locationManager.removeUpdates(this)
        sensorManager.unregisterListener(this)
    }

    private fun hasLocationPermission() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        // Returns without doing anything when permission is missing, which is why the call from
        // onResume causes no error before the user has answered.
        if (!hasLocationPermission()) return
        // Each enabled provider except passive is asked for updates every 1000 ms with no minimum
        // distance. All of them report to the same listener, so whichever fix arrives last is the
        // one shown.
        for (provider in locationManager.getProviders(true) - LocationManager.PASSIVE_PROVIDER) {
            locationManager.requestLocationUpdates(provider, 1000L, 0f, this)
        }
    }

    override fun onLocationChanged(location: Location) {
        val target = Location("spot").apply {
            latitude = spot.latitude
            longitude = spot.longitude
        }
        val distance = location.distanceTo(target)
        // bearingTo gives a value from -180 to 180 degrees; adding 360 and taking the remainder
        // maps it to 0..360, so -90 becomes 270.
        val bearing = (location.bearingTo(target) + 360f) % 360f
        bearingToSpot = bearing

        textCurrentCoordinates.text =
            "${getString(R.string.current_location)}: %.5f, %.5f".format(location.latitude, location.longitude)
        textAccuracy.text = "${getString(R.string.accuracy)}: ±${location.accuracy.roundToInt()} м"
        // Below 1000 m the distance is shown in whole metres, otherwise in kilometres with two
        // decimals; 1534.2 m gives 1.53 km, using the default locale's decimal separator.
        textDistance.text = "${getString(R.string.distance)}: " +
            if (distance < 1000f) "${distance.roundToInt()} м" else "%.2f км".format(distance / 1000f)
        textDirection.text = "${getString(R.string.direction)}: ${bearing.roundToInt()}°"
        updateArrow()
    }

    override fun onSensorChanged(event: SensorEvent) {
        heading = event.values[0]
        // Turning the dial by minus the heading keeps its north mark pointing north as the phone
        // turns: a heading of 30 gives a rotation of -30.
        imageCompass.rotation = -heading
        updateArrow()
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    private fun updateArrow() {
        // With a bearing of 90 and a heading of 30, the arrow turns 60 degrees clockwise from the
        // phone's top.
        bearingToSpot?.let { imageArrow.rotation = it - heading }
    }
}
