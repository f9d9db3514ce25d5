/*
 * Robolectric tests, with native graphics, run PointAddViaQROneActivity with upiid, amount and
 * accountname extras. One test decodes the rendered QR image with ZXing to read the UPI link.
 * Another checks that the download button writes a JPEG to Downloads and posts a notification that
 * opens it through a FileProvider URI. The rest register fake packages in the shadow package
 * manager to check which app, store page or web link each button opens.
 */
package com.vallevio.transfer

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.vallevio.R
import com.vallevio.session.MySession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PointAddViaQROneActivityTest {

    /**
     * The same application context is used for MySession, so values written here are the ones the
     * activity reads.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun launch(): PointAddViaQROneActivity {
        val intent = Intent(context, PointAddViaQROneActivity::class.java)
            .putExtra("upiid", "shop@upi").putExtra("amount", "500").putExtra("accountname", "A & B Traders")
        return Robolectric.buildActivity(PointAddViaQROneActivity::class.java, intent).setup().get()
    }

    private fun install(pkg: String, filter: IntentFilter) {
        // The activity class name is made up from the package; the assertions only look at package
        // names.
        val component = ComponentName(pkg, "$pkg.Main")
        shadowOf(context.packageManager).addActivityIfNotPresent(component)
        // The filter decides which intents the fake app answers: a launcher filter for the UPI
        // test, an https view filter for the WhatsApp test.
        shadowOf(context.packageManager).addIntentFilterForActivity(component, filter)
    }

    private fun click(activity: PointAddViaQROneActivity, id: Int): Intent? {
        activity.findViewById<TextView>(id).performClick()
        // nextStartedActivity takes the oldest intent not yet read, so each click's intent is read
        // once, or null if the click started nothing.
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun showsAmountAndQrOfEncodedUpiLink() {
        val activity = launch()
        assertEquals("₹ 500", activity.findViewById<TextView>(R.id.amounttxrt).text.toString())
        // The drawable's pixels are fed to ZXing. This only works because native graphics mode
        // draws real pixels.
        val bitmap = (activity.findViewById<ImageView>(R.id.qrimage).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        // The payee address and name are percent-encoded: @ as %40, space as %20 and & as %26. The
        // other parameters are fixed in the expected string.
        assertEquals(
            "upi://pay?pa=shop%40upi&pn=A%20%26%20B%20Traders&mc=5413&am=500&mode=02&purpose=00",
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        )
    }

    @Test
    fun downloadSavesJpegAndNotifiesWithFileProviderUri() {
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // The folder must exist so that listFiles returns an array after the click.
        downloads.mkdirs()
        // On a device the public folders lie in external storage; Robolectric keeps them apart
        ShadowEnvironment.setExternalStorageDirectory(downloads.parentFile!!.toPath())
        launch().findViewById<TextView>(R.id.downloadqrcode).performClick()

        // single fails unless exactly one file was written.
        val file = downloads.listFiles()!!.single()
        assertEquals("Image saved as ${file.name} in download folder", ShadowToast.getTextOfLatestToast())
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val open = shadowOf(notification.contentIntent).savedIntent
        // The notification's intent points at the saved file through the app's FileProvider, under
        // the download path.
        assertEquals(Uri.parse("content://com.vallevio.fileprovider/download/${file.name}"), open.data)
        assertEquals("image/jpeg", open.type)
        // The bytes are read back through the content resolver, so the provider must serve the
        // file. FF D8 is the JPEG start marker.
        val bytes = context.contentResolver.openInputStream(open.data!!)!!.use { it.readBytes() }
        assertTrue(bytes.size > 1000 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte())
    }

    @Test
    fun upiButtonsOpenInstalledAppElseStorePage() {
        install("net.one97.paytm", IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val activity = launch()

        assertEquals("market://details?id=com.google.android.apps.nbu.paisa.user", click(activity, R.id.gapayapp)!!.dataString)
        assertEquals("net.one97.paytm", click(activity, R.id.paytmapp)!!.component!!.packageName)
        assertEquals("market://details?id=com.phonepe.app", click(activity, R.id.phonepeapp)!!.dataString)
    }

    @Test
    fun whatsappOpensChatInWhatsappElseBusinessElseWebLink() {
        MySession(context).session_usermobile = "9123456789"
        // A number without a country code gets +91 in the link. Below, the number stored with +91
        // gives the same link, so the prefix is not added twice.
        MySession(context).session_Whatappnumber = "9876543210"
        val activity = launch()
        // The message holds the amount extra and the session mobile, encoded with Uri.encode.
        val link = "https://api.whatsapp.com/send?phone=+919876543210&text=" +
            Uri.encode("Hello, I deposited ₹ 500 in my wallet. My wallet number is 9123456789.")
        val view = IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") }

        // With no WhatsApp app installed, the intent names no package and goes to any https
        // handler.
        var started = click(activity, R.id.addpoint_whatappbut)!!
        assertEquals(link to null, started.dataString to started.`package`)
        install("com.whatsapp.w4b", view)
        MySession(context).session_Whatappnumber = "+919876543210"
        started = click(activity, R.id.addpoint_whatappbut)!!
        // With only the business app installed, the intent targets com.whatsapp.w4b.
        assertEquals(link to "com.whatsapp.w4b", started.dataString to started.`package`)
        install("com.whatsapp", view)
        // Once both are installed, plain WhatsApp is chosen over the business app.
        assertEquals("com.whatsapp", click(activity, R.id.addpoint_whatappbut)!!.`package`)
    }
}
