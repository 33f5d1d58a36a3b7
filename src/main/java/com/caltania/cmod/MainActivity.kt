package com.caltania.cmod

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.caltania.cmod.steam.StoresActivity
import com.caltania.cmod.ui.UiStrings
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView

/**
 * The launcher: a toolbar, the drawer menu and the bottom navigation around the fragment
 * container where the main tabs live.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var toolbar: Toolbar
    private lateinit var bottomNavigation: BottomNavigationView
    private lateinit var drawerToggle: ActionBarDrawerToggle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiStrings.install(this)
        setContentView(R.layout.main_activity)
        drawerLayout = requireViewById(R.id.DrawerLayout)
        toolbar = requireViewById(R.id.Toolbar)
        bottomNavigation = requireViewById(R.id.BottomNavigationView)
        setSupportActionBar(toolbar)
        drawerToggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open_menu, R.string.close_menu)
        drawerLayout.addDrawerListener(drawerToggle)
        drawerToggle.syncState()
        requireViewById<NavigationView>(R.id.NavigationView).setNavigationItemSelectedListener { item ->
            drawerLayout.closeDrawer(GravityCompat.START)
            navigateToMainDestination(item.itemId)
            true
        }
        bottomNavigation.setOnItemSelectedListener { item ->
            navigateToMainDestination(item.itemId)
            true
        }
        if (savedInstanceState == null) navigateToMainDestination(R.id.bottom_nav_library)
    }

    /** Opens the destination of a drawer or bottom-navigation item. */
    fun navigateToMainDestination(menuItemId: Int) {
        val tab = when (menuItemId) {
            R.id.main_menu_shortcuts, R.id.bottom_nav_library -> R.id.bottom_nav_library
            R.id.main_menu_containers, R.id.bottom_nav_containers -> R.id.bottom_nav_containers
            R.id.main_menu_input_controls, R.id.bottom_nav_controls -> R.id.bottom_nav_controls
            R.id.main_menu_settings, R.id.bottom_nav_settings -> R.id.bottom_nav_settings
            R.id.main_menu_about -> return showAboutDialog()
            R.id.main_menu_stores -> return startActivity(Intent(this, StoresActivity::class.java))
            else -> 0
        }
        val title = when (tab) {
            R.id.bottom_nav_library -> R.string.library
            R.id.bottom_nav_containers -> R.string.containers
            R.id.bottom_nav_controls -> R.string.input_controls
            R.id.bottom_nav_settings -> R.string.settings
            else -> when (menuItemId) {
                R.id.main_menu_file_manager -> R.string.file_manager
                else -> return
            }
        }
        if (tab != 0 && bottomNavigation.selectedItemId != tab) {
            bottomNavigation.menu.findItem(tab).isChecked = true
        }
        showDestination(destinationFragment(menuItemId), title)
    }

    /** The fragment of each destination; tabs whose fragment is not in the build yet show none. */
    private fun destinationFragment(menuItemId: Int): Fragment? = when (menuItemId) {
        R.id.bottom_nav_library, R.id.main_menu_shortcuts -> ShortcutsFragment()
        R.id.bottom_nav_controls, R.id.main_menu_input_controls -> InputControlsFragment()
        R.id.bottom_nav_containers, R.id.main_menu_containers -> ContainersFragment()
        R.id.bottom_nav_settings, R.id.main_menu_settings -> SettingsFragment()
        R.id.main_menu_file_manager -> FileManagerFragment()
        else -> null
    }

    private fun showDestination(fragment: Fragment?, title: Int) {
        val manager = supportFragmentManager
        manager.popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE)
        val current = manager.findFragmentById(R.id.FLFragmentContainer)
        val transaction = manager.beginTransaction()
        if (fragment != null) transaction.replace(R.id.FLFragmentContainer, fragment)
        else if (current != null) transaction.remove(current)
        transaction.commitNow()
        supportActionBar?.setTitle(title)
        setDetailMode(false)
    }

    /** A detail page locks the drawer; leaving it brings the toolbar and bottom navigation back. */
    fun setDetailMode(detailMode: Boolean) {
        drawerLayout.setDrawerLockMode(
            if (detailMode) DrawerLayout.LOCK_MODE_LOCKED_CLOSED else DrawerLayout.LOCK_MODE_UNLOCKED,
        )
        if (!detailMode) {
            setBottomNavigationVisible(true)
            setMainToolbarVisible(true)
        }
    }

    fun setBottomNavigationVisible(visible: Boolean) {
        bottomNavigation.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setMainToolbarVisible(visible: Boolean) {
        toolbar.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun showAboutDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.about)
            .setView(R.layout.about_dialog)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }
}
