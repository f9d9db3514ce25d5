/*
 * Shows a UPI payment QR code built from the payee id, payee name and amount passed in the
 * launching intent. The same bitmap fills the image view and is what the download link writes as a
 * JPEG into the public Downloads folder. Saving the file also triggers a media scan and posts a
 * notification that opens the saved file. Other buttons launch a chosen UPI app, falling back to
 * its store page, or open a WhatsApp chat with a prefilled deposit message. The message goes to a
 * support number and includes the user's mobile number, both read from the session.
 */
package com.vallevio.transfer

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.icu.text.SimpleDateFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider

import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.vallevio.R
import com.vallevio.session.MySession

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date
import java.util.Locale

class PointAddViaQROneActivity : AppCompatActivity() {


    lateinit var session: MySession

    /**
     * These package names are looked up with `getLaunchIntentForPackage` in `openupiapp`.
     */
    val GOOGLE_PAY_PACKAGE_NAME = "com.google.android.apps.nbu.paisa.user"
    val PHONEPE_PACKAGE_NAME = "com.phonepe.app"
    val PAYTM_PACKAGE_NAME = "net.one97.paytm"

    val GOOGLE_PAY_REQUEST_CODE = 14574

    /**
     * Filled from the intent extras in `onCreate` and then used for the label, the QR text and the
     * WhatsApp message.
     */
    var amount:String=""
    var accountname:String=""
    var upiid:String=""


    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        supportActionBar?.hide()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_addpayment_via_qr_one)
        window.statusBarColor = resources.getColor(R.color.blue,theme)

        session=MySession(applicationContext)

        if(intent!=null){
            // `getStringExtra` gives null for a missing extra, and `toString` turns that into the
            // text "null", which would then appear in the label and the QR link.
            upiid= intent.getStringExtra("upiid").toString()
            amount= intent.getStringExtra("amount").toString()
            accountname= intent.getStringExtra("accountname").toString()
            findViewById<TextView>(R.id.amounttxrt).text= "₹ "+amount

            // Every value is URI-encoded so a payee name with spaces or & cannot change the link
            // the scanner reads.
            val qrCodeBitmap = generateQRCode("upi://pay?pa=${Uri.encode(upiid)}&pn=${Uri.encode(accountname)}&mc=5413&am=${Uri.encode(amount)}&mode=02&purpose=00")

            findViewById<ImageView>(R.id.qrimage).setImageBitmap(qrCodeBitmap)

            findViewById<TextView>(R.id.downloadqrcode).setOnClickListener {

               // If QR encoding failed, the bitmap is null and tapping download does nothing.
               if (qrCodeBitmap != null) {
                   saveImageToDownload(this,qrCodeBitmap)

                }

            }


            findViewById<Button>(R.id.addpoint_whatappbut).setOnClickListener {
                // The support number and the user's mobile both come from the session, and the
                // amount from the intent extra.
                openWhatsapp(session.session_Whatappnumber,amount,session.session_usermobile)
            }



        }

        findViewById<TextView>(R.id.gapayapp).setOnClickListener{
            openupiapp(GOOGLE_PAY_PACKAGE_NAME)
        }

        findViewById<TextView>(R.id.paytmapp).setOnClickListener{
            openupiapp(PAYTM_PACKAGE_NAME)
        }
        findViewById<TextView>(R.id.phonepeapp).setOnClickListener{
            openupiapp(PHONEPE_PACKAGE_NAME)
        }


    }




    /**
     * A null launch intent means the package is not installed or has no launchable screen. In that
     * case the store page for that package is opened instead.
     */
    fun openupiapp(packageName:String){
        val intent: Intent? = packageManager.getLaunchIntentForPackage(packageName)

        if (intent != null) {
            startActivity(intent)
        } else {
            val playStoreIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${packageName}"))
            startActivity(playStoreIntent)
        }
    }


    private fun saveImageToDownload(context: Context, bitmap: Bitmap) : Uri? {

        // The name has second precision, so two saves within the same second write to the same
        // file and the later one overwrites the earlier.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "JPEG_$timeStamp.jpg"
        val authority = "com.vallevio.fileprovider"
        val storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val imageFile = File(storageDir, imageFileName)

        try {
            val outputStream = FileOutputStream(imageFile)
            // JPEG at quality 100 keeps the QR modules sharp enough to scan from the saved copy.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            outputStream.flush()
            outputStream.close()

            // Notify the media scanner to make the saved image visible in the Downloads folder
            val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            val contentUri = Uri.fromFile(imageFile)
            mediaScanIntent.data = contentUri
            context.sendBroadcast(mediaScanIntent)




            Toast.makeText(context, "Image saved as $imageFileName in download folder", Toast.LENGTH_SHORT).show()
            // `FileProvider.getUriForFile` needs a provider declared with this authority whose
            // paths cover the Downloads file. The content URI lets another app open the image
            // without direct file access.
            val providerUri: Uri= FileProvider.getUriForFile(context, authority, imageFile)

            // Open the saved image using an intent
            val openFileIntent = Intent(Intent.ACTION_VIEW).apply {
                // Without the read grant, the viewer app could not open the content URI.
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                setDataAndType(providerUri, "image/jpeg")
            }
            // With request code 0 and `FLAG_CANCEL_CURRENT`, each save cancels the previous
            // pending intent, so only the newest notification can open a file. `FLAG_IMMUTABLE`
            // satisfies the mutability flag newer Android versions require.
            val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                openFileIntent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Create a notification
            val channelId = "channelId"
            // Notification channels exist only from API 26, and creating a channel whose id
            // already exists again has no effect. On older versions the builder ignores the
            // channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelName = "Image Download Notification Channel"
                val importance = NotificationManager.IMPORTANCE_HIGH
                val channel = NotificationChannel(channelId, channelName, importance)
                val notificationManager = context.getSystemService(NotificationManager::class.java)
                notificationManager.createNotificationChannel(channel)
            }

            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notificationBuilder = NotificationCompat.Builder(context, channelId)
                .setContentTitle("Image Saved")
                .setContentText("Click to open the image file")
                .setSmallIcon(R.drawable.logo)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)

            // The fixed id 0 means each new save notification replaces the previous one.
            notificationManager.notify(0, notificationBuilder.build())


            return  providerUri


        } catch (e: IOException) {
            e.printStackTrace()
            Toast.makeText(context, "Unable to save the image", Toast.LENGTH_SHORT).show()


        }
        // Reached only after an `IOException` while writing, so the caller gets null and no
        // notification is posted.
        return  null
    }


    fun openWhatsapp(whatappno: String,amount:String,userno:String) {
        // A number without the country prefix gets it added, so "12345" becomes "+9112345", while
        // "+9112345" is kept as it is.
        val fullWhatAppNo = if (whatappno.startsWith("+91")) whatappno else "+91$whatappno"
        val message = "Hello, I deposited ₹ $amount in my wallet. My wallet number is $userno."

        // Encode the message so special characters (like spaces or emojis) are handled correctly
        val url = "https://api.whatsapp.com/send?phone=$fullWhatAppNo&text=${Uri.encode(message)}"

        // Prepare intents for WhatsApp and WhatsApp Business using package names
        val whatsappIntent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(url) // Set the URL
            setPackage("com.whatsapp") // Set the package for WhatsApp
        }

        // `resolveActivity` returns null when no installed activity in that package can handle the
        // link. The code then tries the business app, and finally sends a plain view intent that
        // any handler, such as a browser, can take.
        if (whatsappIntent.resolveActivity(packageManager) == null) {
            // WhatsApp not installed, try WhatsApp Business
            whatsappIntent.setPackage("com.whatsapp.w4b")
            if (whatsappIntent.resolveActivity(packageManager) == null) {
                // Neither WhatsApp nor WhatsApp Business is installed
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

                startActivity(browserIntent)
            } else {
                // Open WhatsApp Business
                startActivity(whatsappIntent)

            }
        } else {
            // Open WhatsApp
            startActivity(whatsappIntent)
        }
    }

    private fun generateQRCode(text: String): Bitmap? {
        val size = 512 // Size of the QR code image
        val qrCodeWriter = QRCodeWriter()
        return try {
            // The matrix is requested at 512 by 512, and the bitmap takes its width and height
            // from the matrix actually returned.
            val bitMatrix = qrCodeWriter.encode(text, BarcodeFormat.QR_CODE, size, size)
            val width = bitMatrix.width
            val height = bitMatrix.height
            // `RGB_565` has no alpha channel, which is enough for a picture that is only black and
            // white.
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
            for (x in 0 until width) {
                for (y in 0 until height) {
                    // A set module becomes a black pixel and an unset one a white pixel, one
                    // `setPixel` call per point.
                    bitmap.setPixel(x, y, if (bitMatrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
                }
            }
            bitmap
        } catch (e: WriterException) {
            e.printStackTrace()
            // Returning null lets `onCreate` leave the image empty instead of failing when the
            // text cannot be encoded.
            null
        }
    }
}
