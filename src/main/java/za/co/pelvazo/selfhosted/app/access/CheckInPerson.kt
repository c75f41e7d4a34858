/*
 * Runs one visitor check-in from start to finish. onCreate starts two background fetches that fill
 * the reason and destination spinners, and registers launchers whose results land in fields: the
 * scanned document, photo paths, the voice note, and the video with its subtitle. The spinner
 * listeners turn the chosen label back into the matching fetched object, and submitCheckIn reads
 * all of these fields at once. submitCheckIn posts one multipart request and then opens the Result
 * screen. errorOut opens the same screen on any fetch or post failure. Every exit path runs
 * deleteMedia, so the files end with the activity.
 */
package za.co.pelvazo.selfhosted.app.access

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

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
import za.co.pelvazo.selfhosted.app.data.AccessDestination
import za.co.pelvazo.selfhosted.app.data.AccessReason
import za.co.pelvazo.selfhosted.app.data.ApiResult
import za.co.pelvazo.selfhosted.app.helper.CustomSpinnerAdapter
import za.co.pelvazo.selfhosted.app.helper.DecodeIdentificationDocument
import za.co.pelvazo.selfhosted.app.scan.ScanWrapper
import za.co.pelvazo.selfhosted.app.ui.media.RecordVideo
import za.co.pelvazo.selfhosted.app.ui.media.RecordVoiceNote
import za.co.pelvazo.selfhosted.app.ui.media.TakePhoto
import za.co.pelvazo.selfhosted.app.ui.views.Result

/**
 * Collects a visitor's ID scan, a reason, a destination and optional photos, a voice note, a video
 * and notes, then posts them as one multipart check-in. Media paths are kept in fields so every
 * exit path can delete the files.
 */
class CheckInPerson : AppCompatActivity() {

    /**
     * Each view is looked up on first use, which has to come after setContentView in onCreate,
     * because the layout supplies these ids.
     */
    private val progressBar: ProgressBar by lazy { findViewById(R.id.progressBar) }
    private val btnScanID: Button by lazy { findViewById(R.id.btnScanID) }
    private val imgIdPhoto: ImageView by lazy { findViewById(R.id.imgIdPhoto) }
    private val btnSubmit: Button by lazy { findViewById(R.id.btnSubmit) }
    private val btnExit: Button by lazy { findViewById(R.id.btnExit) }
    private val spinReason: Spinner by lazy { findViewById(R.id.spinReason) }
    private val spinDestination1: Spinner by lazy { findViewById(R.id.spinDestination1) }
    private val edtId: TextView by lazy { findViewById(R.id.edtId) }
    private val edtNotes: EditText by lazy { findViewById(R.id.edtNotes) }
    private val txtPhotoCount: TextView by lazy { findViewById(R.id.txtPhotoCount) }
    private val txtVoiceNoteStatus: TextView by lazy { findViewById(R.id.txtVoiceNoteStatus) }
    private val btnTakePhoto: Button by lazy { findViewById(R.id.btnTakePhoto) }
    private val btnRecordVoiceNote: Button by lazy { findViewById(R.id.btnRecordVoiceNote) }
    private val btnRecordVideo: Button by lazy { findViewById(R.id.btnRecordVideo) }
    private val txtVideoStatus: TextView by lazy { findViewById(R.id.txtVideoStatus) }

    /**
     * All four are assigned in onCreate, because registerForActivityResult must be called before
     * the activity is started; the click handlers launch them only later.
     */
    private lateinit var idBarcodeLauncher: ActivityResultLauncher<Intent>
    private lateinit var takePhotoLauncher: ActivityResultLauncher<Intent>
    private lateinit var recordVoiceNoteLauncher: ActivityResultLauncher<Intent>
    private lateinit var recordVideoLauncher: ActivityResultLauncher<Intent>

    /**
     * Stays null until a successful scan; submitCheckIn won't post without it, and its bitmap,
     * when present, becomes the id_photo part.
     */
    private var visitorId: DecodeIdentificationDocument? = null

    /**
     * These hold the full server lists so a spinner label can be matched back to its object; until
     * a fetch succeeds they are empty, so no selection can match.
     */
    private var accessReasonList: List<AccessReason> = emptyList()
    private var accessDestinationList: List<AccessDestination> = emptyList()

    /** Index 0 is a placeholder that matches no reason, so selecting it leaves none selected. */
    private val reasons: MutableList<String> = mutableListOf("Select Reason")
    /**
     * Uses the same placeholder rule as reasons; getDestinations appends the offered labels after
     * it.
     */
    private val destinations: MutableList<String> = mutableListOf("Select Destination")

