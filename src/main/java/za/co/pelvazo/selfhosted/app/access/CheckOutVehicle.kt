/*
 * Runs one vehicle check-out at a gate: the guard scans an identity document and a vehicle licence
 * disc, can add photos, a voice note and a video, then submits everything to the server in one
 * multipart POST. Each capture step starts another activity through a result launcher and stores
 * the returned file path or decoded object in this activity's fields, which submitCheckOut later
 * reads. When a result arrives, the matching button is hidden so that a voice note or video is
 * captured once and photos stop at the limit. Every way out of the screen (success, error or a
 * confirmed exit) calls deleteMedia so captured files do not stay on the device.
 */
package za.co.pelvazo.selfhosted.app.access

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.time.Instant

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

import za.co.pelvazo.selfhosted.app.Config
import za.co.pelvazo.selfhosted.app.R
import za.co.pelvazo.selfhosted.app.State
import za.co.pelvazo.selfhosted.app.helper.DecodeIdentificationDocument
import za.co.pelvazo.selfhosted.app.helper.SAVehicleLicense
import za.co.pelvazo.selfhosted.app.scan.ScanWrapper
import za.co.pelvazo.selfhosted.app.ui.media.RecordVideo
import za.co.pelvazo.selfhosted.app.ui.media.RecordVoiceNote
import za.co.pelvazo.selfhosted.app.ui.media.TakePhoto
import za.co.pelvazo.selfhosted.app.ui.views.Result

/**
 * Annotated so that IDE and lint warnings about unused members are not reported for this activity.
 */
@Suppress("unused")
class CheckOutVehicle: AppCompatActivity() {

    /**
     * The launchers are lateinit because registerForActivityResult must run during onCreate,
     * before the activity is started; each is assigned exactly once there.
     */
    private lateinit var vehicleBarcodeLauncher: ActivityResultLauncher<Intent>
    private lateinit var idBarcodeLauncher: ActivityResultLauncher<Intent>
    private lateinit var takePhotoLauncher: ActivityResultLauncher<Intent>
    private lateinit var recordVoiceNoteLauncher: ActivityResultLauncher<Intent>
    private lateinit var recordVideoLauncher: ActivityResultLauncher<Intent>

    /**
     * Lazy lookups resolve on first access, so no view may be touched before setContentView in
     * onCreate has inflated the layout.
     */
    private val progressBar: ProgressBar by lazy { findViewById(R.id.progressBar) }
    private val btnScanID: Button by lazy { findViewById(R.id.btnScanID) }
    private val btnScanVehicle: Button by lazy { findViewById(R.id.btnScanVehicle) }
    private val imgIdPhoto: ImageView by lazy { findViewById(R.id.imgIdPhoto) }
    private val btnSubmit: Button by lazy { findViewById(R.id.btnSubmit) }
    private val btnExit: Button by lazy { findViewById(R.id.btnExit) }
    private val edtVehicle: TextView by lazy { findViewById(R.id.edtVehicle) }
    private val edtId: TextView by lazy { findViewById(R.id.edtId) }
    private val edtNotes: EditText by lazy { findViewById(R.id.edtNotes) }
    private val txtPhotoCount: TextView by lazy { findViewById(R.id.txtPhotoCount) }
    private val txtVoiceNoteStatus: TextView by lazy { findViewById(R.id.txtVoiceNoteStatus) }
    private val btnTakePhoto: Button by lazy { findViewById(R.id.btnTakePhoto) }
    private val btnRecordVoiceNote: Button by lazy { findViewById(R.id.btnRecordVoiceNote) }
    private val btnRecordVideo: Button by lazy { findViewById(R.id.btnRecordVideo) }
    private val txtVideoStatus: TextView by lazy { findViewById(R.id.txtVideoStatus) }

