/*
 * Robolectric tests drive PointAddViaQRNewActivity against a local MockWebServer. launch queues an
 * answer, points vallevio.api at the server, stores the session user and mobile, then builds the
 * activity, which sends its limits request on start. awaitApi runs the main looper until the
 * progress overlay is gone. The tests then check the overlay, the toasts and the intent that opens
 * the payment page.
 */
package com.vallevio.transfer

import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.TextView
import com.vallevio.R
import com.vallevio.awaitApi
import com.vallevio.session.MySession
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PointAddViaQRNewActivityTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own server, shut down in
     * stop.
     */
    private val server = MockWebServer()

    /** Without an answer the server holds the request until one is enqueued. */
    private fun launch(answer: MockResponse? = limits()): PointAddViaQRNewActivity {
        answer?.let(server::enqueue)
        // This must be set before the activity is built. getService reads the property on every
        // call and keeps one service per base URL, so a server on another port gets its own
        // service.
        System.setProperty("vallevio.api", server.url("/").toString())
        // The user id comes back as unique_token in the request body, as the first test asserts.
        MySession(RuntimeEnvironment.getApplication()).session_userid = "1001"
        MySession(RuntimeEnvironment.getApplication()).session_usermobile = "9123456789"
        return Robolectric.buildActivity(PointAddViaQRNewActivity::class.java).setup().get()
    }

    /**
     * The limits answer sets a minimum of 100. user_id "A&B 1" needs URL encoding and shows up as
     * A%26B%201 in the payment URL.
     */
    private fun limits() = MockResponse().setBody(
        """{"min_amt":"100","max_amt":"50000","user_id":"A&B 1","status":"true","last_req_detail":[{"amount":"500"}]}"""
    )

    private fun overlay(activity: PointAddViaQRNewActivity) = activity.findViewById<View>(R.id.progressbarnew).visibility

    @After
    fun stop() = server.shutdown()

    @Test
    fun asksForLimitsWithOverlayUntilTheAnswer() {
        val activity = launch(null)
        // takeRequest blocks until the activity's call arrives, so the overlay is checked while
        // the answer is still held back.
        val request = server.takeRequest()
        assertEquals("/Addpoint_lastpointrequest_Api", request.path)
        // The body is compared as exact text, so its field order and the app_key value are part of
        // the contract.
        assertEquals("""{"app_key":"vallevio-android","env_type":"Prod","unique_token":"1001"}""", request.body.readUtf8())
        assertEquals(View.VISIBLE, overlay(activity))
        server.enqueue(limits())
        awaitApi(activity)
        assertEquals(View.GONE, overlay(activity))
        // After the answer the window takes touches again.
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    @Test
    fun failedCallSaysUnableToConnect() {
        // The connection drops before any answer, so the call fails instead of returning an error
        // body.
        val activity = launch(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        awaitApi(activity)
        assertEquals(View.GONE, overlay(activity))
        assertEquals("Unable to Connect to Internet", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun quickAmountsFillTheAmountField() {
        // No awaitApi here: the quick-amount buttons fill the field whether or not the limits have
        // arrived.
        val activity = launch()
        val amounts = mapOf(R.id.materialButton2 to "200", R.id.materialButton3 to "100", R.id.materialButton4 to "500",
            R.id.materialButton5 to "5000", R.id.materialButton6 to "1000", R.id.materialButton7 to "2000")
        for ((button, amount) in amounts) {
            activity.findViewById<View>(button).performClick()
            assertEquals(amount, activity.findViewById<TextView>(R.id.amount_field).text.toString())
        }
    }

    @Test
    fun payChecksTheAmountThenOpensThePaymentPage() {
        val activity = launch()
        awaitApi(activity)
        val pay = activity.findViewById<View>(R.id.pay)
        val amount = activity.findViewById<TextView>(R.id.amount_field)
        pay.performClick()
        // An empty field is rejected before the minimum is checked.
        assertEquals("Enter Deposit Amount", ShadowToast.getTextOfLatestToast())
        amount.text = "99"
        pay.performClick()
        assertEquals("Enter minimum 100 Rupees", ShadowToast.getTextOfLatestToast())
        // 99.5 is still below 100, so the amount is compared as a decimal, not cut to a whole
        // number.
        amount.text = "99.5"
        pay.performClick()
        assertEquals("Enter minimum 100 Rupees", ShadowToast.getTextOfLatestToast())
        // No rejected amount starts the payment page.
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        // 100 equals min_amt and passes, so the minimum is inclusive.
        amount.text = "100"
        pay.performClick()
        val started = shadowOf(activity).nextStartedActivity
        val url = started.getStringExtra("url")!!
        // orderId differs on every call, so the regex only checks 12 letters or digits. userID
        // comes from the answer's user_id, and mobile comes from the session.
        assertTrue(url, Regex("""https://payments\.example/pay\?userID=A%26B%201&mobile=9123456789&amount=100""" +
            """&orderId=[A-Za-z0-9]{12}&redirect_app=true""").matches(url))
        // The started intent is handed to WebPayactivity to check that the "url" extra arrives
        // unchanged.
        val page = Robolectric.buildActivity(WebPayactivity::class.java, started).setup().get()
        // WebPayactivity sets the WebView itself as its content, so it is the first child of the
        // content frame.
        val webView = page.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun answerWithoutMinimumOrLastRequestStillLetsPay() {
        // This answer has no min_amt, max_amt or earlier request.
        val activity = launch(MockResponse().setBody("""{"user_id":"VW1","status":"true","last_req_detail":[]}"""))
        awaitApi(activity)
        assertEquals(View.GONE, overlay(activity))
        activity.findViewById<TextView>(R.id.amount_field).text = "150.5"
        activity.findViewById<View>(R.id.pay).performClick()
        // The trailing & shows that 150.5 is passed through whole, not rounded or cut.
        assertTrue(shadowOf(activity).nextStartedActivity.getStringExtra("url")!!.contains("amount=150.5&"))
    }

    @Test
    fun backArrowLeavesTheScreen() {
        val activity = launch()
        activity.findViewById<View>(R.id.userbackbut).performClick()
        assertTrue(activity.isFinishing)
    }
}
