/*
 * Collects what is needed to check a person out (a scanned ID barcode, up to Config.MAX_PHOTOS
 * photos, one voice note, one video with its subtitle file, and typed notes) and posts it all as
 * one multipart request to the device checkout endpoint. Each capture runs in a separate activity
 * started through an ActivityResultLauncher. Its result callback stores the returned file path in
 * a field and updates the matching button and status text. On submit those fields are read to
 * build the form. The OkHttp callback then opens the Result screen, finishes this activity and
 * deletes the local media. Leaving through Exit or Back goes through a confirmation dialog that
 * also deletes the media.
 */
package za.co.pelvazo.selfhosted.app.access

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.time.Instant
import za.co.pelvazo.selfhosted.app.Config
import za.co.pelvazo.selfhosted.app.R
import za.co.pelvazo.selfhosted.app.State
import za.co.pelvazo.selfhosted.app.helper.DecodeIdentificationDocument
import za.co.pelvazo.selfhosted.app.scan.ScanWrapper
import za.co.pelvazo.selfhosted.app.ui.media.RecordVideo
import za.co.pelvazo.selfhosted.app.ui.media.RecordVoiceNote
import za.co.pelvazo.selfhosted.app.ui.media.TakePhoto
import za.co.pelvazo.selfhosted.app.ui.views.Result

class CheckOutPerson : AppCompatActivity() {

