package za.co.pelvazo.selfhosted.app.ui.media

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import za.co.pelvazo.selfhosted.app.R
import java.io.File
import java.io.FileOutputStream
import java.util.Date

/**
 * Opens the camera as soon as it is created. A taken photo is stamped with the time, halved in
 * size, re-encoded as JPEG, and returned under "filePath".
 */
class TakePhoto : AppCompatActivity() {
    private var photoFile: File? = null

    /**
     * Registered as a property initializer so registration happens before the activity starts, as
     * the Activity Result API requires.
     */
    private val takePictureLauncher: ActivityResultLauncher<Uri> =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { isSuccessful ->
            if (isSuccessful) {
                val directory =
                    File(applicationContext.filesDir.toString() + "/images/")
                // 24-hour local time, e.g. "yyyy-MM-dd HH:mm:ss".
                val currentTimestamp = DateFormat.format("yyyy-MM-dd HH:mm:ss", Date()).toString()

                // The images directory already exists because takePicture() creates it before
                // launching the camera.
                val photoCompressed = File.createTempFile(
                    "photo_compressed_" + System.currentTimeMillis(),
                    ".jpg",
                    directory
                )

                // Decode the photo file to a bitmap, turned as the phone was held: the camera
                // records that in the EXIF orientation, which the re-encoded JPEG would drop
                val degrees = when (ExifInterface(photoFile!!.absolutePath).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
                )) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
                val bitmap = BitmapFactory.decodeFile(photoFile!!.absolutePath).let {
                    Bitmap.createBitmap(it, 0, 0, it.width, it.height, Matrix().apply { postRotate(degrees) }, true)
                }

                // Create a mutable copy of the bitmap to add the timestamp
                val mutableBitmap = bitmap.copy(Bitmap.Config.RGB_565, true)

                // Add timestamp to the bitmap
                val canvas = Canvas(mutableBitmap)
                // y is the text baseline, so 100px text drawn at y=100 sits against the top edge.
                val paint = Paint()
                paint.color = Color.YELLOW // Set the text color
                paint.textSize = 100f // Set the text size
                val x = 100f // X position
                val y = 100f // Y position

                // Draw the timestamp on the bitmap
                canvas.drawText(currentTimestamp, x, y, paint)

                // Integer division, e.g. 4000x3000 becomes 2000x1500 and an odd width of 4001
                // becomes 2000.
                val newWidth = bitmap.width / 2
                val newHeight = bitmap.height / 2

                // Reduce the size of the bitmap to 50% of its original size
                val resizedBitmap = Bitmap.createScaledBitmap(
                    mutableBitmap, newWidth, newHeight, true
                )

                // Save the compressed bitmap to the file
                val fileOutputStream = FileOutputStream(photoCompressed)
                // Quality 100: the size reduction comes from halving the dimensions.
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
                fileOutputStream.close()

                // Release resources
                bitmap.recycle()
                // Safe to recycle because the JPEG has already been written and closed.
                mutableBitmap.recycle()
                resizedBitmap.recycle()

                // Delete the original photo file
                photoFile?.delete()

                // Return RESULT_OK intent.
                val returnIntent = Intent()
                returnIntent.putExtra("filePath", photoCompressed.absolutePath)
                setResult(Activity.RESULT_OK, returnIntent)
                finish()
            } else {
                // Page has been exited before photo taken: the empty photo file goes
                photoFile?.delete()
                // Return RESULT_CANCELED intent.
                val returnIntent = Intent()
                setResult(Activity.RESULT_CANCELED, returnIntent)
                finish()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The capture is launched directly from onCreate, once: a recreated activity gets the
        // result of the camera already open, into the photo file it saved.
        if (savedInstanceState == null) {
            takePicture()
        } else {
            photoFile = savedInstanceState.getString("photoFile")?.let { File(it) }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("photoFile", photoFile?.absolutePath)
    }

    // Function to initiate taking a photo
    private fun takePicture() {
        // createTempFile throws if the directory is missing, so it is created first.
        val directory =
            File(applicationContext.filesDir.toString() + "/images/")
        if (!directory.exists()) {
            directory.mkdirs()
        }

        // Create a temporary file for the photo
        photoFile = File.createTempFile("photo_" + System.currentTimeMillis(), ".jpg", directory)

        // Check if the photo file is successfully created
        if (photoFile == null) {
            Toast.makeText(
                this, "Error occurred while creating the File", Toast
                    .LENGTH_SHORT
            ).show()
            finish()
        }

        // Get the URI of the photo file using FileProvider
        val photoUri = FileProvider.getUriForFile(
            this, "$packageName.fileprovider",
            photoFile!!
        )

        // Launch the camera activity to take a photo
        takePictureLauncher.launch(photoUri)
    }
}
