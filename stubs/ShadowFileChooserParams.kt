// Stand-in for the WebView provider's answer to WebChromeClient.FileChooserParams.parseResult.
// Robolectric, the host here, has no WebView provider; this shadow turns the chooser's result into
// the URIs that the page's file input receives, as the provider does on a phone.
package stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            val clip = data.clipData
            // Unlike the platform's WebView provider, which returns only data.data, this reads
            // every ClipData item.
            val uris = if (clip != null) List(clip.itemCount) { clip.getItemAt(it).uri } else listOfNotNull(data.data)
            return uris.filterNotNull().toTypedArray().takeIf { it.isNotEmpty() }
        }
    }
}
