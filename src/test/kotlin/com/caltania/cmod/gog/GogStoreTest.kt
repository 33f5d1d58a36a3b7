/*
 * Tests GOG sign-in, browsing and sign-out through the app's own screens. signIn plays the
 * browser's part inside the login WebView: it takes the state from the page the WebView last
 * loaded, posts the credentials itself and passes the redirect it gets back to the activity's
 * WebViewClient. openGogSignedIn reaches GogActivity from MainActivity through the Stores hub,
 * building each activity from the intent the one before it started. It then completes sign-in and
 * delivers the login result back, and GogInstallTest reuses it.
 */
package com.caltania.cmod.gog

import android.app.Activity
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.caltania.cmod.ComposeScreen
import com.caltania.cmod.MainActivity
import com.caltania.cmod.R
import com.caltania.cmod.findView
import com.caltania.cmod.steam.StoresActivity
import com.caltania.cmod.stubs.StandInKeyStore
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The host's part, as a browser would: the stand-in's login form posted, its redirect handed to the WebViewClient. */
internal fun signIn(login: WebView, user: String, password: String, state: String? = null) {
    // The login page URL carries the state that the redirect must echo back.
    val page = Uri.parse(shadowOf(login).lastLoadedUrl)
    // A state passed in replaces the page's own, which is how a mismatched state is produced.
    val post = URL("https://auth.gog.com/login?state=${Uri.encode(state ?: page.getQueryParameter("state"))}").openConnection() as HttpURLConnection
    // Redirects are not followed, so the Location header can be read and handed over instead of
    // loaded.
    post.instanceFollowRedirects = false
    post.doOutput = true
    post.outputStream.use { it.write("username=$user&password=$password".toByteArray()) }
    val redirect = Uri.parse(post.getHeaderField("Location"))
    // The redirect is passed as a main-frame GET redirect with no gesture, the way a browser
    // navigation would arrive.
    shadowOf(login).webViewClient.shouldOverrideUrlLoading(login, object : WebResourceRequest {
        override fun getUrl() = redirect
        override fun isForMainFrame() = true
        override fun isRedirect() = true
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })
}

/** Settings → Stores → GOG, signed in as marlow through the stand-in, with the library loaded. */
internal fun ComposeScreen.openGogSignedIn(): GogActivity {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    main.requireViewById<BottomNavigationView>(R.id.BottomNavigationView).selectedItemId = R.id.bottom_nav_settings
    settle()
    click("Stores")
    val hub = Robolectric.buildActivity(StoresActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    settle()
    click("GOG")
    val gog = Robolectric.buildActivity(GogActivity::class.java, shadowOf(hub).nextStartedActivity).setup().get()
    settle()
    // Sign-in is started for a result, so it is taken with nextStartedActivityForResult, which
    // keeps its request intent for the reply.
    click(gog.getString(R.string.gog_sign_in))
    val request = shadowOf(gog).nextStartedActivityForResult
    val loginController = Robolectric.buildActivity(GogLoginActivity::class.java, request.intent).setup()
    signIn(loginController.get().window.decorView.findView<WebView>()!!, "marlow", "lantern-7")
    // The login activity finishes only after it has accepted the redirect.
    assertTrue(loginController.get().isFinishing)
    // Delivers the login's result intent to GogActivity as RESULT_OK, as the system would when the
    // login screen returns.
    shadowOf(gog).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(loginController.get()).resultIntent)
    // All three library titles must appear before the caller goes on.
    waitFor { shows("Ember Atlas") && shows("Glasswing Derby") && shows("Tidewater Keep") }
    return gog
}

/** GOG from Settings → Stores, against the stand-in GOG servers (stubs/server GogStub). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w420dp-h2000dp-mdpi")
class GogStoreTest {
    private val screen = ComposeScreen(pausedFrames = true)

    init { StandInKeyStore.install() }

    @Test
    fun signInBrowseSearchRefreshSignOut() = with(screen) {
        val gog = openGogSignedIn()
        // Waits until the cover art of all three titles is cached under gog-art.
        waitFor { listOf("1207658924", "1430740694", "1795543210").all { File(gog.cacheDir, "gog-art/$it.jpg").isFile } }
        settle()
        shot(gog.window.decorView, "gog-library")
        // Typing ember narrows the list to Ember Atlas, and clearing the text below brings every
        // title back.
        setText("", "ember")
        assertTrue(shows("Ember Atlas"))
        assertFalse(shows("Tidewater Keep"))
        shot(gog.window.decorView, "gog-search")
        setText("ember", "")
        click("⟳")
        // ⟳ reloads the library, and the check runs only once loading has ended.
        waitFor { !GogLibrary.state.value.loading }
        assertTrue(shows("Tidewater Keep"))
        click("⋮")
        click("Sign out")
        waitFor { !GogLibrary.state.value.signedIn }
        assertFalse(shows("Ember Atlas"))
        // Sign-out deletes the stored account file as well as clearing the list.
        assertFalse(File(gog.noBackupFilesDir, "gog-account").exists())
        shot(gog.window.decorView, "gog-signed-out")
    }

    @Test
    fun loginRedirectWithAnotherStateIsRefused() {
        // Built without an intent, so no library screen is involved.
        val login = Robolectric.buildActivity(GogLoginActivity::class.java).setup().get()
        // The forged state differs from the one in the page URL, so the redirect must be refused:
        // a toast appears, the result is cancelled and the activity finishes.
        signIn(login.window.decorView.findView<WebView>()!!, "juno", "north-star", state = "forged")
        assertEquals("GOG sign-in state did not match. Please retry.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).resultCode)
        assertTrue(login.isFinishing)
    }
}
