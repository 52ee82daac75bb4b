/*
 * Main screen that shows the stored spots in a two-column grid and leads to the camera,
 * navigation, friends, chat and login screens. Spots are read from SpotRepository, which holds
 * them locally, and changes are pushed through ServerRepository. After any change, loadSpots
 * redraws the grid. A spot with an empty serverId is handled only locally, while a spot with a
 * serverId is changed on the server first and locally only after success. Syncing uploads first,
 * then fetches the server list, saves missing server spots by serverId and deletes synced local
 * spots the server no longer lists.
 */
package com.zenlatra

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.zenlatra.api.RetrofitClient
import com.zenlatra.data.ZenlaTra
import com.zenlatra.data.ServerRepository
import com.zenlatra.data.SpotRepository
import com.zenlatra.databinding.ActivityMainBinding
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    /**
     * Inflated in onCreate; every view access below goes through it, so nothing may touch views
     * before onCreate runs.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * Not private, so code holding the activity can reach it, but it is only set in onCreate;
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var spotRepository: SpotRepository
    lateinit var serverRepository: ServerRepository
    private lateinit var adapter: SpotAdapter

    /**
     * Registered as a property initializer so registration happens before the activity reaches
     * STARTED, as the Activity Result API requires.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        // The result lists only the permissions just requested, so the actual grant state decides.
        val cameraGranted = isGranted(Manifest.permission.CAMERA)
        // Either precision counts; for example, a user who allows only approximate location has
        // coarse granted and fine denied, and the camera still opens.
        val locationGranted = isGranted(Manifest.permission.ACCESS_FINE_LOCATION) ||
                             isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Denying either camera or all location shows the toast and does not open the camera.
        if (cameraGranted && locationGranted) {
            openCamera()
        } else {
            Toast.makeText(this, "Нужни са разрешения за камера и локация", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)

        // Runs before the repositories are built and before isLoggedIn is checked below.
        RetrofitClient.init(this)

        spotRepository = SpotRepository(this)
        serverRepository = ServerRepository(this)

        // Must precede loadSpots, whose coroutine uses adapter; the other order would hit an
        // uninitialized lateinit.
        setupRecyclerView()
        setupButtons()
        setupBottomNavigation()
        loadSpots()

        // Auto-sync при стартиране ако е логнат
        if (RetrofitClient.isLoggedIn()) {
            // Failures here are only logged, unlike the menu sync, which reports them in toasts.
            autoSync()
        }
    }

    override fun onResume() {
        super.onResume()
        // Also runs right after the first onCreate, and again each time the user returns from
        // another screen, so changes made meanwhile reach the grid.
        loadSpots()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_sync -> {
                syncLocations()
                true
            }
            R.id.action_logout -> {
                logout()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun setupRecyclerView() {
        // The first callback opens navigation to the spot, the second opens the delete/privacy
        // options.
        adapter = SpotAdapter(
            { spot -> navigateToSpot(spot) },
            { spot -> showSpotOptionsDialog(spot) }
        )
        binding.recyclerView.layoutManager = GridLayoutManager(this, 2)
        binding.recyclerView.adapter = adapter
    }

    private fun setupButtons() {
        binding.fabAdd.setOnClickListener { checkPermissionsAndOpenCamera() }
    }

    private fun setupBottomNavigation() {
        binding.bottomNavigation.setOnItemSelectedListener { item ->
            when (item.itemId) {
                // Already on this screen, so it only returns true to keep the item selected.
                R.id.nav_locations -> true
                R.id.nav_friends -> {
                    startActivity(Intent(this@MainActivity, FriendsActivity::class.java))
                    true
                }
                R.id.nav_chat -> {
                    startActivity(Intent(this@MainActivity, ChatActivity::class.java))
                    true
                }
                else -> false
            }
        }
        // Selecting this item goes through the listener's nav_locations branch, which starts no
        // activity.
        binding.bottomNavigation.selectedItemId = R.id.nav_locations
    }

    private fun checkPermissionsAndOpenCamera() {
        // Collects only missing permissions; for example, with camera granted and location denied
        // the list is FINE and COARSE location.
        val permissionsNeeded = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.CAMERA)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }

        if (permissionsNeeded.isEmpty()) {
            openCamera()
        } else {
            // Only permissions not yet granted are requested; the callback checks the grant state.
            permissionLauncher.launch(permissionsNeeded.toTypedArray())
        }
    }

    /**
     * Used by the permission callback to read the real grant state after the system dialog.
     */
    private fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    private fun openCamera() {
        startActivity(Intent(this, CameraActivity::class.java))
    }

    private fun navigateToSpot(spot: ZenlaTra) {
        val intent = Intent(this, NavigationActivity::class.java)
        // ZenlaTra must be Parcelable or Serializable for this extra to compile.
        intent.putExtra("spot", spot)
        startActivity(intent)
    }

    private fun showSpotOptionsDialog(spot: ZenlaTra) {
        // Order matters: index 0 deletes and index 1 opens the privacy dialog in the handler
        // below.
        val options = arrayOf("Изтрий", "Промени видимост")
        AlertDialog.Builder(this)
            .setTitle("Опции")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> deleteSpot(spot)
                    1 -> showPrivacyDialog(spot)
                }
            }
            .setNegativeButton("Отказ", null)
            .show()
    }

    private fun deleteSpot(spot: ZenlaTra) {
        AlertDialog.Builder(this)
            .setTitle("Изтриване")
            .setMessage("Сигурен ли си, че искаш да изтриеш тази локация?")
            .setPositiveButton("Изтрий") { _, _ ->
                if (spot.serverId.isNotEmpty()) {
                    lifecycleScope.launch {
                        try {
                            val result = serverRepository.deleteServerLocation(spot.serverId)
                            // The local row is deleted only after the server confirms; on failure
                            // the spot stays and the error message is shown.
                            if (result.isSuccess) {
                                spotRepository.deleteSpot(spot.id)
                                Toast.makeText(this@MainActivity, "Локацията е изтрита", Toast.LENGTH_SHORT).show()
                                loadSpots()
                            }
                            result.onFailure { e ->
                                Toast.makeText(this@MainActivity, "Грешка: ${e.message}", Toast.LENGTH_LONG).show()
                            }
                        } catch (e: Exception) {
                            // Covers errors thrown by the call itself rather than returned as a
                            // failed Result.
                            Toast.makeText(this@MainActivity, "Грешка: ${e.message}", Toast.LENGTH_LONG).show()
                        }
                    }
                } else {
                    // Local-only deletion needs no network, so it runs synchronously with no
                    // toast.
                    spotRepository.deleteSpot(spot.id)
                    loadSpots()
                }
            }
            .setNegativeButton("Отказ", null)
            .show()
    }

    private fun showPrivacyDialog(spot: ZenlaTra) {
        val options = arrayOf("Лична", "Приятели", "Публична")
        // Parallel to options: the chosen index picks the stored value, e.g. "Приятели" at index 1
        // stores "friends".
        val values = arrayOf("private", "friends", "public")
        // An unknown privacy value gives -1, which is raised to 0, so the first option is
        // preselected.
        val currentIndex = values.indexOf(spot.privacy).coerceAtLeast(0)

        AlertDialog.Builder(this)
            .setTitle("Видимост")
            .setSingleChoiceItems(options, currentIndex) { dialog, which ->
                val newPrivacy = values[which]
                // Same split as deletion: server-backed spots change remotely first, local-only
                // spots change at once.
                if (spot.serverId.isNotEmpty()) {
                    lifecycleScope.launch {
                        try {
                            val result = serverRepository.updateLocationPrivacy(spot.serverId, newPrivacy)
                            if (result.isSuccess) {
                                spotRepository.updateSpotPrivacy(spot.id, newPrivacy)
                                Toast.makeText(this@MainActivity, "Видимостта е обновена", Toast.LENGTH_SHORT).show()
                                loadSpots()
                            }
                            result.onFailure { e ->
                                Toast.makeText(this@MainActivity, e.message, Toast.LENGTH_LONG).show()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this@MainActivity, "Грешка: ${e.message}", Toast.LENGTH_LONG).show()
                        }
                    }
                } else {
                    // Локална локация
                    spotRepository.updateSpotPrivacy(spot.id, newPrivacy)
                    Toast.makeText(this, "Видимостта е обновена локално", Toast.LENGTH_SHORT).show()
                    loadSpots()
                }
                // Runs right after the coroutine is launched, so the dialog closes before the
                // server answers; the outcome arrives later as a toast.
                dialog.dismiss()
            }
            .setNegativeButton("Отказ", null)
            .show()
    }

    fun loadSpots() {
        // Runs in lifecycleScope, so it is cancelled if the activity is destroyed before it
        // finishes.
        lifecycleScope.launch {
            val spots = spotRepository.getAllSpots()
            adapter.submitList(spots)
            // The empty view is shown only for an empty list and hidden otherwise.
            binding.emptyView.visibility = if (spots.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun autoSync() {
        lifecycleScope.launch {
            try {
                // A failed upload skips the fetch and shows nothing, because only the success
                // branch continues.
                val syncResult = serverRepository.syncLocations()
                if (syncResult.isSuccess) {
                    // Изтегли локации от сървъра
                    val fetchResult = serverRepository.getServerLocations()
                    if (fetchResult.isSuccess) {
                        // isSuccess was checked, so this unwraps the server spots and the set of
                        // ids the server still holds.
                        val (serverSpots, serverIds) = fetchResult.getOrThrow()

                        // Запази локациите от сървъра локално ако не съществуват
                        for (spot in serverSpots) {
                            if (spot.serverId.isNotEmpty()) {
                                // The local list is re-read for each server spot, so a serverId
                                // repeated in serverSpots is saved only once.
                                val existing = spotRepository.getAllSpots()
                                    .any { it.serverId == spot.serverId }
                                if (!existing) {
                                    spotRepository.saveSpot(spot)
                                }
                            }
                        }

                        // Изтрий локации които вече не са на сървъра
                        val localSynced = spotRepository.getAllSpots()
                            .filter { it.serverId.isNotEmpty() }
                        // Example: local serverIds a, b, c and server ids a, c delete b; spots
                        // with an empty serverId are never removed here.
                        for (localSpot in localSynced) {
                            if (localSpot.serverId !in serverIds) {
                                spotRepository.deleteSpot(localSpot.id)
                            }
                        }

                        // Redraws once after all saves and deletes rather than per change.
                        loadSpots()
                    }
                    fetchResult.onFailure { e ->
                        Log.e("MainActivity", "Грешка при сваляне: ${e.message}")
                    }
                }
            } catch (e: Exception) {
                // Thrown errors are logged only, so a background sync never interrupts the user.
                Log.e("MainActivity", "Грешка при auto-sync: ${e.message}")
            }
        }
    }

    private fun syncLocations() {
        lifecycleScope.launch {
            try {
                val syncResult = serverRepository.syncLocations()
                // The success value is the message text shown to the user; the fetch starts only
                // after the upload succeeds.
                syncResult.onSuccess { message ->
                    Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()

                    // След като качим локациите, изтеглете всичко от сървъра
                    val fetchResult = serverRepository.getServerLocations()
                    // Applies the same merge as autoSync: save server spots missing locally, then
                    // drop local synced spots the server no longer lists.
                    fetchResult.onSuccess { (serverSpots, serverIds) ->
                        // Запази локациите от сървъра локално ако не съществуват
                        for (spot in serverSpots) {
                            if (spot.serverId.isNotEmpty()) {
                                // Re-reading per spot means duplicates within one fetch are saved
                                // at most once.
                                val existing = spotRepository.getAllSpots()
                                    .any { it.serverId == spot.serverId }
                                if (!existing) {
                                    spotRepository.saveSpot(spot)
                                }
                            }
                        }

                        // Изтрий локации които вече не са на сървъра
                        val localSynced = spotRepository.getAllSpots()
                            .filter { it.serverId.isNotEmpty() }
                        for (localSpot in localSynced) {
                            // Local-only spots have an empty serverId and were filtered out above,
                            // so they survive the sync.
                            if (localSpot.serverId !in serverIds) {
                                spotRepository.deleteSpot(localSpot.id)
                            }
                        }

                        loadSpots()
                    }
                    // A failed fetch after a successful upload is reported on its own; the upload
                    // message has already been shown.
                    fetchResult.onFailure { e ->
                        Toast.makeText(
                            this@MainActivity,
                            "Грешка при сваляне: ${e.message}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
                // Upload failure shows the error and skips the fetch entirely.
                syncResult.onFailure { e ->
                    Toast.makeText(this@MainActivity, e.message, Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                // Catches exceptions thrown out of either repository call.
                Toast.makeText(this@MainActivity, "Грешка: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun logout() {
        // The token is cleared before the login screen starts, and finish() removes this activity
        // so going back from login does not return to it.
        RetrofitClient.clearToken()
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
}
