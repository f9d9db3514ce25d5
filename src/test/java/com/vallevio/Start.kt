package com.vallevio

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import com.vallevio.session.MySession
import com.vallevio.transfer.PointAddViaQROneActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Lets the main looper run until the API has answered, that is until the progress overlay is gone. */
fun awaitApi(activity: Activity) {
    // Gives up after ten seconds, so a server that never answers makes this return with the
    // overlay still up rather than hang.
    val end = System.currentTimeMillis() + 10_000
    // A screen without the overlay view counts as done, since a null visibility never equals
    // VISIBLE.
    while (activity.findViewById<View>(R.id.progressbarnew)?.visibility == View.VISIBLE && System.currentTimeMillis() < end) {
        // Runs queued main-thread work, which is where Retrofit delivers the answer.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/**
 * The README's start: the app under Robolectric, against the API server that vallevio.api names (the
 * stand-in on this machine by default). Saves a PNG of the screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // In place of the sign-in screen
        MySession(context).apply {
            // Unset properties are stored as empty strings.
            session_userid = System.getProperty("userid", "")
            session_usermobile = System.getProperty("mobile", "")
            session_Whatappnumber = System.getProperty("whatsapp", "")
        }
        // With upiid set, the QR screen opens directly with its three extras; otherwise the app's
        // launcher activity starts.
        val intent = if (System.getProperty("upiid") == null) {
            context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        } else {
            Intent(context, PointAddViaQROneActivity::class.java).putExtra("upiid", System.getProperty("upiid"))
                .putExtra("amount", System.getProperty("amount")).putExtra("accountname", System.getProperty("accountname"))
        }
        // Robolectric needs the concrete activity class, taken from the intent's component.
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        awaitApi(activity)
        val screen = activity.window.decorView
        // Sized from the laid-out window; NATIVE graphics mode is what makes the drawing produce
        // real pixels.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory, and target must already exist.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
