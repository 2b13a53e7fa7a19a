/*
 * Hosts one full-screen WebView that shows a single home page and sends messaging-app links to
 * native apps. onCreate configures the view and installs two clients. The first sends each
 * navigation either to one of three link handlers or back into the same view. The second passes
 * file-upload requests to a system image picker, keeping the pending upload callback in a field
 * until onActivityResult answers it. Leaving the app, by a double back press or by destruction,
 * wipes WebView cache, cookies, storage and cache directories.
 */
package com.velrilio.wilson_app.bitone

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File

class MainActivity : Activity() {
    private lateinit var webView: WebView
    /**
     * Holds the WebView's upload callback from onShowFileChooser until onActivityResult answers
     * it; it is null when no chooser is open.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private val FILE_CHOOSER_RESULT_CODE = 1
    private val PERMISSIONS_REQUEST_CODE = 2
    /**
     * Time in milliseconds of the last back press that showed the exit toast; 0 means none yet, so
     * the first press always shows it.
     */
    private var exitTime: Long = 0
    private val HOME_URL = "https://exchange.example/"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        setupWebView()
        checkAndRequestPermissions()
    }

    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            useWideViewPort = true
            loadWithOverviewMode = true
            // An HTTPS page loaded here cannot pull in plain HTTP subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        webView.webViewClient = object : WebViewClient() {
            // Every branch returns true, so the WebView never loads the URL by itself: ordinary
            // links are reloaded into this same view and the rest go to external apps.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return when {
                    url.startsWith("whatsapp://") || 
                    url.startsWith("https://wa.me") || 
                    url.startsWith("https://api.whatsapp.com") -> {
                        handleWhatsAppLink(url)
                    }
                    url.startsWith("tg:") -> handleTelegramLink(url)
                    // The contains check matches any URL with the text line.me in it, under any
                    // scheme or path.
                    url.startsWith("line://") || url.contains("line.me") -> handleLineLink(url)
                    else -> {
                        view.loadUrl(url)
                        true
                    }
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Returning true below means the page waits for this callback to be answered,
                // which onActivityResult does.
                this@MainActivity.filePathCallback = filePathCallback
                openFileChooser()
                return true
            }
        }

        // Random query parameter keeps the start page from being served from cache
        webView.loadUrl("$HOME_URL?${Math.random()}")
    }

    private fun handleWhatsAppLink(url: String): Boolean {
        try {
            val modifiedUrl = when {
                url.startsWith("https://wa.me") ->
                    url.replace("https://wa.me", "whatsapp://send")
                url.startsWith("https://api.whatsapp.com") ->
                    url.replace("https://api.whatsapp.com", "whatsapp://")
                else -> url
            }

            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(modifiedUrl)
                setPackage("com.whatsapp")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            val standardIntent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(modifiedUrl)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            when {
                intent.resolveActivity(packageManager) != null -> {
                    startActivity(intent)
                    returnToHome()
                }
                standardIntent.resolveActivity(packageManager) != null -> {
                    startActivity(standardIntent)
                    returnToHome()
                }
                else -> {
                    val storeUrls = arrayOf(
                        "market://details?id=com.whatsapp",
                        "https://www.whatsapp.com/android",
                        "https://galaxystore.samsung.com/detail/com.whatsapp",
                        "https://play.google.com/store/apps/details?id=com.whatsapp"
                    )

                    // startActivity throws when no activity handles a store URI, so the loop moves
                    // to the next entry and stops at the first one that launches; if every entry
                    // fails, nothing opens and the method still returns true.
                    for (storeUrl in storeUrls) {
                        try {
                            val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl))
                            startActivity(marketIntent)
                            break
                        } catch (e: Exception) {
                            continue
                        }
                    }
                }
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, R.string.whats_app_link, Toast.LENGTH_SHORT).show()
            return true
        }
    }

    private fun handleTelegramLink(url: String): Boolean {
        try {
            val possibleIntents = mutableListOf<Intent>()

            possibleIntents.add(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    setPackage("org.telegram.messenger")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )

            if (url.startsWith("tg:resolve")) {
                possibleIntents.add(
                    Intent(Intent.ACTION_VIEW, Uri.parse(url.replace("tg:resolve", "tg://resolve")))
                        .apply {
                            setPackage("org.telegram.messenger")
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                )
            }

            if (url.contains("domain=")) {
                // For tg:resolve?domain=abc&start=x this yields abc; with no & after it, the rest
                // of the string is taken.
                val domain = url.substringAfter("domain=").substringBefore("&")
                possibleIntents.add(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/$domain"))
                        .apply {
                            setPackage("org.telegram.messenger")
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                )
            }

            // Only candidates with a resolving activity are launched, and the first success
            // returns at once.
            for (intent in possibleIntents) {
                try {
                    if (intent.resolveActivity(packageManager) != null) {
                        startActivity(intent)
                        returnToHome()
                        return true
                    }
                } catch (e: Exception) {
                    continue
                }
            }

            // Reached when the pinned app resolves none of the candidates, so any handler may take
            // the raw URL; an exception here falls through to the toast below.
            val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(fallbackIntent)
            returnToHome()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, R.string.telegram_link, Toast.LENGTH_SHORT).show()
            return true
        }
    }

    private fun handleLineLink(url: String): Boolean {
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(
                    if (!url.startsWith("line://") && url.contains("line.me")) {
                        url.replace("https://line.me", "line://")
                    } else {
                        url
                    }
                )
                setPackage("jp.naver.line.android")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
                returnToHome()
            } else {
                startActivity(
                    Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=jp.naver.line.android"))
                )
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, R.string.line_link, Toast.LENGTH_SHORT).show()
            return true
        }
    }

    /**
     * Reloads the bare home URL 200 ms later on the view's thread, after the current handler has
     * returned; unlike the first load, it carries no random query parameter.
     */
    private fun returnToHome() {
        webView.postDelayed({
            webView.loadUrl(HOME_URL)
        }, 200)
    }

    private fun checkAndRequestPermissions() {
        val permissions = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
        )

        // Keeps only permissions not yet granted, so nothing is requested when all of them are
        // held.
        val permissionsToRequest = permissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        if (permissionsToRequest.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this,
                permissionsToRequest.toTypedArray(),
                PERMISSIONS_REQUEST_CODE
            )
        }
    }

    private fun openFileChooser() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // Ignores the page's accept types and always offers images.
            type = "image/*"
        }
        startActivityForResult(
            Intent.createChooser(intent, "画像を選択"),
            FILE_CHOOSER_RESULT_CODE
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the chooser request is handled here; each callback gets one answer, the parsed URIs
        // or null on cancel, and is then dropped so a later chooser starts fresh.
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (resultCode == RESULT_OK) {
                filePathCallback?.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(resultCode, data)
                )
            } else {
                filePathCallback?.onReceiveValue(null)
            }
            filePathCallback = null
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // An empty result array means the request was interrupted, and it is treated like a
            // denial.
            if (grantResults.isEmpty() || !grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                Toast.makeText(this, R.string.permissions, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Every step runs inside this try and each helper has its own, so one failing step does not
     * stop the rest; errors are only printed.
     */
    private fun clearCache() {
        try {
            webView.apply {
                clearCache(true)
                clearHistory()
                clearFormData()
                clearSslPreferences()
            }

            CookieManager.getInstance().apply {
                // A null callback means completion is not reported; flush writes the cleared
                // cookie store to disk.
                removeAllCookies(null)
                flush()
            }

            clearApplicationCache()
            clearWebViewStorage()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun clearApplicationCache() {
        try {
            deleteRecursively(cacheDir)
            externalCacheDir?.let { deleteRecursively(it) }

            // This call is Kotlin's File.deleteRecursively extension, not the private helper
            // below. getDir creates the directory if it is missing and stores it on disk as
            // app_webview, which clearWebViewStorage also removes.
            getDir("webview", MODE_PRIVATE).deleteRecursively()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun clearWebViewStorage() {
        try {
            deleteDatabase("webview.db")
            deleteDatabase("webviewCache.db")

            WebStorage.getInstance().deleteAllData()

            File(applicationInfo.dataDir, "app_webview").let {
                if (it.exists()) {
                    deleteRecursively(it)
                }
            }

            File(applicationInfo.dataDir, "cache").let {
                if (it.exists()) {
                    deleteRecursively(it)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Deletes children before the directory itself, since a non-empty directory cannot be deleted.
     * When listFiles returns null the children are skipped, and a false result from delete is
     * ignored.
     */
    private fun deleteRecursively(file: File) {
        try {
            if (file.isDirectory) {
                file.listFiles()?.forEach { child ->
                    deleteRecursively(child)
                }
            }
            file.delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        try {
            // Clearing runs before destroy because it calls methods on the live WebView;
            // super.onDestroy runs in finally even if that throws.
            clearCache()
            webView.apply {
                stopLoading()
                clearView()
                destroy()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            super.onDestroy()
        }
    }

    override fun onBackPressed() {
        when {
            // Back walks through WebView history first, and the two-press exit applies only when
            // there is no history left.
            webView.canGoBack() -> webView.goBack()
            // A second press within 2000 ms exits. After a press at 10000 sets exitTime, a press
            // at 11500 differs by 1500 and exits, while one at 12500 shows the toast again.
            System.currentTimeMillis() - exitTime > 2000 -> {
                Toast.makeText(this, R.string.exit_text, Toast.LENGTH_SHORT).show()
                exitTime = System.currentTimeMillis()
            }
            else -> {
                clearCache()
                finishAndRemoveTask()
            }
        }
    }
}
