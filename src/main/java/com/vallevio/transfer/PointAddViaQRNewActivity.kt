/*
 * Shows a deposit screen where the user types an amount or picks a preset, then sends them to a
 * web payment page. On every resume it posts the app key, environment and user id to the server
 * and reads `min_amt`, `max_amt` and `user_id` from the reply. Only after a successful reply does
 * the pay button get its click handler. That handler checks the amount against the fetched
 * minimum, builds a payment URL with a fresh random order id, and opens it in `WebPayactivity`. A
 * progress overlay blocks touches for the length of the request.
 */
package com.vallevio.transfer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonObject
import com.vallevio.AppDelegate
import com.vallevio.R
import com.vallevio.retrofit.AppKeyHolderClass
import com.vallevio.retrofit.RetrofitClient
import com.vallevio.session.MySession

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PointAddViaQRNewActivity : AppCompatActivity() {


    /**
     * Created in `initvalues`, which `onCreate` runs before the first `onResume`, so it is set by
     * the time `fetchDepositLimits` reads the user id.
     */
    lateinit var session: MySession

    override fun onCreate(savedInstanceState: Bundle?) {
        // The no-title feature has to be requested before content is added, which is why it comes
        // ahead of `super.onCreate` and `setContentView`.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        supportActionBar?.hide()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_addpayment_via_qr_new)
        window.statusBarColor = resources.getColor(R.color.back,theme)
        initvalues()
        findViewById<ImageView>(R.id.userbackbut).setOnClickListener{
            onBackPressed()
        }
    }

    private fun initvalues() {
        session= MySession(applicationContext)

        // Each preset replaces whatever is in the amount field instead of adding to it.
        findViewById<MaterialButton>(R.id.materialButton2).setOnClickListener {
            findViewById<TextInputEditText>(R.id.amount_field).setText("200")

        }

        findViewById<MaterialButton>(R.id.materialButton3).setOnClickListener {
            findViewById<TextInputEditText>(R.id.amount_field).setText("100")

        }

        findViewById<MaterialButton>(R.id.materialButton4).setOnClickListener {
            findViewById<TextInputEditText>(R.id.amount_field).setText("500")

        }

        findViewById<MaterialButton>(R.id.materialButton5).setOnClickListener {
            findViewById<TextInputEditText>(R.id.amount_field).setText("5000")

        }

        findViewById<MaterialButton>(R.id.materialButton6).setOnClickListener {
            findViewById<TextInputEditText>(R.id.amount_field).setText("1000")

        }

        findViewById<MaterialButton>(R.id.materialButton7).setOnClickListener {
            findViewById<TextInputEditText>(R.id.amount_field).setText("2000")

        }



    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, so the limits are fetched again and the pay button's
        // click handler is replaced with one holding the newest values.
        fetchDepositLimits()
    }

    private fun fetchDepositLimits() {
        // The overlay is shown before `enqueue`, and every callback branch hides it again; a
        // branch that skipped this would leave the screen unable to take touches.
        myHideShowProgress(true)
        val jsonvalues = JsonObject()
        jsonvalues.addProperty("app_key", AppKeyHolderClass().getAppKey())
        jsonvalues.addProperty("env_type", "Prod")
        jsonvalues.addProperty("unique_token", session.session_userid)
        val limitsCall: Call<JsonObject> = RetrofitClient.getService().Addpoint_lastpointrequest_Api(jsonvalues)
        limitsCall.enqueue(object : Callback<JsonObject?> {
            override
            fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                if (response.isSuccessful) {
                    // toString on a missing key gives "null", so min_amt then holds "null" and
                    // no minimum is checked at click time.
                    val min_amt= response.body()?.get("min_amt").toString().replace("\"", "")
                    val max_amt= response.body()?.get("max_amt").toString().replace("\"", "")
                    // A present `user_id` is read as a plain string without quotes and goes into
                    // the payment URL as the user id.
                    val userid= response.body()?.get("user_id")?.asString.toString()



                    // Until the first successful reply the pay button has no handler from this
                    // code. A failed request leaves any handler from an earlier resume in place.
                    val paynow:AppCompatButton=findViewById(R.id.pay)
                    paynow.setOnClickListener {

                        // Trimming lets a value such as " 150 " pass the number checks below.
                        val Transaction_Amount: String = findViewById<TextInputEditText>(R.id.amount_field).text.toString().trim()

                        // An empty field or non-numeric text is rejected here.
                        if (Transaction_Amount.toDoubleOrNull() == null) {
                            AppDelegate.showToast(this@PointAddViaQRNewActivity,"Enter Deposit Amount")
                            return@setOnClickListener
                        }
                        // Compared as decimal numbers, so with min_amt 100 an entry of 99.5 is
                        // rejected and 100 passes; max_amt is fetched but never checked.
                        if (Transaction_Amount.toDouble() < (min_amt.toDoubleOrNull() ?: 0.0)) {
                            AppDelegate.showToast(this@PointAddViaQRNewActivity,"Enter minimum "+ min_amt +" Rupees")
                            return@setOnClickListener
                        }
                        val mobile = session.session_usermobile
                        payByTrustope(userid, mobile, Transaction_Amount)



                    }
                    // A JSON `true` and a JSON string "true" both come out as `true` once quotes
                    // are stripped, so either form passes the comparison.
                    val getstatus= response.body()?.get("status").toString().replace("\"", "")
                    if(getstatus.equals("true")) {
                        val paymentdetailarray = response.body()?.getAsJsonArray("last_req_detail")

                        val jsonobject_detail = paymentdetailarray?.firstOrNull() as JsonObject?
                    }

                    myHideShowProgress(false)
                } else {
                    myHideShowProgress(false)
                }
            }

            // Network or conversion errors end up here, and hiding the overlay keeps the screen
            // usable after the toast.
            override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                Toast.makeText(applicationContext, "Unable to Connect to Internet", Toast.LENGTH_LONG).show()
                myHideShowProgress(false)
            }
        })
    }

    /**
     * Each query value is passed through `Uri.encode`, so a mobile such as "+91 98" is sent as
     * "%2B91%2098" instead of breaking the query string.
     */
    fun payByTrustope(userid: String, mobile: String, amount: String) {
        val baseUrl = "https://payments.example/pay"
        // A new 12-character order id is made on every tap, so two payments of the same amount
        // still carry different ids.
        val randomString = getRandomString(12)
        val encodedUserID = Uri.encode(userid)
        val encodedMobile = Uri.encode(mobile)
        val encodedAmount = Uri.encode(amount)
        val encodedOrderID = Uri.encode(randomString)

        val url = "$baseUrl?userID=$encodedUserID&mobile=$encodedMobile&amount=$encodedAmount&orderId=$encodedOrderID&redirect_app=true"

        // `WebPayactivity` receives the full payment address in the "url" extra.
        startActivity(Intent(this,WebPayactivity::class.java).putExtra("url",url))
        
    }

    private fun getRandomString(length: Int): String {
        // The pool holds 26 + 26 + 10 = 62 characters, and each position is drawn on its own, so
        // repeats within one id are possible.
        val allowedChars = ('A'..'Z') + ('a'..'z') + ('0'..'9')
        return (1..length).map { allowedChars.random() }.joinToString("")
    }

    // Shows the progress overlay and blocks touches while a request is running
    private fun myHideShowProgress(check: Boolean) {
        if (check) {
            findViewById<RelativeLayout>(R.id.progressbarnew).visibility = View.VISIBLE
            // Passing the flag as both value and mask sets only that bit and leaves the window's
            // other flags unchanged.
            window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
        } else {
            findViewById<RelativeLayout>(R.id.progressbarnew).visibility = View.GONE
         window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }

}