    /**
     * Holds file paths from TakePhoto in capture order; the position becomes the n in the
     * photos[n] part name, and deleteMedia removes each file.
     */
    private val photos: MutableList<String> = mutableListOf()
    /**
     * Counts accepted photos against the limit; for example, with a limit of 3 the third photo
     * hides the photo button.
     */
    private var photoCount = 0
    private var maxPhotoCount = Config.MAX_PHOTOS

    /**
     * Set by the voice note result, which also hides the record button, so only one note is kept.
     */
    private var voiceNoteFile: String? = null

    /**
     * The video and its subtitle arrive together in one result, and each is posted as its own part
     * when non-null.
     */
    private var videoFile: String? = null
    private var videoSubtitleFile: String? = null
    /**
     * Set only when submitCheckIn writes the ID bitmap to the cache, so deleteMedia can remove
     * that temporary file as well.
     */
    private var idPhotoTmpFile: String? = null

    /**
     * Null until the spinner shows a label that matches a fetched object; moving back to the
     * placeholder resets it to null.
     */
    private var selectedAccessReason: AccessReason? = null
    private var selectedAccessDestination: AccessDestination? = null

    /** Captured once, when the activity instance is created, and sent as started_at. */
    private val pacStarted = Instant.now().toString()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_in_person)

        // Both calls return at once, and their answers arrive on OkHttp threads; any failure ends
        // the activity through errorOut, even before a scan.
        getReasons()
        getDestinations()

        // A non-OK result, such as the scanner being backed out of, leaves any earlier scan in
        // place.
        idBarcodeLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val barcode = result.data?.getStringExtra("barcode")
                val barcodeBytes = result.data?.getByteArrayExtra("barcodeBytes")
                // An OK result is expected to carry both extras; if either is missing, the !!
                // throws here.
                handleIdScan(barcode!!, barcodeBytes!!)
            }
            btnScanID.isEnabled = true
        }

        // Each tap starts a new scan, and an OK result replaces the previous visitorId.
        btnScanID.setOnClickListener {
            val scan = Intent(this, ScanWrapper::class.java)
            idBarcodeLauncher.launch(scan)
        }

        btnSubmit.setOnClickListener {
            Log.d("AccessControl", "Submit button clicked")
            // Hidden so a second tap can't submit twice. submitCheckIn shows it again when
            // validation fails.
            btnSubmit.visibility = View.GONE
            submitCheckIn()
        }

        spinReason.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // The label is matched, not the position, so the placeholder row finds nothing and
                // clears the selection; if two reasons share a label, find returns the first in
                // server order.
                val selectedReason = parent.getItemAtPosition(position) as String
                selectedAccessReason = accessReasonList.find { it.reason == selectedReason }
                Log.d("AccessControl", "Select a reason for entry: $selectedAccessReason")
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                Log.d("AccessControl", "Nothing selected")
            }
        }

        spinDestination1.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val selectedDestination = parent.getItemAtPosition(position) as String
                // Matches against every fetched destination, including child ones, although only
                // top-level labels were offered; the first object with that label wins.
                selectedAccessDestination = accessDestinationList.find { it.destination == selectedDestination }
                Log.d("AccessControl", "Select a destination: $selectedAccessDestination")
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                Log.d("AccessControl", "Nothing selected")
            }
        }

        Log.d("AccessControl", "Current UTC time in ISO 8601 format: $pacStarted")

        // The listener is set before takePhotoLauncher is assigned, which works because a click
        // can only arrive after onCreate has finished.
        btnTakePhoto.setOnClickListener {
            val intent = Intent(this, TakePhoto::class.java)
            takePhotoLauncher.launch(intent)
        }

        takePhotoLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val photoFile = result.data?.getStringExtra("filePath")
                Log.d("AccessControl", "Photo File: $photoFile")
                // An OK result without a filePath extra throws here.
                photos.add(photoFile!!)
                photoCount++
                txtPhotoCount.text = getString(R.string.photo_count, photoCount, maxPhotoCount)
                if (photoCount >= maxPhotoCount) {
                    btnTakePhoto.isEnabled = false
                    btnTakePhoto.visibility = View.GONE
                }
            }
        }

        recordVoiceNoteLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // An OK result overwrites the field and hides the button, so no second recording
                // can be started.
                voiceNoteFile = result.data?.getStringExtra("voiceNoteFile")
                Log.d("AccessControl", "Voice Note File: $voiceNoteFile")
                btnRecordVoiceNote.isEnabled = false
                txtVoiceNoteStatus.text = getString(R.string.recorded)
                btnRecordVoiceNote.visibility = View.GONE
            }
        }

        btnRecordVoiceNote.setOnClickListener {
            val intent = Intent(this, RecordVoiceNote::class.java)
            recordVoiceNoteLauncher.launch(intent)
        }

        recordVideoLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // The subtitle path comes from the same result as the video, so the two are stored
                // or left unchanged together.
                videoFile = result.data?.getStringExtra("video")
                videoSubtitleFile = result.data?.getStringExtra("subtitle")
                Log.d("AccessControl", "Video File: $videoFile")
                Log.d("AccessControl", "Subtitle File: $videoSubtitleFile")
                btnRecordVideo.isEnabled = false
                txtVideoStatus.text = getString(R.string.recorded)
                btnRecordVideo.visibility = View.GONE
            }
        }

        btnRecordVideo.setOnClickListener {
            val intent = Intent(this, RecordVideo::class.java)
            recordVideoLauncher.launch(intent)
        }

        // The Exit button and the back gesture both go through confirmExit, so neither leaves the
        // screen without a prompt.
        btnExit.setOnClickListener {
            confirmExit()
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                confirmExit()
            }
        })
    }

    /**
     * Builds the decoded document from the barcode text and raw bytes. Its summary fills the ID
     * field, and the photo view is shown only when a bitmap was decoded. Otherwise the view is
     * hidden, so a rescan without a photo doesn't show the previous one.
     */
    private fun handleIdScan(barcodeString: String, barcodeBytes: ByteArray) {
        visitorId = DecodeIdentificationDocument(barcodeString, barcodeBytes)
        Log.d("AccessControl", "ID: $visitorId")
        edtId.text = visitorId?.summary
        if (visitorId?.photo != null) {
            imgIdPhoto.setImageBitmap(visitorId?.photo)
            imgIdPhoto.visibility = View.VISIBLE
        } else {
            imgIdPhoto.visibility = View.GONE
        }
    }

    /**
     * Fetches the site's access reasons with the device token. The callbacks run on an OkHttp
     * thread, so the list field is written there and only the spinner setup moves to the UI
     * thread.
     */
    private fun getReasons() {
        // State.device must already be set when this activity opens; if it is null, the !! throws
        // here.
        val url = "${Config.BASE_URL}api/device/access-reasons/by-site/${State.device!!.siteId}"
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer ${State.device!!.JWT}")
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                errorOut("Error fetching reasons for entry", e.message.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    // On an HTTP error the body is only logged, and the error screen shows the
                    // status message.
                    val responseString = response.body?.string()
                    Log.e("AccessControl", "Failed to fetch data: $responseString")
                    errorOut("Error fetching reasons", response.message)
                } else {
                    response.body?.let { body ->
                        val gson = Gson()
                        // The data field is serialised back to JSON and read again with a
                        // TypeToken, so it becomes a typed list of AccessReason whatever form the
                        // first parse left it in.
                        val responseBody = gson.fromJson(body.string(), ApiResult::class.java)
                        if (responseBody.success) {
                            val listType = object : TypeToken<List<AccessReason>>() {}.type
                            accessReasonList = gson.fromJson(gson.toJson(responseBody.data), listType)
                            for (reason in accessReasonList) {
                                // Only people-access reasons are shown.
                                if (reason.peopleAccess) reasons.add(reason.reason)
                            }
                            runOnUiThread {
                                setupSpinner(spinReason, reasons)
                            }
                        } else {
                            errorOut("Error fetching reasons", responseBody.message)
                        }
                    }
                }
            }
        })
    }

    /**
     * Mirrors getReasons for destinations, with an extra filter on parentId when filling the
     * spinner.
     */
    private fun getDestinations() {
        val url = "${Config.BASE_URL}api/device/access-destinations/by-site/${State.device!!.siteId}"
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer ${State.device!!.JWT}")
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                errorOut("Error fetching destinations for entry", e.message.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    val responseString = response.body?.string()
                    Log.e("AccessControl", "Failed to fetch data: $responseString")
                    errorOut("Error fetching destinations", response.message)
                } else {
                    response.body?.let { body ->
                        val gson = Gson()
                        val responseBody = gson.fromJson(body.string(), ApiResult::class.java)
                        if (responseBody.success) {
                            val listType = object : TypeToken<List<AccessDestination>>() {}.type
                            // The whole list is kept, including child destinations, for label
                            // matching in the spinner listener.
                            accessDestinationList = gson.fromJson(gson.toJson(responseBody.data), listType)
                            for (destination in accessDestinationList) {
                                // Only top-level destinations with people access are offered.
                                if (destination.peopleAccess && destination.parentId == null) destinations.add(
                                    destination.destination
                                )
                            }
                            runOnUiThread {
                                setupSpinner(spinDestination1, destinations)
                            }
                        } else {
                            errorOut("Error fetching destinations", responseBody.message)
                        }
                    }
                }
            }
        })
    }

    /**
     * Spinner rows use the custom selected-item layout, the drop-down uses the platform list
     * layout, and the popup gets the input-border background.
     */
    private fun setupSpinner(spinner: Spinner, items: List<String>) {
        val adapter = CustomSpinnerAdapter(this, R.layout.custom_spinner_selected_item, items)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.setPopupBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.input_border))
        spinner.adapter = adapter
    }

    /**
     * Deletes captured media, shows the error screen and finishes, so the check-in can't be
     * retried from here.
     */
    private fun errorOut(message: String, messageDetails: String) {
        // Media is deleted first because this activity finishes next, and the paths held in its
        // fields would otherwise be lost with it.
        deleteMedia()
        val intent = Intent(this, Result::class.java).also {
            it.putExtra("state", "error")
            it.putExtra("message", message)
            it.putExtra("messageDetails", messageDetails)
        }
        startActivity(intent)
        finish()
    }

    /**
     * listOfNotNull drops unset paths, missing files are skipped, and a failed delete is only
     * logged. The fields are not cleared, so a later call simply finds nothing left to delete.
     */
    private fun deleteMedia() {
        (listOfNotNull(voiceNoteFile, videoFile, videoSubtitleFile, idPhotoTmpFile) + photos).forEach {
            val file = File(it)
            if (file.exists()) {
                if (file.delete()) {
                    Log.d("AccessControl", "Media file deleted: $it")
                } else {
                    Log.e("AccessControl", "Failed to delete media file: $it")
                }
            }
        }
    }

    /**
     * Checks run in order: the ID scan, then reason, then destination. Each failure shows a toast
     * and restores the submit button.
     */
    private fun submitCheckIn() {
        // The checks read only fields; no network call starts until all three pass.
        if (visitorId == null) {
            Toast.makeText(this, "Please scan ID", Toast.LENGTH_LONG).show()
            btnSubmit.visibility = View.VISIBLE
            return
        }

        if (selectedAccessReason == null) {
            Toast.makeText(this, "Please select a reason for entry", Toast.LENGTH_LONG).show()
            btnSubmit.visibility = View.VISIBLE
            return
        }

        if (selectedAccessDestination == null) {
            Toast.makeText(this, "Please select a destination", Toast.LENGTH_LONG).show()
            btnSubmit.visibility = View.VISIBLE
            return
        }

        // The progress bar stays up until one of the post callbacks hides it.
        progressBar.visibility = View.VISIBLE

        val apiUrl = "${Config.BASE_URL}api/device/people-access-logs"

        // JSONObject.put throws for values it rejects, such as a NaN coordinate. The exception is
        // printed, and whatever was put before it is still sent.
        val jsonData = JSONObject()
        try {
            jsonData.apply {
                put("access_reason_id", selectedAccessReason!!.id)
                put("access_destination_id", selectedAccessDestination!!.id)
                // These are the latest values in State, which ForegroundService updates from GPS;
                // until the first fix they hold whatever State started with.
                put("gps_longitude", State.gpsLong)
                put("gps_latitude", State.gpsLat)
                put("device_id", State.device!!.id)
                put("site_id", State.device!!.siteId)
                // id_number is passed as is, and JSONObject.put with null removes the key, so a
                // missing number leaves it out. The other identity fields fall back to empty
                // strings instead.
                put("id_number", visitorId?.idNumber)
                put("first_name", visitorId?.firstName ?: "")
                put("last_name", visitorId?.surname ?: "")
                put("id_type", visitorId?.idType ?: "")
                put("gender", visitorId?.gender ?: "")
                put("notes", edtNotes.text.toString())
                put("staff_id", State.staff!!.id)
                put("started_at", pacStarted)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // Builds one form in which the JSON travels in the pac_log part and each file follows as
        // its own part.
        val requestBodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("pac_log", jsonData.toString())

        // For example, three photos become the parts photos[0], photos[1] and photos[2], each
        // under its own file name as image/jpeg.
        photos.forEachIndexed { index, photo ->
            val photoFile = File(photo)
            // asRequestBody reads the file when the request is written, so every file must still
            // exist until the call completes; this is why deleteMedia waits for the answer.
            val requestFile = photoFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
            requestBodyBuilder.addFormDataPart("photos[$index]", photoFile.name, requestFile)
        }

        if (visitorId?.photo != null) {
            // The ID bitmap exists only in memory, so it is written to a cache temp file.
            val idPhotoFile = File.createTempFile("id_photo", ".jpg", cacheDir)
            idPhotoTmpFile = idPhotoFile.absolutePath
            // Writes the bitmap as JPEG at quality 100, and use closes the stream even if compress
            // throws.
            FileOutputStream(idPhotoFile).use { visitorId?.photo?.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            val idPhotoRequestFile = idPhotoFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
            requestBodyBuilder.addFormDataPart("id_photo", idPhotoFile.name, idPhotoRequestFile)
        }
        voiceNoteFile?.let {
            val voiceNote = File(it)
            val voiceNoteRequestFile = voiceNote.asRequestBody("audio/3gp".toMediaTypeOrNull())
            requestBodyBuilder.addFormDataPart("voice_note", voiceNote.name, voiceNoteRequestFile)
        }
        videoFile?.let {
            val video = File(it)
            val videoRequestFile = video.asRequestBody("video/mp4".toMediaTypeOrNull())
            requestBodyBuilder.addFormDataPart("video", video.name, videoRequestFile)
        }
        videoSubtitleFile?.let {
            val subtitle = File(it)
            val subtitleRequestFile = subtitle.asRequestBody("text/vtt".toMediaTypeOrNull())
            requestBodyBuilder.addFormDataPart("subtitle", subtitle.name, subtitleRequestFile)
        }

        // The post is authorised with the same device token as the spinner fetches.
        val request = Request.Builder()
            .url(apiUrl)
            .addHeader("Authorization", "Bearer ${State.device!!.JWT}")
            .post(requestBodyBuilder.build())
            .build()

        // Both callbacks run on an OkHttp thread, so view changes go through runOnUiThread, while
        // errorOut and startActivity are called from that thread directly.
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    btnSubmit.visibility = View.VISIBLE
                }
                Log.e("AccessControl", "Check in error: ${e.message}")
                // errorOut finishes the activity, so the restored submit button is visible only
                // until the error screen opens.
                errorOut("Check In Error", e.message.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                }
                // The body is read once, before branching, because an OkHttp body can be consumed
                // only once.
                val responseString = response.body?.string()
                if (!response.isSuccessful) {
                    Log.e("AccessControl", "Check In Error: $responseString")
                    try {
                        // getString throws JSONException when the body isn't JSON or has no
                        // message; that case falls to the generic text with the HTTP code, for
                        // example "response code: 500".
                        val message = responseString?.let { JSONObject(it) }?.getString("message")
                        if (message != null) {
                            errorOut("Server Response", message)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        errorOut("Server Error", "Failed to check in with response code: ${response.code}")
                    }
                } else {
                    Log.d("AccessControl", "Check In Response: $responseString")
                    // On success the activity opens Result in its success state and finishes, and
                    // the media is deleted after that.
                    val intent = Intent(this@CheckInPerson, Result::class.java).also {
                        it.putExtra("state", "success")
                        it.putExtra("message", "Check In Successful")
                        it.putExtra("messageDetails", "")
                    }
                    startActivity(intent)
                    finish()
                    // Deleted only after the server has answered, since the upload streamed from
                    // these files.
                    deleteMedia()
                }
            }
        })
    }

    /** "Yes" deletes the media and returns RESULT_CANCELED to the caller. */
    private fun confirmExit() {
        // setCancelable(false) means neither a tap outside nor back dismisses the dialog; only Yes
        // or No closes it.
        AlertDialog.Builder(this)
            .setTitle("Check In Person")
            .setMessage("Are you sure you want to exit?\nAny unsaved data will be lost.")
            .setPositiveButton("Yes") { _, _ ->
                deleteMedia()
                // An empty Intent goes back with RESULT_CANCELED, so the caller gets no data from
                // an abandoned check-in.
                setResult(RESULT_CANCELED, Intent())
                finish()
            }
            .setNegativeButton("No") { dialog, _ ->
                dialog.dismiss()
            }
            .setCancelable(false)
            .show()
    }
}