    /**
     * Stays null until a scan returns RESULT_OK, and a later successful scan replaces it; submit
     * reads its idNumber and photo.
     */
    private var visitorId: DecodeIdentificationDocument? = null
    private lateinit var barcodeLauncher: ActivityResultLauncher<Intent>
    private lateinit var takePhotoLauncher: ActivityResultLauncher<Intent>
    private lateinit var recordVoiceNoteLauncher: ActivityResultLauncher<Intent>
    /**
     * A non-null path means the voice note is both uploaded as a form part and deleted by
     * deleteMedia; the same holds for videoFile and videoSubtitleFile.
     */
    private var voiceNoteFile: String? = null
    private lateinit var recordVideoLauncher: ActivityResultLauncher<Intent>
    private var videoFile: String? = null
    private var videoSubtitleFile: String? = null
    /**
     * Set only during submit, when the ID bitmap is written to the cache directory, so deleteMedia
     * can remove that file too.
     */
    private var idPhotoTmpFile: String? = null
    /**
     * Grows together with photos in the photo callback, so it always equals photos.size and is
     * compared against maxPhotoCount.
     */
    private var photoCount = 0
    private lateinit var btnRecordVideo: Button
    private lateinit var btnRecordVoiceNote: Button
    private lateinit var btnSubmit: Button
    private lateinit var btnExit: Button
    private lateinit var btnTakePhoto: Button
    private lateinit var edtNotes: EditText
    private lateinit var edtId: TextView
    private lateinit var imgIdPhoto: ImageView
    private lateinit var progressBar: ProgressBar
    private lateinit var txtPhotoCount: TextView
    private lateinit var txtVideoStatus: TextView
    private lateinit var txtVoiceNoteStatus: TextView
    private lateinit var btnScanID: Button
    private val photos = mutableListOf<String>()
    private var maxPhotoCount = Config.MAX_PHOTOS
    /**
     * Captured once when the activity instance is created and sent as started_at, so it marks when
     * the form was opened rather than when it was submitted.
     */
    private val pacOutStarted = Instant.now().toString()

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_check_out_person)

        progressBar = findViewById(R.id.progressBar)
        btnScanID = findViewById(R.id.btnScanID)
        imgIdPhoto = findViewById(R.id.imgIdPhoto)
        btnSubmit = findViewById(R.id.btnSubmit)
        btnExit = findViewById(R.id.btnExit)
        edtId = findViewById(R.id.edtId)
        edtNotes = findViewById(R.id.edtNotes)
        txtPhotoCount = findViewById(R.id.txtPhotoCount)
        txtVoiceNoteStatus = findViewById(R.id.txtVoiceNoteStatus)
        btnTakePhoto = findViewById(R.id.btnTakePhoto)
        btnRecordVoiceNote = findViewById(R.id.btnRecordVoiceNote)
        btnRecordVideo = findViewById(R.id.btnRecordVideo)
        txtVideoStatus = findViewById(R.id.txtVideoStatus)


        // registerForActivityResult has to be called before the activity reaches STARTED, which is
        // why all four launchers are registered inside onCreate.
        barcodeLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                // Handle the barcode scan result here
                val data: Intent? = result.data
                // The decoder gets both the text and the raw byte form of the barcode; either is
                // null if the scanner did not put that extra.
                val barcode = data?.getStringExtra("barcode")
                val barcodeBytes = data?.getByteArrayExtra("barcodeBytes")
                visitorId = DecodeIdentificationDocument(barcode, barcodeBytes)
                Log.d("AccessControl", "ID: $visitorId")
                edtId.text = visitorId?.summary
                // Hiding the image when the new scan has no photo keeps a previous scan's picture
                // from staying on screen.
                if (visitorId?.photo != null) {
                    imgIdPhoto.setImageBitmap(visitorId?.photo)
                    imgIdPhoto.visibility = View.VISIBLE
                } else {
                    imgIdPhoto.visibility = View.GONE
                }
            }
            // This sits outside the RESULT_OK check, so the button also comes back when the
            // scanner is cancelled.
            btnScanID.isEnabled = true
        }

        btnScanID.setOnClickListener {
            // Disabled so a second tap cannot launch the scanner twice; it is re-enabled in the
            // scan result handler, whatever the result.
            btnScanID.isEnabled = false
            val scan = Intent(this, ScanWrapper::class.java)
            barcodeLauncher.launch(scan)
        }

        Log.d("AccessControl", "Current UTC time in ISO 8601 format: $pacOutStarted")

        // The listener uses takePhotoLauncher before the assignment below, which works because a
        // click can only happen after onCreate has finished and the lateinit is set.
        btnTakePhoto.setOnClickListener {
            val intent = Intent(this, TakePhoto::class.java)
            takePhotoLauncher.launch(intent)
        }

        takePhotoLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == RESULT_OK) {
                    val data: Intent? = result.data
                    val photoFile = data?.getStringExtra("filePath")
                    Log.d("AccessControl", "Photo File: $photoFile")
                    // Photos are kept in capture order, and that order becomes the index in the
                    // photos[i] form parts.
                    photos.add(photoFile!!)
                    photoCount++
                    txtPhotoCount.text = getString(R.string.photo_count, photoCount, maxPhotoCount)
                    // Example: with a limit of 3, the third successful capture makes photoCount 3
                    // and removes the button. Cancelled captures never reach this code, so they
                    // don't count.
                    if (photoCount >= maxPhotoCount) {
                        btnTakePhoto.isEnabled = false
                        btnTakePhoto.visibility = View.GONE // Hide the button after max photos
                    }
                }
            }

        recordVoiceNoteLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == RESULT_OK) {
                    val data: Intent? = result.data
                    // The button is hidden after the first recording, so at most one voice note is
                    // kept per check-out.
                    voiceNoteFile = data?.getStringExtra("voiceNoteFile")
                    Log.d("AccessControl", "Voice Note File: $voiceNoteFile")
                    btnRecordVoiceNote.isEnabled = false
                    txtVoiceNoteStatus.text = getString(R.string.recorded)
                    btnRecordVoiceNote.visibility = View.GONE // Hide the button after recording
                }
            }
        btnRecordVoiceNote.setOnClickListener {
            val intent = Intent(this, RecordVoiceNote::class.java)
            recordVoiceNoteLauncher.launch(intent)
        }

        recordVideoLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == RESULT_OK) {
                    val data: Intent? = result.data
                    // Video and subtitle paths come from the same result. Either extra may be
                    // absent, and then that part is skipped both at submit and at deletion.
                    videoFile = data?.getStringExtra("video")
                    videoSubtitleFile = data?.getStringExtra("subtitle")
                    Log.d("AccessControl", "Video File: $videoFile")
                    Log.d("AccessControl", "Subtitle File: $videoSubtitleFile")
                    btnRecordVideo.isEnabled = false
                    txtVideoStatus.text = getString(R.string.recorded)
                    btnRecordVideo.visibility = View.GONE // Hide the button after recording
                }
            }
        btnRecordVideo.setOnClickListener {
            val intent = Intent(this, RecordVideo::class.java)
            recordVideoLauncher.launch(intent)
        }

        btnSubmit.setOnClickListener {
            Log.d("AccessControl", "Submit button clicked")
            submitCheckOut()
        }

        btnExit.setOnClickListener {
            confirmExit()
        }

        // The callback is enabled from the start, so system Back never closes the screen directly
        // and always asks for confirmation first.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    confirmExit()
                }
            }
        )
    }

    /**
     * State.device and State.staff must be non-null by now, because the !! calls here throw
     * otherwise. The submit button stays disabled until one of the makeRequest callbacks enables
     * it again.
     */
    private fun submitCheckOut() {

        Log.d("AccessControl", "submitCheckOut called")

        // disable submit button
        btnSubmit.isEnabled = false

        Log.d("AccessControl", "Submitting check in form")

        val url = "${Config.BASE_URL}api/device/people-access-logs/checkout"

        // A JSONException stops the remaining puts, but the request is still built and sent with
        // whatever fields were already added.
        val json = JSONObject()
        try {
            json.put("gps_longitude", State.gpsLong)
            json.put("gps_latitude", State.gpsLat)
            json.put("device_id", State.device!!.id)
            json.put("site_id", State.device!!.siteId)
            // Without a scan this is null, and Android's JSONObject.put removes the key for a null
            // value, so id_number is left out of the payload.
            json.put("id_number", visitorId?.idNumber)
            json.put("notes", edtNotes.text.toString())
            json.put("staff_id", State.staff!!.id)
            json.put("started_at", pacOutStarted)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // Inside run the receiver is the builder. Parts are added in this order: the JSON payload,
        // photos, ID photo, voice note, video and subtitle. The final build() becomes the value of
        // requestBody.
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "pac_log_out",
                json.toString() // JSON payload
            )
            .run {
                // Add photos
                photos.forEachIndexed { i, photo ->
                    val file = File(photo)
                    val currentPhoto =
                        file.asRequestBody("image/jpeg".toMediaTypeOrNull())
                    // Example: two captured photos give parts named photos[0] and photos[1], each
                    // carrying the file's own name.
                    addFormDataPart("photos[$i]", file.name, currentPhoto)
                }
                // Add ID photo
                if (visitorId?.photo != null) {
                    // Each submit writes the decoded bitmap as a full-quality JPEG to a new temp
                    // file, and the path is recorded so deleteMedia removes it.
                    val file = File.createTempFile("id_photo", ".jpg", cacheDir)
                    idPhotoTmpFile = file.absolutePath
                    FileOutputStream(file).use { visitorId?.photo?.compress(Bitmap.CompressFormat.JPEG, 100, it) }
                    val idPhoto =
                        file.asRequestBody("image/jpeg".toMediaTypeOrNull())
                    addFormDataPart("id_photo", file.name, idPhoto)
                }
                // Add voice note file
                voiceNoteFile?.let {
                    val file = File(it)
                    val filePart =
                        file.asRequestBody("audio/3gp".toMediaTypeOrNull())
                    addFormDataPart("voice_note", file.name, filePart)
                }
                // Add video file
                videoFile?.let {
                    val file = File(it)
                    val filePart =
                        file.asRequestBody("video/mp4".toMediaTypeOrNull())
                    addFormDataPart("video", file.name, filePart)
                }
                // Add video subtitle file
                videoSubtitleFile?.let {
                    val file = File(it)
                    val filePart =
                        file.asRequestBody("text/vtt".toMediaTypeOrNull())
                    addFormDataPart("subtitle", file.name, filePart)
                }
                build()
            }

        // The device JWT from State is sent as a bearer token on the upload.
        val request =
            Request.Builder()
                .url(url)
                .addHeader(
                    "Authorization",
                    "Bearer ${State.device!!.JWT}"
                )
                .post(requestBody)
                .build()
        makeRequest(request)
    }

    /**
     * A new OkHttpClient is created for each call. enqueue runs the callbacks on an OkHttp
     * background thread, so view changes are wrapped in runOnUiThread.
     */
    private fun makeRequest(request: Request) {
        val client = OkHttpClient()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    btnSubmit.isEnabled = true
                }

                Log.e("AccessControl", "Check in error: ${e.message}")

                errorOut("${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    btnSubmit.isEnabled = true
                }
                // On a non-2xx reply the server's "message" field is shown. If the body is not
                // JSON or has no message, a JSONException is thrown and the fallback text uses the
                // status code. Example: a 500 reply with an HTML body gives "Failed to check out
                // with response code: 500".
                if (!response.isSuccessful) {
                    val responseString = response.body?.string()
                    Log.e("AccessControl", "Checkout Error: $responseString")
                    // parse the response string
                    try {
                        val jsonResponse = responseString?.let { JSONObject(it) }
                        val message = jsonResponse?.getString("message")
                        message?.let {
                            errorOut(message)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        errorOut("Failed to check out with response code: ${response.code}")
                    }
                } else {
                    // Handle successful response
                    val responseString = response.body?.string()
                    // The returned log id is parsed only for logging. A parse failure or a missing
                    // body still leads to the success screen below.
                    if (responseString != null) {
                        Log.d("AccessControl", "Check In Response: $responseString")
                        try {
                            val jsonResponse = JSONObject(responseString)
                            val data = jsonResponse.getJSONObject("data")
                            val logId = data.getInt("id")
                            Log.d("AccessControl", "Log ID: $logId")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    } else {
                        Log.e("AccessControl", "No response body")
                    }
                    // Start result activity with success
                    val result =
                        Intent(this@CheckOutPerson, Result::class.java)
                    result.putExtra("state", "success")
                    result.putExtra("message", "Check Out Successful")
                    result.putExtra("messageDetails", "")
                    // finish() only schedules the close, so deleteMedia still runs afterwards; it
                    // relies only on this activity's fields and the files they name.
                    startActivity(result)
                    finish()
                    deleteMedia()
                }
            }
        })
    }

    /**
     * Media is deleted before the error screen opens and this activity finishes, so a retry means
     * starting a new check-out and capturing everything again.
     */
    private fun errorOut(messageDetails: String) {
        deleteMedia()
        val result =
            Intent(this@CheckOutPerson, Result::class.java)
        result.putExtra("state", "error")
        result.putExtra("message", "Check Out Error")
        result.putExtra("messageDetails", messageDetails)
        startActivity(result)
        finish()
    }

    /**
     * Each captured file is checked for existence first, so files that are already gone are
     * skipped without a failure log. The ID temp file is deleted without that check, and the
     * result of that delete is ignored.
     */
    private fun deleteMedia() {
        idPhotoTmpFile?.let { File(it).delete() }
        // Delete the voice note file if it exists
        voiceNoteFile?.let {
            val file = File(it)
            if (file.exists()) {
                val deleted = file.delete()
                if (deleted) {
                    Log.d("AccessControl", "Voice note file deleted: $voiceNoteFile")
                } else {
                    Log.e("AccessControl", "Failed to delete voice note file: $voiceNoteFile")
                }
            }
        }
        // Delete the video and subtitle files if they exist
        videoFile?.let {
            val file = File(it)
            if (file.exists()) {
                val deleted = file.delete()
                if (deleted) {
                    Log.d("AccessControl", "Video file deleted: $videoFile")
                } else {
                    Log.e("AccessControl", "Failed to delete video file: $videoFile")
                }
            }
        }
        videoSubtitleFile?.let {
            val file = File(it)
            if (file.exists()) {
                val deleted = file.delete()
                if (deleted) {
                    Log.d("AccessControl", "Video subtitle file deleted: $videoSubtitleFile")
                } else {
                    Log.e("AccessControl", "Failed to delete video subtitle file: $videoSubtitleFile")
                }
            }
        }
        // Delete the photos if they exist
        for (photo in photos) {
            val file = File(photo)
            if (file.exists()) {
                val deleted = file.delete()
                if (deleted) {
                    Log.d("AccessControl", "Photo file deleted: $photo")
                } else {
                    Log.e("AccessControl", "Failed to delete photo file: $photo")
                }
            }
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside or pressing Back, so the user has to
     * choose Yes or No.
     */
    private fun confirmExit() {
        AlertDialog.Builder(this)
            .setTitle("Check Out Person")
            .setMessage("Are you sure you want to exit?\nAny unsaved data will be lost.")
            .setPositiveButton("Yes") { _, _ ->
                deleteMedia()
                // Return to the calling activity
                val returnIntent = Intent()
                // RESULT_CANCELED with an empty intent tells a caller that used
                // startActivityForResult that nothing was checked out.
                setResult(RESULT_CANCELED, returnIntent)
                // Close the activity
                finish()
            }
            .setNegativeButton("No") { dialog, _ ->
                dialog.dismiss()
            }
            .setCancelable(false)
            .show()
    }
}
