/*
 * Checks MainActivity against spots saved straight into SpotRepository. It covers the cards with
 * their coordinates and date, the empty view, the delete and visibility options behind a long
 * press, and the bottom tabs that open their own screens.
 */
package com.zenlatra

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zenlatra.data.SpotRepository
import com.zenlatra.data.ZenlaTra
import com.zenlatra.data.formattedCoordinates
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val spots = SpotRepository(app)
    /**
     * Has a fixed timestamp and friends visibility, so the date text and the checked visibility
     * choice can be asserted.
     */
    private val sofia = ZenlaTra(id = 1, photoPath = "/nowhere/a.jpg", latitude = 42.6977, longitude = 23.3219,
        timestamp = 1_700_000_000_000, privacy = "friends")

    @Test
    fun startShowsSavedSpotsAsCards() {
        spots.saveSpot(sofia)
        spots.saveSpot(ZenlaTra(id = 2, photoPath = "/nowhere/b.jpg", latitude = -33.8688, longitude = -151.2093))
        val activity = launchMain()

        // The first saved spot is expected at position 1, so the spot saved later is shown first.
        val card = activity.card(1)
        assertEquals(sofia.formattedCoordinates(), card.findViewById<TextView>(R.id.textCoordinates).text.toString())
        // Only the first ten characters, the date part, are compared; the time is ignored.
        assertEquals("14.11.2023", card.findViewById<TextView>(R.id.textDate).text.toString().take(10))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.emptyView).visibility)
        assertEquals(R.id.nav_locations, activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId)
        assertNotNull(activity.findViewById<MaterialToolbar>(R.id.toolbar).menu.findItem(R.id.action_sync))
    }

    @Test
    fun startWithoutSpotsShowsEmptyView() {
        assertEquals(View.VISIBLE, launchMain().findViewById<View>(R.id.emptyView).visibility)
    }

    @Test
    fun optionsDeleteUnsyncedSpotAfterConfirming() {
        spots.saveSpot(sofia)
        val activity = launchMain()

        activity.card(0).performLongClick()
        idle()
        // The long-press dialog lists two options: delete at index 0 and visibility at index 1.
        assertEquals(listOf("Изтрий", "Промени видимост"), (0..1).map { latestDialog().listView.adapter.getItem(it) })
        activity.chooseOption(0)
        // Deleting needs a confirmation; after it the grid is empty and the empty view shows.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        assertEquals(emptyList<ZenlaTra>(), spots.getAllSpots())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyView).visibility)
    }

    @Test
    fun visibilityOfUnsyncedSpotChangesLocally() {
        spots.saveSpot(sofia)
        launchMain().chooseOption(1)

        // friends is the checked item at index 1, and clicking index 2 stores public.
        assertEquals(1, latestDialog().listView.checkedItemPosition)
        latestDialog().listView.performItemClick(null, 2, 2)
        assertEquals("public", spots.getAllSpots().single().privacy)
    }

    @Test
    fun friendsAndChatTabsOpenTheirScreens() {
        val activity = launchMain()
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottomNavigation)

        // Selecting a tab starts that tab's activity instead of switching content in place.
        nav.selectedItemId = R.id.nav_friends
        assertEquals(FriendsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        nav.selectedItemId = R.id.nav_chat
        assertEquals(ChatActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
