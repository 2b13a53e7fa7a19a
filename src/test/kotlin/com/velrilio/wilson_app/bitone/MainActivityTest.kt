/*
 * Robolectric tests that drive MainActivity and check what it does with its WebView, permissions,
 * links, file input, back presses and teardown. Each test reaches the activity through the lazy
 * controller, so any setup placed before that first access happens before launch. Helpers tap
 * links through the page's WebViewClient, read the next launched intent and the latest toast, and
 * register fake apps in the shadow package manager. Order matters here. A fake app must be
 * installed before a link is tapped, because routing consults the package manager at tap time.
 */
package com.velrilio.wilson_app.bitone

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val home = "https://exchange.example/"
    /**
     * Lazy, so a test such as launchWithPermissionsGrantedAsksNothing can grant permissions before
     * creation. Clearing started activities drops intents launched during setup, so started() sees
     * only those caused by the test.
     */
    private val controller by lazy {
        Robolectric.buildActivity(MainActivity::class.java).setup().also { shadowOf(it.get()).clearNextStartedActivities() }
    }
    private val activity get() = controller.get()
    /**
     * Re-read on each access; the !! fails the test if the layout has no view with this id.
     */
    private val webView get() = activity.findViewById<WebView>(R.id.webView)!!
    private val page get() = shadowOf(webView)

    /**
     * Asserts the client claims every URL, even ordinary web links, which the app then loads
     * itself (see pageLinkLoadsInWebViewAndBackGoesBackInHistory).
     */
    private fun tap(url: String) = assertTrue(page.webViewClient.shouldOverrideUrlLoading(webView, url))

    /**
     * Removes and returns the oldest recorded intent, or null when none is left. A second call
     * after a single launch therefore returns null.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun install(pkg: String, scheme: String, host: String? = null) {
        val component = ComponentName(pkg, "$pkg.Main")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            addActivityIfNotPresent(component)
            addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme(scheme)
                host?.let { addDataAuthority(it, null) }
            })
        }
    }

    /**
     * From here on, starting an intent that no registered activity resolves throws
     * ActivityNotFoundException instead of being recorded. The tests expect the app to answer that
     * with a toast.
     */
    private fun nothingStarts() = shadowOf(activity.application).checkActivities(true)

    /**
     * A null pkg asserts an unbound intent, leaving the choice of app to the system.
     */
    private fun assertStarted(data: String, pkg: String?) {
        val intent = started()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(data, intent.dataString)
        assertEquals(pkg, intent.`package`)
    }

    @Test
    fun launchSetsUpPageAndAsksMissingPermissions() {
        assertEquals(R.id.webView, webView.id)
        with(webView.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && allowFileAccess && allowContentAccess)
            assertTrue(useWideViewPort && loadWithOverviewMode)
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, mixedContentMode)
        }
        // Home is loaded with a bare number as its query, in decimal or exponent form, such as
        // ?0.25 or ?3.1E-5.
        assertTrue(page.lastLoadedUrl.matches(Regex("""https://exchange\.example/\?[\d.E-]+""")))
        // With neither permission granted, both are asked for in one request, in this order.
        assertEquals(
            listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )
    }

    @Test
    fun launchWithPermissionsGrantedAsksNothing() {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun pageLinkLoadsInWebViewAndBackGoesBackInHistory() {
        tap("https://example.org/a")
        assertEquals("https://example.org/a", page.lastLoadedUrl)
        assertNull(started())
        // The host's WebView keeps no history of its own: both pages are entered as a browser would.
        page.pushEntryToHistory(home)
        page.pushEntryToHistory("https://example.org/a")
        // With history present, back steps back once and shows no exit toast.
        activity.onBackPressed()
        assertEquals(1, page.goBackInvocations)
        assertEquals(home, webView.url)
        assertNull(toast())
    }

    @Test
    fun whatsAppLinkOpensInstalledAppThenReturnsHome() {
        install("com.whatsapp", "whatsapp")
        tap("https://wa.me/123")
        assertStarted("whatsapp://send/123", "com.whatsapp")
        // Advances the main looper 200 ms so that the return to home, posted after the app launch,
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(home, page.lastLoadedUrl)
    }

    @Test
    fun whatsAppLinkFallsBackToOtherAppThenStore() {
        // With no WhatsApp installed, the store link is launched unbound. The next assertNull
        // proves only one intent was started.
        tap("whatsapp://send?phone=1")
        assertStarted("market://details?id=com.whatsapp", null)
        assertNull(started())
        // Any other app that handles the whatsapp scheme gets the link unchanged, with no package
        // set.
        install("com.other", "whatsapp")
        tap("whatsapp://send?phone=1")
        assertStarted("whatsapp://send?phone=1", null)
    }

    @Test
    fun telegramLinkOpensAppWithLinkAsIs() {
        install("org.telegram.messenger", "tg")
        tap("tg:resolve?domain=abc")
        assertStarted("tg:resolve?domain=abc", "org.telegram.messenger")
    }

    @Test
    fun telegramLinkToastsOrFallsBackToTmeForm() {
        // With checking on and no Telegram app, the launch fails and the app shows the
        // telegram_link toast.
        nothingStarts()
        tap("tg:resolve?domain=abc")
        assertNull(started())
        assertEquals(activity.getString(R.string.telegram_link), toast())
        install("org.telegram.messenger", "https", "t.me")
        tap("tg:resolve?domain=abc&start=1")
        assertStarted("https://t.me/abc", "org.telegram.messenger")
    }

    @Test
    fun lineLinkOpensInstalledApp() {
        install("jp.naver.line.android", "line")
        tap("https://line.me/R/ti/p/x")
        val intent = started()
        assertEquals("line", intent.data!!.scheme)
        assertEquals("jp.naver.line.android", intent.`package`)
    }

    @Test
    fun lineLinkWithoutAppOpensStoreOrToasts() {
        // Without checking, the Play Store web page is recorded as launched. Once checking is on,
        // the same tap fails and shows the line_link toast.
        tap("line://ti/p/x")
        assertStarted("https://play.google.com/store/apps/details?id=jp.naver.line.android", null)
        nothingStarts()
        tap("line://ti/p/x")
        assertEquals(activity.getString(R.string.line_link), toast())
    }

    @Test
    fun permissionDenialOrEmptyAnswerToasts() {
        val asked = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val granted = PackageManager.PERMISSION_GRANTED
        // Request code 2: all granted gives no toast. Any denial, or an empty result array, gives
        // the permissions toast.
        activity.onRequestPermissionsResult(2, asked, intArrayOf(granted, granted))
        assertNull(toast())
        activity.onRequestPermissionsResult(2, asked, intArrayOf(granted, PackageManager.PERMISSION_DENIED))
        assertEquals(activity.getString(R.string.permissions), toast())
        // Reset so the next assertion sees only the toast from the empty answer.
        ShadowToast.reset()
        activity.onRequestPermissionsResult(2, asked, intArrayOf())
        assertEquals(activity.getString(R.string.permissions), toast())
    }

    @Test
    fun fileInputGetsPickedImageOnce() {
        val answers = mutableListOf<Array<Uri>?>()
        // Returns true to take over the input. The params are null, so the picker intent is built
        // by the app alone.
        assertTrue(page.webChromeClient.onShowFileChooser(webView, { answers.add(it) }, null))
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1, request.requestCode)
        assertEquals(Intent.ACTION_CHOOSER, request.intent.action)
        assertEquals("画像を選択", request.intent.getCharSequenceExtra(Intent.EXTRA_TITLE))
        @Suppress("DEPRECATION")
        val pick = request.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("image/*", pick.type)
        assertTrue(pick.hasCategory(Intent.CATEGORY_OPENABLE))

        val image = Uri.parse("content://media/external/images/1")
        // ShadowFileChooserParams turns the result into the URI array. The second delivery must
        // not reach the callback again.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(image))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(image))
        assertEquals(1, answers.size)
        assertArrayEquals(arrayOf(image), answers[0])
    }

    @Test
    fun fileInputGetsNullOnCancel() {
        val answers = mutableListOf<Array<Uri>?>()
        page.webChromeClient.onShowFileChooser(webView, { answers.add(it) }, null)
        val request = shadowOf(activity).nextStartedActivityForResult
        // A cancelled result parses to null, and the page still gets exactly one answer.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf<Array<Uri>?>(null), answers)
    }

    @Test
    fun backTwiceWithin2sClearsAndFinishes() {
        // With no history, the first press only shows the exit toast.
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.exit_text), toast())
        // The app times presses with the wall clock, which the host does not fake.
        Thread.sleep(2100)
        ShadowToast.reset()
        // After the 2.1 s pause this press counts as a new first press. The next press, inside the
        // 2 s window, finishes the activity and clears cache, history and form data.
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.exit_text), toast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertTrue(page.wasClearCacheCalled() && page.wasClearHistoryCalled() && page.wasClearFormDataCalled())
    }

    @Test
    fun destroyClearsDataAndWebView() {
        CookieManager.getInstance().setCookie(home, "a=1")
        val cached = File(activity.cacheDir, "page.bin").apply { writeText("x") }
        // Held before destroy, so the check below inspects the WebView the activity owned.
        val webView = webView
        // Destroying must remove all cookies and files in the cache directory, and destroy the
        // WebView.
        controller.pause().stop().destroy()
        assertFalse(CookieManager.getInstance().hasCookies())
        assertFalse(cached.exists())
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }
}
