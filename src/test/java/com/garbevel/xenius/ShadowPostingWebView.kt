package com.garbevel.xenius

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

// Robolectric's WebView does nothing with postUrl; this shadow keeps what was posted.
@Implements(WebView::class)
class ShadowPostingWebView : ShadowWebView() {
    var postedUrl: String? = null
    var postedForm: Map<String, String> = emptyMap()

    @Implementation
    fun postUrl(url: String, postData: ByteArray) {
        postedUrl = url
        // Splits at the first "="; a pair with none keeps the whole text as key and value, keys
        // stay encoded, and a repeated key keeps its last value.
        postedForm = String(postData).split("&").associate { it.substringBefore("=") to Uri.decode(it.substringAfter("=")) }
    }
}

// Volley's answer and the Dispatchers.Main work arrive only while the paused main looper is idled.
fun idleUntil(done: () -> Boolean) {
    // Running out of time doesn't fail; the caller's assertions report what never arrived.
    val end = System.currentTimeMillis() + 20_000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        // The pause gives Volley's network thread time to post its answer.
        Thread.sleep(20)
    }
}

// Starts RechargeActivity as the app would, with the order in intent extras.
fun openRecharge(extras: Map<String, String>): RechargeActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), RechargeActivity::class.java)
    extras.forEach { (key, value) -> intent.putExtra(key, value) }
    // setup() runs create, start, resume and makes the activity visible before returning.
    return Robolectric.buildActivity(RechargeActivity::class.java, intent).setup().get()
}