    /**
     * Null until a valid licence disc is scanned; submitCheckOut refuses to send without it.
     */
    private var vehicle: SAVehicleLicense? = null
    /**
     * Replaced by each ID scan; null means no document has been scanned yet.
     */
    private var visitorId: DecodeIdentificationDocument? = null
    /**
     * Paths of captured photos, in capture order; their index becomes the photos[n] form field
     * name on submit.
     */
    private val photos: MutableList<String> = mutableListOf()
    private var maxPhotoCount: Int = Config.MAX_PHOTOS
    /**
     * Only the photo result callback adds to photos and increments this, so it always equals
     * photos.size.
     */
    private var photoCount: Int = 0
    private var voiceNoteFile: String? = null
    private var videoFile: String? = null
    private var videoSubtitleFile: String? = null
    /**
     * Set only when submitCheckOut writes the ID bitmap to a cache file, so deleteMedia can remove
     * that file too.
     */
    private var idPhotoTmpFile: String? = null
    /**
     * Captured once when the activity instance is created, as an ISO 8601 UTC string such as
     * 2000-01-01T08:30:00Z, and sent as started_at.
     */
    private val vacOutStarted = Instant.now().toString()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_out_vehicle)
        // Register the launcher to handle the result when the barcode scanning activity completes
        vehicleBarcodeLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result->
            if (result.resultCode == RESULT_OK) {
                val data: Intent? = result.data
                val barcodeString = data?.getStringExtra("barcode")
                // Assumes the scanner returns a barcode extra with RESULT_OK; the non-null
                // assertion throws if it is absent.
                handleVehicleScan(barcodeString!!)
            }
            // enable the vehicle button
            btnScanVehicle.isEnabled = true
        }

        // Set click listener for scan vehicle button
        btnScanVehicle.setOnClickListener {
            // Start barcode scanning activity
            val scanIntent = Intent(this, ScanWrapper::class.java)
            // ScanWrapper is also used for ID scans, but each button launches through its own
            // launcher, so the result goes to the right handler.
            vehicleBarcodeLauncher.launch(scanIntent)
        }

        // Register the launcher to handle the result when the barcode scanning activity completes
        idBarcodeLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result->
            if (result.resultCode == RESULT_OK) {
                val data: Intent? = result.data
                val barcodeString = data?.getStringExtra("barcode")
                val barcodeBytes = data?.getByteArrayExtra("barcodeBytes")
                // Both the text and the raw bytes of the barcode must be present;
                // DecodeIdentificationDocument receives both.
                handleIdScan(barcodeString!!, barcodeBytes!!)
            }
            // enable the ID button
            btnScanID.isEnabled = true
        }

        // Set click listener for scan ID button
        btnScanID.setOnClickListener {
            // Start barcode scanning activity
            val scanIntent = Intent(this, ScanWrapper::class.java)
            idBarcodeLauncher.launch(scanIntent)
        }

        // Set click listener for submit button
        btnSubmit.setOnClickListener {
            Log.d("GateApp", "Submit button clicked")
            // Hide the button to prevent further clicks
            btnSubmit.visibility = View.GONE
            submitCheckOut()
        }

        // log the check out start time in ISO 8601 format
        Log.d("GateApp", "Current UTC time in ISO 8601 format: $vacOutStarted")

        // Set click listener for take photo button
        btnTakePhoto.setOnClickListener {
            // Start take photo activity
            val intent = Intent(this, TakePhoto::class.java)
            // takePhotoLauncher is assigned a few lines below; that works because a click can only
            // happen after onCreate has returned.
            takePhotoLauncher.launch(intent)
        }

        // Register the launcher to handle the result when the take photo activity completes
        takePhotoLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result->
            if (result.resultCode == RESULT_OK) {
                val data: Intent? = result.data
                val photoFile = data?.getStringExtra("filePath")
                Log.d("GateApp", "Photo File: $photoFile")
                // Throws if the photo activity returns RESULT_OK without a filePath extra.
                photos.add(photoFile!!)
                photoCount++
                txtPhotoCount.text = getString(R.string.photo_count, photoCount, maxPhotoCount)
                // if count is max then disable take photo button and set visibility to gone
                if (photoCount >= maxPhotoCount) {
                    btnTakePhoto.isEnabled = false
                    btnTakePhoto.visibility = View.GONE
                }
            }
        }

        // Register the launcher to handle the result when the record voice note activity completes
        recordVoiceNoteLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result->
            if (result.resultCode == RESULT_OK) {
                val data: Intent? = result.data
                // A missing extra leaves this null, and submitCheckOut then simply sends no
                // voice_note part.
                voiceNoteFile = data?.getStringExtra("voiceNoteFile")
                Log.d("GateApp", "Voice Note File: $voiceNoteFile")
                // disable the button
                btnRecordVoiceNote.isEnabled = false
                txtVoiceNoteStatus.text = getString(R.string.recorded)
                btnRecordVoiceNote.visibility = View.GONE
            }
        }

        // Set click listener for record voice note button
        btnRecordVoiceNote.setOnClickListener {
            // Start record voice note activity
            val intent = Intent(this, RecordVoiceNote::class.java)
            recordVoiceNoteLauncher.launch(intent)
        }

        // Register the launcher to handle the result when the record video activity completes
        recordVideoLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result->
            if (result.resultCode == RESULT_OK) {
                val data: Intent? = result.data
                // The video and its subtitle are stored separately; either may be null, and each
                // is added to the upload only if present.
                videoFile = data?.getStringExtra("video")
                videoSubtitleFile = data?.getStringExtra("subtitle")
                Log.d("GateApp", "Video File: $videoFile")
                Log.d("GateApp", "Subtitle File: $videoSubtitleFile")
                btnRecordVideo.isEnabled = false
                txtVideoStatus.text = getString(R.string.recorded)
                btnRecordVideo.visibility = View.GONE
            }
        }

        // Set click listener for record video button
        btnRecordVideo.setOnClickListener {
            // Start record video activity
            val intent = Intent(this, RecordVideo::class.java)
            recordVideoLauncher.launch(intent)
        }

        // Set click listener for exit button
        btnExit.setOnClickListener {
            confirmExit()
        }

        // Handle back button press
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                confirmExit()
            }
        })
    }

    /**
     * Each scan replaces the previous document completely; the summary text and the photo view
     * always show the latest scan.
     */
    private fun handleIdScan(barcodeString: String, barcodeBytes: ByteArray) {
        visitorId = DecodeIdentificationDocument(barcodeString, barcodeBytes)
        Log.d("GateApp", "ID: $visitorId")
        edtId.text = visitorId!!.summary
        // set img photo
        if (visitorId!!.photo != null) {
            imgIdPhoto.setImageBitmap(visitorId!!.photo)
            imgIdPhoto.visibility = View.VISIBLE
        } else {
            imgIdPhoto.visibility = View.GONE
        }
    }

    /**
     * Only barcodes that start with '%' are decoded. Anything else, or a licence that is not
     * valid, leaves the current vehicle unchanged.
     */
    private fun handleVehicleScan(barcodeString: String) {
        // Check if the barcode string is not empty and starts with "%"
        if (barcodeString.isNotEmpty() && barcodeString.startsWith('%')) {
            // Decode the vehicle license barcode
            // Only a licence that passes isValid replaces the vehicle, so the vehicle that
            // submitCheckOut sends is always the one whose summary is shown.
            vehicle = SAVehicleLicense(barcodeString).takeIf { it.isValid } ?: vehicle
            // Null here only if no valid licence has ever been scanned, because an invalid scan
            // keeps the previous value.
            if (vehicle != null) {
                if (vehicle!!.isValid) {
                    edtVehicle.text = vehicle!!.summary
                    // Expiry is detected from the word Expired in the summary text, not from the
                    // expiry date itself.
                    if (edtVehicle.text.contains("Expired")) {
                        edtVehicle.setTextColor(Color.RED)
                    } else {
                        // a text view's default colour, for a disc scanned after an expired one
                        edtVehicle.setTextColor(TextView(this).textColors)
                    }
                }
            }
        } else {
            // Barcode missing or not valid (doesn't start with "%")
            Log.d("GateApp", "Invalid vehicle barcode $barcodeString")
            // Covers empty input and any barcode not starting with '%', such as an ID barcode
            // scanned with the vehicle button.
            Toast.makeText(this, "Invalid vehicle barcode", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Called from the OkHttp callbacks off the main thread; it deletes media first, so nothing is
     * left behind once the error screen replaces this activity.
     */
    private fun errorOut(message: String, messageDetails: String) {
        deleteMedia()
        // Show error message to the user
        val result = Intent(this, Result::class.java)
        result.putExtra("state", "error")
        result.putExtra("message", message)
        result.putExtra("messageDetails", messageDetails)
        startActivity(result)
        finish()
    }

    /**
     * Deletes every file captured or written for this check-out; the fields and the photos list
     * are kept, so a second call only finds that the files no longer exist.
     */
    private fun deleteMedia() {
        // The temporary ID photo is deleted without checking or logging the outcome, unlike the
        // files below.
        idPhotoTmpFile?.let { File(it).delete() }
        if (voiceNoteFile != null) {
            val file = File(voiceNoteFile!!)
            if (file.exists()) {
                if (file.delete()) {
                    Log.d("GateApp", "Voice note file deleted: $voiceNoteFile")
                } else {
                    Log.e("GateApp", "Failed to delete voice note file: $voiceNoteFile")
                }
            }
        }
        if (videoFile != null) {
            val file = File(videoFile!!)
            if (file.exists()) {
                if (file.delete()) {
                    Log.d("GateApp", "Video file deleted: $videoFile")
                } else {
                    Log.e("GateApp", "Failed to delete video file: $videoFile")
                }
            }
        }
        if (videoSubtitleFile != null) {
            val file = File(videoSubtitleFile!!)
            if (file.exists()) {
                if (file.delete()) {
                    Log.d("GateApp", "Video subtitle file deleted: $videoSubtitleFile")
                } else {
                    Log.e("GateApp", "Failed to delete video subtitle file: $videoSubtitleFile")
                }
            }
        }
        // Photo paths come from the photo activity; a path that no longer exists is skipped
        // without logging.
        for (photo in photos) {
            val file = File(photo)
            if (file.exists()) {
                if (file.delete()) {
                    Log.d("GateApp", "Photo file deleted: $photo")
                } else {
                    Log.e("GateApp", "Failed to delete photo file: $photo")
                }
            }
        }
    }

    /**
     * Validates that both scans exist, builds the JSON record and the multipart body with all
     * media, and posts it asynchronously; the callbacks choose between the success and error
     * screens.
     */
    private fun submitCheckOut() {
        Log.d("GateApp", "Submit button clicked")
        // Copied to a local value because a mutable property cannot be smart cast to non-null
        // inside the if below.
        val tmpVehicle = vehicle
        // Check if both ID and vehicle data are available
        if (visitorId != null && tmpVehicle != null) {
            progressBar.visibility = View.VISIBLE
            // submit check out log to server
            val url =  "${Config.BASE_URL}api/device/vehicle-access-logs/checkout"
            // Create request body
            val json = JSONObject()
            // Only JSONException is caught; if one is thrown, the remaining fields are skipped and
            // the partly filled object is still sent. A null State.device or State.staff throws
            // from here instead and is not caught.
            try {
                json.put("gps_longitude", State.gpsLong)
                json.put("gps_latitude", State.gpsLat)
                json.put("device_id", State.device!!.id)
                json.put("site_id", State.device!!.siteId)
                json.put("id_number", visitorId!!.idNumber)
                // Missing names, ID type and gender are sent as empty strings, so these keys are
                // always present.
                json.put("first_name", visitorId!!.firstName ?: "")
                json.put("last_name", visitorId!!.surname ?: "")
                json.put("id_type", visitorId!!.idType ?: "")
                json.put("gender", visitorId!!.gender ?: "")
                json.put("notes", edtNotes.text.toString())
                json.put("staff_id", State.staff!!.id)
                // Vehicle fields come from the licence object whose summary is on screen.
                json.put("registration", tmpVehicle.vehicleRegistration)
                json.put("make", tmpVehicle.vehicleMake)
                json.put("model", tmpVehicle.vehicleModel)
                json.put("colour", tmpVehicle.vehicleColour)
                json.put("vin", tmpVehicle.vehicleVin)
                json.put("license_expiry", tmpVehicle.licenseExpiry)
                json.put("started_at", vacOutStarted)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // Convert JSONObject to string
            val jsonString = json.toString()
            // A form-data multipart body: the JSON text goes in the vac_log_out field, and each
            // file is added as its own named part after it.
            val requestBodyBuilder = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("vac_log_out", jsonString)
            // For each photo, add it to the request body
            photos.forEachIndexed { index, photo ->
                val photoFile = File(photo)
                val photoRequestBody = photoFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
                // Parts are named photos[0], photos[1] and so on, in capture order.
                requestBodyBuilder.addFormDataPart("photos[$index]", photoFile.name, photoRequestBody)
            }
            // extract the ID photo to File if any
            if (visitorId!!.photo != null) {
                // The bitmap is written on the main thread as a JPEG at quality 100 in cacheDir,
                // and its path is kept so deleteMedia can remove it after the request.
                val idTmpFile = File.createTempFile("id_photo", ".jpg", cacheDir)
                idPhotoTmpFile = idTmpFile.absolutePath
                // use closes the stream once compress returns, so the file is complete before
                // asRequestBody reads it.
                FileOutputStream(idTmpFile).use { visitorId!!.photo!!.compress(Bitmap.CompressFormat.JPEG, 100, it) }
                val idPhotoRequestBody = idTmpFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
                requestBodyBuilder.addFormDataPart("id_photo", idTmpFile.name, idPhotoRequestBody)
            }
            // If available, add voice note file to the request body
            voiceNoteFile?.let { voiceNote ->
                val voiceNoteFile = File(voiceNote)
                // The MIME types are fixed per part: audio/3gp for the voice note, video/mp4 for
                // the video and text/vtt for the subtitle.
                val voiceNoteRequestBody = voiceNoteFile.asRequestBody("audio/3gp".toMediaTypeOrNull())
                requestBodyBuilder.addFormDataPart("voice_note", voiceNoteFile.name, voiceNoteRequestBody)
            }
            // If available, add video file to the request body
            videoFile?.let { video ->
                val videoFile = File(video)
                val videoRequestBody = videoFile.asRequestBody("video/mp4".toMediaTypeOrNull())
                requestBodyBuilder.addFormDataPart("video", videoFile.name, videoRequestBody)
            }
            // If available, add subtitle file to the request body
            videoSubtitleFile?.let { subtitle ->
                val subtitleFile = File(subtitle)
                val subtitleRequestBody = subtitleFile.asRequestBody("text/vtt".toMediaTypeOrNull())
                requestBodyBuilder.addFormDataPart("subtitle", subtitleFile.name, subtitleRequestBody)
            }
            // Build the request body
            val requestBody = requestBodyBuilder.build()
            // Create request
            val request = Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer ${State.device!!.JWT}")
                .post(requestBody)
                .build()
            // A new client is built for each submission; enqueue runs the callbacks on a
            // background thread, which is why view changes are wrapped in runOnUiThread.
            val client = OkHttpClient()
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Callback when request fails
                    runOnUiThread {
                        // Show the submit button again if there is an error
                        progressBar.visibility = View.GONE
                        btnSubmit.visibility = View.VISIBLE
                    }
                    Log.e("GateApp", "Check out error: ${e.message}")
                    // errorOut finishes the activity, so the restored submit button is only
                    // visible until the error screen appears.
                    errorOut("Check Out Error", e.message.toString())
                }

                // Any HTTP reply arrives here, including 4xx and 5xx; only network-level failures
                // reach onFailure.
                override fun onResponse(call: Call, response: Response) {
                    // Callback when a response is received
                    runOnUiThread {
                        progressBar.visibility = View.GONE
                        btnSubmit.isEnabled = true
                    }
                    if (!response.isSuccessful) {
                        // Handle unsuccessful response
                        val errorMessage = response.body?.string()
                        Log.e("GateApp", "Checkout Error: $errorMessage")
                        // getString throws when the body is not JSON or has no message key; either
                        // case falls into the catch and shows a generic error with the status
                        // code. For example, a 500 with an HTML body gives Server Error with code
                        // 500.
                        try {
                            val jsonObject = errorMessage?.let { JSONObject(it) }
                            val message = jsonObject?.getString("message")
                            if (message != null) {
                                errorOut("Server Response", message)
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            errorOut("Server Error", "Failed to check out with response code: ${response.code}")
                        }
                    } else {
                        // Handle successful response
                        val responseBody = response.body
                        if (responseBody != null) {
                            val responseBodyString = responseBody.string()
                            Log.d("GateApp", "Check Out Response: $responseBodyString")
                            try {
                                val jsonObject = JSONObject(responseBodyString)
                                // The server's data field is only logged; if it cannot be parsed,
                                // success is still reported.
                                val logId = jsonObject.getString("data")
                                // log the log ID
                                Log.e("GateApp", "Log ID: $logId")
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        } else {
                            // Handle case where response body is null
                            Log.e("GateApp", "No response body")
                        }
                        // go to the success activity
                        val result = Intent(this@CheckOutVehicle, Result::class.java)
                        result.putExtra("state", "success")
                        result.putExtra("message", "Check Out Successful")
                        result.putExtra("messageDetails", "")
                        startActivity(result)
                        finish()
                        // finish only marks the activity to close, so this still runs; the files
                        // are removed after the server has replied.
                        deleteMedia()
                    }
                }
            })
        } else {
            // Without both scans no request is made, and the submit button comes back so the guard
            // can retry after scanning.
            Toast.makeText(this, "Please scan ID and vehicle", Toast.LENGTH_LONG).show()
            btnSubmit.visibility = View.VISIBLE
        }
    }

    // Method to confirm exit
    private fun confirmExit() {
        // A non-cancelable dialog, so only Yes or No closes it; Yes deletes captured media and
        // returns RESULT_CANCELED to the calling activity.
        AlertDialog.Builder(this)
            .setTitle("Check Out Vehicle")
            .setMessage("Are you sure you want to exit?\nAny unsaved data will be lost.")
            .setPositiveButton("Yes") { _, _ ->
                deleteMedia()
                val returnIntent = Intent()
                setResult(RESULT_CANCELED, returnIntent)
                finish()
            }
            .setNegativeButton("No") { dialog, _ ->
                dialog.dismiss()
            }
            .setCancelable(false)
            .show()
    }

}
