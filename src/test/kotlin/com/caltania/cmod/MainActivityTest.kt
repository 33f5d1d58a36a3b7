/*
 * Two checks on MainActivity. Choosing the settings item in the bottom navigation changes the
 * action bar title from the library string to the settings string. Triggering the drawer's about
 * item shows an AlertDialog. Each controller is used in a use block, so the activity is closed at
 * the end of its test.
 */
package com.caltania.cmod

import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun bottomNavigationSwitchesTheShownDestination() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            // The activity starts on the library destination.
            assertEquals(activity.getString(R.string.library), activity.supportActionBar!!.title)
            val navigation = activity.requireViewById<BottomNavigationView>(R.id.BottomNavigationView)
            navigation.selectedItemId = R.id.bottom_nav_settings
            assertEquals(activity.getString(R.string.settings), activity.supportActionBar!!.title)
            assertEquals(R.id.bottom_nav_settings, navigation.selectedItemId)
        }
    }

    @Test
    fun drawerAboutOpensTheAboutDialog() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val drawer = controller.get().requireViewById<NavigationView>(R.id.NavigationView)
            // Runs the menu item's action the way a tap would, without opening the drawer first.
            drawer.menu.performIdentifierAction(R.id.main_menu_about, 0)
            // The cast fails the test if the newest dialog is not an androidx AlertDialog.
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(dialog.isShowing)
        }
    }
}
