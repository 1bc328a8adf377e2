/*
 * Opens the screen once against a fresh KeyServer and prints the dialog, the progress state and
 * any posted form; it asserts nothing.
 */
package com.garbevel.xenius

import android.view.View
import keyserver.KeyServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog

// The README's start: Robolectric hosts RechargeActivity, given the -Dextra.NAME=VALUE properties
// as intent extras, with the key-server stand-in serving; it prints what the screen shows.
@RunWith(RobolectricTestRunner::class)
class RechargeStart {
    @Test
    fun start() {
        KeyServer().use { server -> show(server) }
    }

    private fun show(server: KeyServer) {
        // For example, -Dextra.orderId=ORD-1 becomes the extra orderId with value ORD-1;
        // properties without the prefix are ignored.
        val activity = openRecharge(
            System.getProperties().stringPropertyNames().filter { it.startsWith("extra.") }
                .associate { it.removePrefix("extra.") to System.getProperty(it) }
        )
        val progress = activity.findViewById<View>(R.id.progress_circular)
        val webView = Shadow.extract<ShadowPostingWebView>(activity.findViewById(R.id.recharge_web_view))
        // Stops at whichever comes first: the post, a dialog, or hidden progress. After 20 seconds
        // it prints whatever state there is.
        idleUntil {
            webView.postedUrl != null || ShadowAlertDialog.getLatestAlertDialog() != null ||
                progress.visibility != View.VISIBLE
        }
        ShadowAlertDialog.getLatestAlertDialog()?.let {
            println("Dialog: ${shadowOf(it).title}: ${shadowOf(it).message}")
        }
        println("Progress indicator: " + if (progress.visibility == View.VISIBLE) "shown" else "hidden")
        webView.postedUrl?.let { url ->
            println("WebView posts to $url:")
            webView.postedForm.forEach { (key, value) -> println("  $key = $value") }
            // getValue throws if the posted form lacks enc_val.
            println("enc_val decrypts to: " + server.decrypt(webView.postedForm.getValue("enc_val")))
        }
    }
}
