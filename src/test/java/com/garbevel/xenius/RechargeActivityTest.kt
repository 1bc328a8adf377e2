/*
 * Drives RechargeActivity under Robolectric with a fixed order in intent extras, then checks its
 * screen, its key request and its payment post. Each test opens a new activity through
 * openRecharge. Tests that need the key exchange wrap their work in a KeyServer, whose lastOrderId
 * and decrypt show what the activity sent and what it encrypted. Answers and main-thread work
 * arrive only while the main looper is idled, so each assertion after a network step first waits
 * with idleUntil for a visible result: a posted URL on the WebView shadow, or the latest alert
 * dialog. A test with no KeyServer sees the key request fail, and one test relies on that.
 */
package com.garbevel.xenius

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import keyserver.KeyServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RechargeActivityTest {
    /**
     * The spaces around amount let the payment test see that the posted form field is trimmed
     * while the encrypted text keeps them.
     */
    private val order = mapOf(
        "amount" to " 250.50 ", "orderId" to "ORD-77", "name" to "Asha Rao", "address" to "12 Hill Rd",
        "city" to "Pune", "state" to "MH", "country" to "India", "pinCode" to "411001", "mobileNo" to "9800000000",
        "email" to "asha@example.com", "mp2" to "m2", "mp3" to "m3", "mp4" to "m4", "mp5" to "m5",
        "customerIdentifier" to "C-9"
    )

    /**
     * Each call builds and resumes a new activity, so one test can open several screens with
     * different extras.
     */
    private fun open(extras: Map<String, String> = order) = openRecharge(extras)

    private fun RechargeActivity.webView(): WebView = findViewById(R.id.recharge_web_view)
    private fun RechargeActivity.progress(): ProgressBar = findViewById(R.id.progress_circular)
    /**
     * This shadow records the URL and decoded form of the last postUrl call, alongside
     * Robolectric's own cache and load records.
     */
    private fun RechargeActivity.posted(): ShadowPostingWebView = Shadow.extract(webView())

    // The key server serves here only so that no network error hides the progress indicator.
    @Test
    fun opensWithToolbarWebViewAndProgress() = KeyServer().use {
        val activity = open()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        assertNotNull(toolbar.navigationIcon)
        assertEquals(activity.getColor(R.color.status_bar), activity.window.statusBarColor)
        assertTrue(activity.webView().settings.javaScriptEnabled)
        assertTrue(activity.webView().settings.domStorageEnabled)
        assertEquals(View.VISIBLE, activity.progress().visibility)
    }

    @Test
    fun backButtonAndHomeItemCloseTheScreen() {
        val activity = open()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        assertTrue(activity.isFinishing)

        val other = open()
        // This uses a fresh activity because the first one is already finishing; the home item
        // must be consumed (true) and must close the screen.
        assertTrue(other.onContextItemSelected(RoboMenuItem(android.R.id.home)))
        assertTrue(other.isFinishing)
    }

    @Test
    fun resumeClearsTheWebViewCacheWithDiskFiles() {
        val activity = open()
        // Setup runs through onResume, so the cache clear is already recorded when open returns.
        assertTrue(activity.posted().wasClearCacheCalled())
        assertTrue(activity.posted().didClearCacheIncludeDiskFiles())
    }

    @Test
    fun paysWithTheOrdersKey() {
        KeyServer().use { server ->
            val activity = open()
            // Waits for the form post, then checks which order id the key server received.
            idleUntil { activity.posted().postedUrl != null }
            assertEquals("ORD-77", server.lastOrderId)
            assertEquals("https://secure.ccavenue.com/transaction/initTrans", activity.posted().postedUrl)
            val form = activity.posted().postedForm
            // For example, the extra " 250.50 " is posted as 250.50, while enc_val, decrypted
            // below with the server's private key, still reads amount= 250.50 &currency=INR.
            assertEquals("250.50", form["amount"])
            assertEquals("INR", form["currency"])
            assertEquals("ORD-77", form["order_id"])
            assertEquals("Asha Rao", form["billing_name"])
            assertEquals("12 Hill Rd", form["delivery_address"])
            // delivery_tel is expected to be empty even though mobileNo is set.
            assertEquals("", form["delivery_tel"])
            assertEquals("m5", form["merchant_param5"])
            assertEquals("C-9", form["customer_identifier"])
            assertEquals("amount= 250.50 &currency=INR", server.decrypt(form.getValue("enc_val")))

            // This screen gets only amount and orderId, so every missing extra must post as empty
            // text, never as the word null.
            val bare = open(mapOf("amount" to "100", "orderId" to "ORD-78"))
            idleUntil { bare.posted().postedUrl != null }
            assertEquals("", bare.posted().postedForm["billing_tel"])
            assertFalse(bare.posted().postedForm.containsValue("null"))
        }
    }

    @Test
    fun keyServerErrorShowsItsBodyWithoutNewlines() {
        KeyServer().use {
            // Without orderId the key server gets an empty or "null" order_id and answers
            // "!ERROR!\nInvalid order id.\nPlease try again."; the dialog shows this with the
            // newlines removed.
            val activity = open(order - "orderId")
            idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("Error!!!", shadowOf(dialog).title)
            assertEquals("!ERROR!Invalid order id.Please try again.", shadowOf(dialog).message)
            assertEquals(View.INVISIBLE, activity.progress().visibility)
            // Clicking the positive button and idling the looper must dismiss the dialog.
            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(dialog.isShowing)
        }
    }

    @Test
    fun emptyAnswerShowsNoResponse() {
        // The server answers status 200 with an empty body, which must give the same message as no
        // answer at all.
        KeyServer(emptyAnswer = true).use {
            open()
            idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
            assertEquals("No response", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        }
    }

    @Test
    fun networkFailureHidesProgressAndShowsNoResponse() {
        // No KeyServer is running, so the key request cannot connect; progress must be hidden and
        // No response must be shown.
        val activity = open()
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(View.INVISIBLE, activity.progress().visibility)
        assertEquals("No response", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun paymentPageLinks() {
        KeyServer().use {
            val activity = open()
            idleUntil { activity.posted().postedUrl != null }
            val view = activity.webView()
            // Taking the client from the shadow lets its URL hooks be called directly, without
            // loading real pages.
            val client = activity.posted().webViewClient

            // A upi: link is consumed and handed to another app as ACTION_VIEW in a new task.
            assertTrue(client.shouldOverrideUrlLoading(view, "upi://pay?pa=x@bank"))
            val upi = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, upi.action)
            assertEquals(Uri.parse("upi://pay?pa=x@bank"), upi.data)
            assertTrue(upi.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
            // From here on, Robolectric resolves only registered activities, so no app takes the
            // upi: link and a toast appears instead.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
            assertTrue(client.shouldOverrideUrlLoading(view, "upi://pay?pa=x@bank"))
            assertEquals("No UPI app found on this device", ShadowToast.getTextOfLatestToast())

            // Other https links stay inside the WebView: they are loaded there and the screen
            // stays open.
            assertTrue(client.shouldOverrideUrlLoading(view, "https://secure.example/step2"))
            assertEquals("https://secure.example/step2", activity.posted().lastLoadedUrl)
            assertFalse(activity.isFinishing)

            // When the response handler page finishes, progress must be hidden and a javascript:
            // URL calling window.HTMLOUT.processHTML must be loaded.
            client.onPageFinished(view, "https://secure.example/ccavResponseHandler.jsp")
            assertEquals(View.INVISIBLE, activity.progress().visibility)
            assertTrue(activity.posted().lastLoadedUrl.startsWith("javascript:window.HTMLOUT.processHTML("))

            // The google.com link with a status ends the screen and is still reported as handled.
            assertTrue(client.shouldOverrideUrlLoading(view, "http://google.com/?status=done"))
            assertTrue(activity.isFinishing)
        }
    }
}
