// The app's start under Robolectric, its host here: launches MainActivity through its lifecycle,
// prints the page it opened, then taps each link of -Dlinks in the page and prints what the app did.
// Run: mvn -B -q test -Dtest=AppStart -Dlinks="https://wa.me/123 tg:resolve?domain=abc"
package com.velrilio.wilson_app.bitone

import android.os.Looper
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)!!
        val page = shadowOf(webView)
        // Anything started during launch is dropped so each tap reports only its own result.
        shadowOf(activity).clearNextStartedActivities()
        println("page: ${page.lastLoadedUrl}")
        // Links are split on spaces. An unset property taps nothing.
        for (link in System.getProperty("links", "").split(" ").filter { it.isNotBlank() }) {
            // Counted before the tap so a toast from an earlier link is not reported again.
            val toasts = ShadowToast.shownToastCount()
            page.webViewClient.shouldOverrideUrlLoading(webView, link)
            // Runs delayed work, such as reloading home after an app launch.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            val started = shadowOf(activity).nextStartedActivity
            // A started activity is reported ahead of a toast.
            println("$link -> " + when {
                started != null -> "started ${started.action} ${started.data} package=${started.`package`}; page: ${page.lastLoadedUrl}"
                ShadowToast.shownToastCount() > toasts -> "toast: ${ShadowToast.getTextOfLatestToast()}"
                else -> "page: ${page.lastLoadedUrl}"
            })
        }
    }
}
