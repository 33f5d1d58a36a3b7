/*
 * Shows the GOG login page in a WebView and returns an authorization code to the caller. onCreate
 * closes at once when GOG is disabled. Otherwise it keeps an OAuth state string and passes each
 * main-frame navigation, together with that state, to GogApi.callback. A non-null result finishes
 * with RESULT_OK and a "code" extra; an exception shows a toast and cancels. onSaveInstanceState
 * saves the state and the browser history, so a recreated activity continues the same flow.
 */
package com.caltania.cmod.gog

import android.content.Intent
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import com.caltania.cmod.steam.ImmersiveSteamActivity
import java.util.UUID

class GogLoginActivity : ImmersiveSteamActivity() {
    private lateinit var browser: WebView
    private lateinit var state: String
    /**
     * Makes sure the result is set only once if the callback URL matches again before finish takes
     * effect.
     */
    private var completed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!GogSettings.enabled(this)) {
            finish()
            return
        }
        // The same state goes to loginUrl and to callback, so it is restored rather than
        // regenerated after recreation.
        state = savedInstanceState?.getString("oauth-state") ?: UUID.randomUUID().toString()
        browser =
            WebView(this).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                webViewClient =
                    object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(
                            view: WebView,
                            request: WebResourceRequest,
                        ) =
                            if (!request.isForMainFrame) {
                                false
                            } else {
                                val url = request.url.toString()
                                try {
                                    // Returning true stops the WebView from loading the URL. When
                                    // callback gives null, the load goes ahead only if
                                    // GogApi.trusted accepts the URL.
                                    GogApi
                                        .callback(url, state)
                                        ?.let {
                                            if (!completed) {
                                                completed = true
                                                setResult(RESULT_OK, Intent().putExtra("code", it))
                                                finish()
                                            }
                                            true
                                        } ?: !GogApi.trusted(url)
                                } catch (error: Exception) {
                                    // Reached when callback or trusted throws; the error message
                                    // is shown and the login is cancelled.
                                    Toast.makeText(this@GogLoginActivity, error.message, Toast.LENGTH_LONG).show()
                                    setResult(RESULT_CANCELED)
                                    finish()
                                    true
                                }
                            }
                    }
            }
        setContentView(browser)
        // restoreState gives null when there was nothing to restore, so both a fresh start and an
        // empty restore load the login URL.
        if (savedInstanceState?.let { browser.restoreState(it) } == null) {
            browser.loadUrl(GogApi.loginUrl(state))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("oauth-state", state)
        browser.saveState(outState)
    }

    @Deprecated("Legacy Android navigation")
    override fun onBackPressed() {
        if (browser.canGoBack()) browser.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        // The early finish in onCreate leaves browser unset, so destroy is skipped in that case.
        if (::browser.isInitialized) {
            browser.stopLoading()
            browser.destroy()
        }
        super.onDestroy()
    }
}
