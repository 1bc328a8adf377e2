/*
 * Runs a payment inside a WebView. onCreate reads the order and billing details from the launching
 * Intent and calls fetchRsaKey, which posts the order id to a server and waits for an RSA public
 * key. handleRsaResponse sends a usable key to renderView. renderView encrypts the amount and
 * currency off the main thread, then on the main thread installs a WebViewClient and POSTs a
 * form-encoded order to the gateway's transaction page. The billing fields are written once in
 * onCreate and read later by renderView, so they must be filled before the key request completes.
 */
package com.garbevel.xenius

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError

import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import kotlinx.coroutines.Dispatchers

import util.ParamUtils
import util.RsaUtils

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import io.flutter.embedding.android.FlutterActivity

import java.io.UnsupportedEncodingException

import kotlinx.coroutines.launch

class RechargeActivity : FlutterActivity() {
    /**
     * Set only in handleRsaResponse, and only when the reply is non-null and non-empty.
     */
    private lateinit var mResponse: String
    private lateinit var rechargeWebView: WebView
    private lateinit var progress_circular: ProgressBar
    /**
     * amount and orderId keep the Intent values as given and may be null, while the other billing
     * extras below pass through ParamUtils.valueOrEmpty in onCreate.
     */
    private var amount: String? = ""
    private var orderId: String? = ""
    private var customerIdentifier: String? = ""
    private var name: String? = ""
    private var email: String? = ""
    private var pinCode: String? = ""
    private var address: String? = ""
    private var mobileNo: String? = ""
    private var city: String? = ""
    private var state: String? = ""
    private var country: String? = ""
    private var mp1: String? = ""
    private var mp2: String? = ""
    private var mp3: String? = ""
    private var mp4: String? = ""
    private var mp5: String? = ""
    /**
     * Written by renderView on the IO dispatcher and read by its nested Main block.
     */
    private var encValue: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recharge)

        // Initialize toolbar components
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_back)
        toolbar.setNavigationOnClickListener { onBackClicked(it) }
        // Styles the status bar with the status_bar colour and hides the action bar title if an
        // action bar exists.
        val window = activity.window
        val actionBar = activity.actionBar
        actionBar?.setDisplayShowTitleEnabled(false)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(activity, R.color.status_bar)

        // Initialize intent extras
        amount = intent.getStringExtra("amount")
        orderId = intent.getStringExtra("orderId")
        customerIdentifier = ParamUtils.valueOrEmpty(intent.getStringExtra("customerIdentifier"))
        name = ParamUtils.valueOrEmpty(intent.getStringExtra("name"))
        email = ParamUtils.valueOrEmpty(intent.getStringExtra("email"))
        pinCode = ParamUtils.valueOrEmpty(intent.getStringExtra("pinCode"))
        address = ParamUtils.valueOrEmpty(intent.getStringExtra("address"))
        mobileNo = ParamUtils.valueOrEmpty(intent.getStringExtra("mobileNo"))
        city = ParamUtils.valueOrEmpty(intent.getStringExtra("city"))
        state = ParamUtils.valueOrEmpty(intent.getStringExtra("state"))
        country = ParamUtils.valueOrEmpty(intent.getStringExtra("country"))
        mp1 = intent.getStringExtra("mp1")
        mp2 = ParamUtils.valueOrEmpty(intent.getStringExtra("mp2"))
        mp3 = ParamUtils.valueOrEmpty(intent.getStringExtra("mp3"))
        mp4 = ParamUtils.valueOrEmpty(intent.getStringExtra("mp4"))
        mp5 = ParamUtils.valueOrEmpty(intent.getStringExtra("mp5"))

        // Views are bound before the key request starts because the Volley callbacks and
        // renderView touch them. Reading these lateinit fields earlier throws
        // UninitializedPropertyAccessException.
        rechargeWebView = findViewById(R.id.recharge_web_view)
        progress_circular = findViewById(R.id.progress_circular)

        val webSettings: WebSettings = rechargeWebView.settings
        // JavaScript has to be enabled, or the javascript: URL injected in onPageFinished will not
        // run.
        webSettings.javaScriptEnabled = true
        webSettings.loadsImagesAutomatically = true
        rechargeWebView.scrollBarStyle = WebView.SCROLLBARS_INSIDE_OVERLAY
        webSettings.domStorageEnabled = true

       // Starts the chain fetchRsaKey → handleRsaResponse → renderView. Nothing is shown in the
       // WebView until the key reply arrives.
       fetchRsaKey(orderId)
    }

    override fun onResume() {
        super.onResume()
        // clearCache(true) also deletes the WebView's disk cache files. It runs on every resume,
        // including the first one after onCreate.
        rechargeWebView.clearCache(true)
    }

    /*
    * Toolbar
    */
    private fun onBackClicked(view: View) {
        // Closes the activity, the same way the home item does in onContextItemSelected.
        finish()
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // android.R.id.home is the platform id for the up/home item.
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onContextItemSelected(item)
        }
    }

    private fun fetchRsaKey(orderId: String?) {
        // A successful response goes to handleRsaResponse, and any network error only hides the
        // progress indicator and shows "No response"; no payment page is loaded.
        val respListener: Response.Listener<String> = Response.Listener { response: String -> handleRsaResponse(response) }
        val errListener: Response.ErrorListener = Response.ErrorListener { error: VolleyError -> handleRsaError(error) }
        val request: StringRequest =
            object :
                StringRequest(
                    Request.Method.POST,
                    "https://payments.example/pg/android_response_handler/GetRSA.php",
                    respListener, errListener
                ) {
                // The map returned by getParams() carries order_id along with a fixed access-code entry
                // and a Set-Cookie entry; a null orderId is sent as the text "null".
                override fun getParams(): MutableMap<String, String> {
                    val map: MutableMap<String, String> = HashMap()
                    map["YOUR_ACCESS_CODE"] = "YOUR_ACCESS_CODE"
                    map["order_id"] = "$orderId"
                    map["Set-Cookie"] = "HttpOnly;Secure;SameSite=Strict"
                    return map
                }
            }
        // DefaultRetryPolicy sets a 30000 ms timeout with one retry and a backoff multiplier of 1.0.
        request.setRetryPolicy(
            DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        // A new queue is created on each call. Volley delivers the listeners on the main thread,
        // so the handlers can touch views directly.
        val requestQueue: RequestQueue = Volley.newRequestQueue(this)
        requestQueue.add(request)
    }

    private fun handleRsaResponse(response: String?) {
        Log.d("RechargeActivity", "getRSAKey: $response")
        // A null or empty reply shows the "No response" dialog and leaves the progress indicator
        // as it is.
        if (response === null || response == "") {
            showError("No response")
        } else {
            mResponse = response
            // The "!ERROR!" marker can appear anywhere in the body. In that case the whole body
            // becomes the dialog text, with its newlines stripped by showError.
            if (mResponse.contains("!ERROR!")) {
                progress_circular.visibility = View.INVISIBLE

                //Show Error in Dialog Box
                showError(mResponse)
            } else {
                renderView(mResponse)
            }
        }
    }

    private fun handleRsaError(error: VolleyError?) {
        progress_circular.visibility = View.INVISIBLE
        showError("No response")
    }

    private fun renderView(rsaKey: String) {
        Log.d("RechargeActivity", "renderView: $rsaKey")
        // RSA encryption runs on the Dispatchers.IO dispatcher, and the WebView work below is moved to
        // Dispatchers.Main because WebView calls have to happen on the thread it was created on.
        lifecycleScope.launch(Dispatchers.IO) {
            // These early returns stop silently, with no dialog and the progress indicator still
            // visible. For example, a reply containing "ERROR" but not "!ERROR!" passes
            // handleRsaResponse and then stops here.
            if (ParamUtils.valueOrEmpty(rsaKey).equals("")) {
                return@launch
            }
            if (ParamUtils.valueOrEmpty(rsaKey).contains("ERROR")) {
                return@launch
            }
            // The two ParamUtils.toParam results are joined and the last character is cut off. For
            // a joined string of 24 characters, only the first 23 are encrypted with rsaKey.
            val vEncVal = ParamUtils.toParam(AMOUNT, amount) + ParamUtils.toParam(CURRENCY, "INR")
            // Drop the trailing separator before encrypting
            encValue = RsaUtils.encrypt(vEncVal.substring(0, vEncVal.length - 1), rsaKey)
            // This block starts only after encrypt returns, so encValue holds this run's result.
            // lifecycleScope cancels both coroutines if the activity is destroyed first.
            launch(Dispatchers.Main) {
                // CCAvenue Web View
                rechargeWebView.webViewClient =
                    object : WebViewClient() {
                        override fun onPageFinished(view: WebView?, url: String?) {
                            super.onPageFinished(view, url)
                            // The progress indicator is hidden when any page finishes loading, not
                            // just the first one.
                            progress_circular.visibility = View.INVISIBLE
                            // When the response-handler page finishes, the injected script passes
                            // that page's html innerHTML, wrapped in head tags, to
                            // window.HTMLOUT.processHTML.
                            if (url != null && url.contains("/ccavResponseHandler.jsp")) {
                                rechargeWebView.loadUrl(
                                    "javascript:window.HTMLOUT.processHTML('<head>'" +
                                            "+document.getElementsByTagName('html')[0].innerHTML+'</head>');"
                                )
                            }
                        }

                        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                            url?.let {
                                // A upi: link is handed to whichever installed app handles
                                // ACTION_VIEW for it. NEW_TASK lets that app start in its own
                                // task.
                                if (url.startsWith("upi://")) {
                                    try {
                                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        context.startActivity(intent)
                                        return true // We handled the URL
                                    } catch (e: android.content.ActivityNotFoundException) {
                                        Log.e("RechargeActivity", "UPI app not found: ${e.message}")
                                        Toast.makeText(context, "No UPI app found on this device", Toast.LENGTH_LONG).show()
                                        // Returns true even when no app is found, so the WebView
                                        // never tries to load the upi: scheme itself; the user
                                        // sees the toast instead.
                                        return true
                                    }
                                } else if (url.contains("http://google.com")) {
                                    finish()
                                    return true
                                } else {
                                    // Every other URL is loaded into the same WebView, so gateway
                                    // navigation stays inside this activity.
                                    view?.loadUrl(url)
                                    return true
                                }
                            } ?: run {
                                // With a null url, returning false lets the WebView handle the
                                // load itself.
                                return false
                            }
                        }
                    }
                val accessCode = "YOUR_ACCESS_CODE"
                val merchantId = "YOUR_MERCHANT_ID"
                // This local shadows the field and is trimmed, so " 100 " is posted as "100".
                val amount = ParamUtils.valueOrEmpty(amount).trim()
                val currency = "INR"
                val redirectUrl = "https://payments.example/Pg_responseController/responseMobileAPP/success"
                // Billing and delivery share the name, address, city, state, country and zip.
                // Delivery phone and email are posted empty.
                val billingName = name
                val billingAddress = address
                val billingCity = city
                val billingState = state
                val billingCountry = country
                val billingZip = pinCode
                val billingTel = mobileNo
                val billingEmail = email
                val deliveryName = name
                val deliveryAddress = address
                val deliveryCity = city
                val deliveryState = state
                val deliveryCountry = country
                val deliveryZip = pinCode
                val deliveryTel = ""
                val deliveryEmail = ""
                val merchantParam1 = "Sample Energy Corp"
                val merchantParam2 = mp2
                val merchantParam3 = mp3
                val merchantParam4 = mp4
                val merchantParam5 = mp5
                // This local shadows the field of the same name. The value is the one valueOrEmpty
                // produced in onCreate.
                val customerIdentifier = customerIdentifier
                val cancelUrl = "https://payments.example/Pg_responseController/responseMobileAPP/cancel"
                val encVal = encValue

                try {
                    // Builds a key=value body joined by &. Uri.encode percent-escapes every
                    // character except letters, digits, -_.!~*' and the characters in its second
                    // argument, so a billing name of "A B" is sent as "A%20B". A null value such
                    // as a missing orderId makes Uri.encode return null, and StringBuilder appends
                    // it as "null".
                    val postData = StringBuilder()
                    postData.append("access_code=").append(Uri.encode(accessCode, "UTF-8"))
                    postData.append("&merchant_id=").append(Uri.encode(merchantId, "UTF-8"))
                    postData.append("&order_id=").append(Uri.encode(orderId, "UTF-8"))
                    postData.append("&redirect_url=").append(Uri.encode(redirectUrl, "UTF-8"))
                    postData.append("&billing_name=").append(Uri.encode(billingName, "UTF-8"))
                    postData.append("&billing_address=").append(Uri.encode(billingAddress, "UTF-8"))
                    postData.append("&billing_city=").append(Uri.encode(billingCity, "UTF-8"))
                    postData.append("&billing_state=").append(Uri.encode(billingState, "UTF-8"))
                    postData.append("&billing_country=").append(Uri.encode(billingCountry, "UTF-8"))
                    postData.append("&billing_zip=").append(Uri.encode(billingZip, "UTF-8"))
                    postData.append("&billing_tel=").append(Uri.encode(billingTel, "UTF-8"))
                    postData.append("&billing_email=").append(Uri.encode(billingEmail, "UTF-8"))
                    postData.append("&delivery_name=").append(Uri.encode(deliveryName, "UTF-8"))
                    postData.append("&delivery_address=").append(Uri.encode(deliveryAddress, "UTF-8"))
                    postData.append("&delivery_city=").append(Uri.encode(deliveryCity, "UTF-8"))
                    postData.append("&delivery_state=").append(Uri.encode(deliveryState, "UTF-8"))
                    postData.append("&delivery_country=").append(Uri.encode(deliveryCountry, "UTF-8"))
                    postData.append("&delivery_zip=").append(Uri.encode(deliveryZip, "UTF-8"))
                    postData.append("&delivery_tel=").append(Uri.encode(deliveryTel, "UTF-8"))
                    postData.append("&delivery_email=").append(Uri.encode(deliveryEmail, "UTF-8"))
                    postData.append("&merchant_param1=").append(Uri.encode(merchantParam1, "UTF-8"))
                    postData.append("&merchant_param2=").append(Uri.encode(merchantParam2, "UTF-8"))
                    postData.append("&merchant_param3=").append(Uri.encode(merchantParam3, "UTF-8"))
                    postData.append("&merchant_param4=").append(Uri.encode(merchantParam4, "UTF-8"))
                    postData.append("&merchant_param5=").append(Uri.encode(merchantParam5, "UTF-8"))
                    postData.append("&customer_identifier=").append(Uri.encode(customerIdentifier, "UTF-8"))
                    postData.append("&cancel_url=").append(Uri.encode(cancelUrl, "UTF-8"))
                    postData.append("&enc_val=").append(Uri.encode(encVal, "UTF-8"))
                    postData.append("&currency=").append(Uri.encode(currency, "UTF-8"))
                    postData.append("&amount=").append(Uri.encode(amount, "UTF-8"))

                    // The body is converted to UTF-8 bytes, and postUrl sends them as a POST body
                    // to the https transaction URL, loading the result into the WebView.
                    val postDataBytes = postData.toString().toByteArray(Charsets.UTF_8)
                    rechargeWebView.postUrl(
                        "https://secure.ccavenue.com/transaction/initTrans",
                        postDataBytes
                    )
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun showError(message: String) {
        // The dialog is built on the activity's context, so it must run on the main thread; all
        // callers reach it from Volley's main-thread callbacks.
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        val alertDialog: AlertDialog = builder.create()
        alertDialog.setTitle("Error!!!")
        // Newlines are removed rather than replaced, so "line1\nline2" is shown as "line1line2".
        alertDialog.setMessage(if (message.contains("\n")) message.replace("\n", "") else message)
        // OK only dismisses the dialog; the activity stays open on its current page.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK") { dialog, which -> dismissDialog(dialog, which) }
        alertDialog.show()
    }

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * These are the parameter names written into the string that renderView encrypts.
     */
    companion object {
        private const val AMOUNT = "amount"
        private const val CURRENCY = "currency"
    }

}
