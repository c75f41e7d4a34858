/*
 * Records a vehicle entering a site from a gatehouse device. It collects a scanned ID document, a
 * scanned vehicle licence disc, a reason and a destination from lists fetched from the server, and
 * optional photos, a voice note and a video, then posts everything as one multipart request.
 * onCreate starts both list fetches and registers the activity-result launchers whose callbacks
 * fill visitorId, vehicle, photos, voiceNoteFile, videoFile and videoSubtitleFile. submitCheckIn
 * reads those fields after checking the required ones. OkHttp callbacks run off the main thread,
 * so view changes there go through runOnUiThread. The error, success and confirmed-exit paths each
 * call deleteMedia to remove captured files.
 */
package za.co.pelvazo.selfhosted.app.access

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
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
import za.co.pelvazo.selfhosted.app.helper.SAVehicleLicense
import za.co.pelvazo.selfhosted.app.scan.ScanWrapper
import za.co.pelvazo.selfhosted.app.ui.media.RecordVideo
import za.co.pelvazo.selfhosted.app.ui.media.RecordVoiceNote
import za.co.pelvazo.selfhosted.app.ui.media.TakePhoto
import za.co.pelvazo.selfhosted.app.ui.views.Result

/**
 * One check-in per activity instance: its captured state lives only in the fields below and ends
 * with finish().
 */
class CheckInVehicle : AppCompatActivity() {

    /**
     * Each view is looked up on first use, so none of these may be touched before setContentView
     * runs in onCreate.
     */
    private val progressBar: ProgressBar by lazy { findViewById(R.id.progressBar) }
    private val btnScanID: Button by lazy { findViewById(R.id.btnScanID) }
    private val btnScanVehicle: Button by lazy { findViewById(R.id.btnScanVehicle) }
    private val imgIdPhoto: ImageView by lazy { findViewById(R.id.imgIdPhoto) }
    private val btnSubmit: Button by lazy { findViewById(R.id.btnSubmit) }
    private val btnExit: Button by lazy { findViewById(R.id.btnExit) }
    private val spinReason: Spinner by lazy { findViewById(R.id.spinReason) }
    private val spinDestination1: Spinner by lazy { findViewById(R.id.spinDestination1) }
    private val spinDestination2: Spinner by lazy { findViewById(R.id.spinDestination2) }
    private val spinDestination3: Spinner by lazy { findViewById(R.id.spinDestination3) }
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
     * Assigned in onCreate; registerForActivityResult must be called before the activity reaches
     * STARTED, so these cannot be registered later, e.g. inside a click handler.
     */
    private lateinit var vehicleBarcodeLauncher: ActivityResultLauncher<Intent>
    private lateinit var idBarcodeLauncher: ActivityResultLauncher<Intent>
    private lateinit var takePhotoLauncher: ActivityResultLauncher<Intent>
    private lateinit var recordVoiceNoteLauncher: ActivityResultLauncher<Intent>
    private lateinit var recordVideoLauncher: ActivityResultLauncher<Intent>

    /**
     * Null until an ID barcode is scanned; a later scan replaces it, and submitCheckIn refuses to
     * post while it is null.
     */
    private var visitorId: DecodeIdentificationDocument? = null
    /**
     * Stays null until a licence that passes isValid is scanned; an invalid scan never clears an
     * earlier valid one.
     */
    private var vehicle: SAVehicleLicense? = null

    /**
     * The full server lists, kept so a spinner's selected text can be mapped back to its object by
     * exact name; with duplicate names, find returns the first match.
     */
    private var accessReasonList: List<AccessReason> = emptyList()
    private var accessDestinationList: List<AccessDestination> = emptyList()

    /**
     * Spinner labels; index 0 is the placeholder. Choosing it finds no matching object, so the
     * selection becomes null and submitCheckIn blocks.
     */
    private val reasons: MutableList<String> = mutableListOf("Select Reason")
    private val destinations: MutableList<String> = mutableListOf("Select Destination")

    /**
     * Photo paths in capture order; photoCount grows with every added path, so it always equals
     * photos.size.
     */
    private val photos: MutableList<String> = mutableListOf()
    private var photoCount = 0
    /**
     * Upper limit for photoCount, taken from Config when the activity is created.
     */
    private var maxPhotoCount = Config.MAX_PHOTOS

    /**
     * Null means no voice note; only one can be recorded because the button is hidden after a
     * successful result.
     */
    private var voiceNoteFile: String? = null

    private var videoFile: String? = null
    private var videoSubtitleFile: String? = null
    /**
     * Set only in submitCheckIn when the ID carries a photo, so deleteMedia can remove that
     * temporary JPEG.
     */
    private var idPhotoTmpFile: String? = null

    /**
     * Chosen via the spinner listeners; null until a real, non-placeholder item is selected.
     */
    private var selectedAccessReason: AccessReason? = null
    private var selectedAccessDestination: AccessDestination? = null

    /**
     * UTC instant in ISO-8601 form, fixed when this activity instance is created and sent as
     * started_at, so it marks when the check-in began, not when it was submitted.
     */
    private val vacStarted = Instant.now().toString()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_in_vehicle)

        // Both requests run asynchronously; the spinners get adapters only when each response
        // arrives, and a failure ends the activity via errorOut.
        getReasons()
        getDestinations()
        // Only the first destination spinner is used here; the other two stay hidden.
        spinDestination2.visibility = View.GONE
        spinDestination3.visibility = View.GONE

        // On RESULT_OK the scanner's "barcode" extra is passed on; the scan button is re-enabled
        // whatever the result code.
        vehicleBarcodeLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val barcode = result.data?.getStringExtra("barcode")
                // A successful result must include the "barcode" extra, or the !! throws.
                handleVehicleScan(barcode!!)
            }
            btnScanVehicle.isEnabled = true
        }

        btnScanVehicle.setOnClickListener {
            val scan = Intent(this, ScanWrapper::class.java)
            vehicleBarcodeLauncher.launch(scan)
        }

        // The ID decoder needs both the text form and the raw bytes of the same barcode.
        idBarcodeLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val barcode = result.data?.getStringExtra("barcode")
                val barcodeBytes = result.data?.getByteArrayExtra("barcodeBytes")
                handleIdScan(barcode!!, barcodeBytes!!)
            }
            btnScanID.isEnabled = true
        }

        btnScanID.setOnClickListener {
            val scan = Intent(this, ScanWrapper::class.java)
            idBarcodeLauncher.launch(scan)
        }

        // Hiding the button stops a second tap from starting a second upload; submitCheckIn shows
        // it again if validation fails.
        btnSubmit.setOnClickListener {
            Log.d("GatehouseApp", "Submit button clicked")
            btnSubmit.visibility = View.GONE
            submitCheckIn()
        }

        spinReason.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: android.view.View, position: Int, id: Long) {
                // Spinner items are plain strings from reasons, so the cast holds; the placeholder
                // resolves to null.
                val selectedReason = parent.getItemAtPosition(position) as String
                selectedAccessReason = accessReasonList.find { it.reason == selectedReason }
                Log.d("GatehouseApp", "Select a reason for entry: $selectedAccessReason")
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                Log.d("GatehouseApp", "Nothing selected")
            }
        }

        spinDestination1.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: android.view.View, position: Int, id: Long) {
                val selectedDestination = parent.getItemAtPosition(position) as String
                // Only top-level vehicle destinations appear in the spinner, but the lookup runs
                // over the full list.
                selectedAccessDestination = accessDestinationList.find { it.destination == selectedDestination }
                Log.d("GatehouseApp", "Select a reason for entry: $selectedAccessReason")
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                Log.d("GatehouseApp", "Nothing selected")
            }
        }

        Log.d("GatehouseApp", "Current UTC time in ISO 8601 format: $vacStarted")

        // The listener refers to takePhotoLauncher, which is assigned a few lines below; that is
        // fine because a click can only happen after onCreate returns.
        btnTakePhoto.setOnClickListener {
            val intent = Intent(this, TakePhoto::class.java)
            takePhotoLauncher.launch(intent)
        }

        // A cancelled capture changes nothing. Each successful one adds one path; e.g. with a
        // limit of 3, the third photo sets photoCount to 3 and the button disappears.
        takePhotoLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val photoFile = result.data?.getStringExtra("filePath")
                Log.d("GatehouseApp", "Photo File: $photoFile")
                photos.add(photoFile!!)
                photoCount++
                txtPhotoCount.text = getString(R.string.photo_count, photoCount, maxPhotoCount)
                if (photoCount >= maxPhotoCount) {
                    btnTakePhoto.isEnabled = false
                    btnTakePhoto.visibility = View.GONE
                }
            }
        }

        // A cancelled recording leaves voiceNoteFile untouched; a successful one stores the path
        // and hides the button so no second note can be made.
        recordVoiceNoteLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                voiceNoteFile = result.data?.getStringExtra("voiceNoteFile")
                Log.d("GatehouseApp", "Voice Note File: $voiceNoteFile")
                btnRecordVoiceNote.isEnabled = false
                txtVoiceNoteStatus.text = getString(R.string.recorded)
                btnRecordVoiceNote.visibility = View.GONE
            }
        }

        btnRecordVoiceNote.setOnClickListener {
            val intent = Intent(this, RecordVoiceNote::class.java)
            recordVoiceNoteLauncher.launch(intent)
        }

        // Stores the video and subtitle paths separately; a missing extra leaves that field null,
        // and submitCheckIn then skips that part.
        recordVideoLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                videoFile = result.data?.getStringExtra("video")
                videoSubtitleFile = result.data?.getStringExtra("subtitle")
                Log.d("GatehouseApp", "Video File: $videoFile")
                Log.d("GatehouseApp", "Subtitle File: $videoSubtitleFile")
                btnRecordVideo.isEnabled = false
                txtVideoStatus.text = getString(R.string.recorded)
                btnRecordVideo.visibility = View.GONE
            }
        }

        btnRecordVideo.setOnClickListener {
            val intent = Intent(this, RecordVideo::class.java)
            recordVideoLauncher.launch(intent)
        }

        btnExit.setOnClickListener {
            confirmExit()
        }

        // Back navigation goes through the same confirmation as the Exit button, so captured media
        // is only deleted once the user confirms.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                confirmExit()
            }
        })

    }

    /**
     * Each scan replaces the previous visitor, so the shown summary and photo always belong to the
     * ID that will be submitted.
     */
    private fun handleIdScan(barcodeString: String, barcodeBytes: ByteArray) {
        visitorId = DecodeIdentificationDocument(barcodeString, barcodeBytes)
        Log.d("GatehouseApp", "ID: $visitorId")
        edtId.text = visitorId?.summary
        // The photo is optional; with no decoded bitmap the image view is hidden rather than left
        // showing an earlier visitor's photo.
        if (visitorId?.photo != null) {
            imgIdPhoto.setImageBitmap(visitorId?.photo)
            imgIdPhoto.visibility = View.VISIBLE
        } else {
            imgIdPhoto.visibility = View.GONE
        }
    }

    private fun handleVehicleScan(barcodeString: String) {
        // Anything that is empty or does not begin with '%' is rejected before parsing, and
        // vehicle keeps its previous value.
        if (barcodeString.isEmpty() || !barcodeString.startsWith('%')) {
            Log.d("GatehouseApp", "Invalid vehicle barcode $barcodeString")
            Toast.makeText(this, "Invalid vehicle barcode", Toast.LENGTH_LONG)
                .show()
            return
        }

        // Only a licence that passes isValid replaces the stored vehicle, so the vehicle that
        // submitCheckIn sends is always the one whose summary is shown.
        vehicle = SAVehicleLicense(barcodeString).takeIf { it.isValid } ?: vehicle
        // When an invalid disc follows a valid one, the earlier summary and colour remain and no
        // message is shown.
        if (vehicle?.isValid == true) {
            edtVehicle.text = vehicle!!.summary
            // The colour depends only on whether the summary text contains "Expired".
            if (edtVehicle.text.contains("Expired")) {
                // turn the vehicle text red
                edtVehicle.setTextColor(Color.RED)
            } else {
                // a text view's default colour, for a disc scanned after an expired one
                edtVehicle.setTextColor(TextView(this).textColors)
            }
        }
    }

    /**
     * GET request authorised with the device's bearer token; State.device must already be set or
     * the !! throws before any request is sent.
     */
    private fun getReasons() {
        val url = "${Config.BASE_URL}api/device/access-reasons/by-site/${State.device!!.siteId}"
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer ${State.device!!.JWT}")
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                errorOut(
                    "Error fetching reasons for entry",
                    e.message.toString()
                )
            }

            // A non-2xx status, an unsuccessful ApiResult or a network failure all end the
            // activity through errorOut.
            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    val responseString = response.body?.string()
                    Log.e("GatehouseApp", "Failed to fetch data: $responseString")
                    errorOut(
                        "Error fetching reasons",
                        response.message
                    )
                } else {
                    // A successful response with no body leaves the reason spinner without an
                    // adapter.
                    response.body?.let { body ->
                        val responseString = body.string()
                        val gson = Gson()
                        // The reply is an ApiResult envelope; data is serialised again and
                        // reparsed with a TypeToken so each element becomes an AccessReason
                        // instead of the generic form Gson gives an untyped field.
                        val responseBody = gson.fromJson(responseString, ApiResult::class.java)
                        if (responseBody.success) {
                            val listType = object : TypeToken<List<AccessReason>>() {}.type
                            val apiData = gson.toJson(responseBody.data)
                            accessReasonList = gson.fromJson(apiData, listType)
                            // Only reasons with vehicleAccess become spinner items, appended after
                            // the placeholder; accessReasonList still holds every reason.
                            for (reason in accessReasonList) {
                                if (reason.vehicleAccess) reasons.add(reason.reason)
                            }

                            // Adapters may only be set on the main thread, and this callback runs
                            // on an OkHttp thread.
                            runOnUiThread {
                                setupReasonSpinner()
                            }
                        } else {
                            errorOut(
                                "Error fetching reasons",
                                responseBody.message
                            )
                        }
                    }
                }
            }
        })
    }

    /**
     * CustomSpinnerAdapter wraps the reasons list itself, which is filled before this runs, so the
     * placeholder stays at position 0.
     */
    private fun setupReasonSpinner() {
        val adapter = CustomSpinnerAdapter(
            this, R.layout.custom_spinner_selected_item, reasons
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinReason.setPopupBackgroundDrawable(ContextCompat.getDrawable(
            this,
            R.drawable.input_border
        ))
        spinReason.adapter = adapter
    }


    /**
     * Same request and envelope handling as getReasons, against the destinations endpoint.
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
                errorOut(
                    "Error fetching destinations for entry",
                    e.message.toString()
                )
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    val responseString = response.body?.string()
                    Log.e("GatehouseApp", "Failed to fetch data: $responseString")
                    errorOut(
                        "Error fetching destinations",
                        response.message
                    )
                } else {
                    response.body?.let { body ->
                        val responseString = body.string()
                        val gson = Gson()
                        val responseBody = gson.fromJson(responseString, ApiResult::class.java)
                        if (responseBody.success) {
                            val listType = object : TypeToken<List<AccessDestination>>() {}.type
                            val apiData = gson.toJson(responseBody.data)
                            accessDestinationList = gson.fromJson(apiData, listType)
                            for (destination in accessDestinationList) {
                                // Keeps only destinations that allow vehicles and have no parent,
                                // e.g. a child entry with parentId set is left out of the spinner.
                                if (destination.vehicleAccess && destination.parentId == null) destinations.add(
                                    destination.destination
                                )
                            }

                            runOnUiThread {
                                setupDestinationSpinner()
                            }
                        } else {
                            errorOut(
                                "Error fetching destinations",
                                responseBody.message
                            )
                        }
                    }
                }
            }
        })
    }

    /**
     * Like setupReasonSpinner, this must run on the main thread after destinations has been
     * filled.
     */
    private fun setupDestinationSpinner() {
        val adapter = CustomSpinnerAdapter(this, R.layout.custom_spinner_selected_item, destinations)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinDestination1.setPopupBackgroundDrawable(ContextCompat.getDrawable(
            this,
            R.drawable.input_border
        ))
        spinDestination1.adapter = adapter
    }

    /**
     * Called from OkHttp threads as well as the main thread; it discards captured media, hands the
     * messages to Result with state "error" and closes this screen.
     */
    private fun errorOut(message: String, messageDetails: String) {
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
     * The fields are not cleared, so a repeated call finds the files already gone and, thanks to
     * the exists checks, logs nothing for them.
     */
    private fun deleteMedia() {
        // The temporary ID photo is deleted without an existence check or logging.
        idPhotoTmpFile?.let { File(it).delete() }
        voiceNoteFile?.let {
            val file = File(it)
            if (file.exists()) {
                if (file.delete()) {
                    Log.d("GatehouseApp", "Voice note file deleted: $voiceNoteFile")
                } else {
                    Log.e("GatehouseApp", "Failed to delete voice note file: $voiceNoteFile")
                }
            }
        }
        videoFile?.let {
            val file = File(it)
            if (file.exists()) {
                if (file.delete()) {
                    Log.d("GatehouseApp", "Video file deleted: $videoFile")
                } else {
                    Log.e("GatehouseApp", "Failed to delete video file: $videoFile")
                }
            }
        }
        videoSubtitleFile?.let {
            val file = File(it)
            if (file.exists()) {
                if (file.delete()) {
                    Log.d("GatehouseApp", "Video subtitle file deleted: $videoSubtitleFile")
                } else {
                    Log.e("GatehouseApp", "Failed to delete video subtitle file: $videoSubtitleFile")
                }
            }
        }
        photos.forEach {
            val file = File(it)
            if (file.exists()) {
                if (file.delete()) {
                    Log.d("GatehouseApp", "Photo file deleted: $it")
                } else {
                    Log.e("GatehouseApp", "Failed to delete photo file: $it")
                }
            }
        }
    }

    /**
     * Checks run in a fixed order: ID and vehicle, then reason, then destination. Each failure
     * shows a toast, brings back the Submit button hidden by the click handler, and returns before
     * any network work.
     */
    private fun submitCheckIn() {
        Log.d("GatehouseApp", "Submit button clicked")
        if (visitorId == null || vehicle == null) {
            Toast.makeText(this, "Please scan ID and vehicle", Toast.LENGTH_LONG).show()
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

        progressBar.visibility = View.VISIBLE

        val apiUrl = "${Config.BASE_URL}api/device/vehicle-access-logs"

        // The check-in record sent as the vac_log form field; its keys are what the server reads.
        val jsonData = JSONObject()
        try {
            jsonData.apply {
                put("access_reason_id", selectedAccessReason!!.id)
                put("access_destination_id", selectedAccessDestination!!.id)
                put("gps_longitude", State.gpsLong)
                put("gps_latitude", State.gpsLat)
                put("device_id", State.device!!.id)
                put("site_id", State.device!!.siteId)
                // org.json drops a key whose value is null, so id_number is left out when the ID
                // has no number, while the other ID fields fall back to an empty string.
                put("id_number", visitorId?.idNumber)
                put("first_name", visitorId?.firstName ?: "")
                put("last_name", visitorId?.surname ?: "")
                put("id_type", visitorId?.idType ?: "")
                put("gender", visitorId?.gender ?: "")
                put("notes", edtNotes.text.toString())
                // State.staff must be set, or the !! throws here.
                put("staff_id", State.staff!!.id)
                put("registration", vehicle!!.vehicleRegistration)
                put("make", vehicle!!.vehicleMake)
                put("model", vehicle!!.vehicleModel)
                put("colour", vehicle!!.vehicleColour)
                put("vin", vehicle!!.vehicleVin)
                put("license_expiry", vehicle!!.licenseExpiry)
                put("started_at", vacStarted)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // Form multipart: the JSON travels as a text part and each media file as a file part named
        // after its file.
        val requestBodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("vac_log", jsonData.toString())

        // Parts are numbered by capture order, e.g. two photos give photos[0] and photos[1].
        photos.forEachIndexed { index, photo ->
            val photoFile = File(photo)
            val requestFile = photoFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
            requestBodyBuilder.addFormDataPart(
                "photos[$index]",
                photoFile.name,
                requestFile
            )
        }

        if (visitorId?.photo != null) {
            // The ID bitmap exists only in memory, so it is written as a full-quality JPEG into
            // cacheDir; its path is stored first so deleteMedia can remove it.
            val idPhotoFile = File.createTempFile("id_photo", ".jpg", cacheDir)
            idPhotoTmpFile = idPhotoFile.absolutePath
            FileOutputStream(idPhotoFile).use { visitorId?.photo?.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            val idPhotoRequestFile = idPhotoFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
            requestBodyBuilder.addFormDataPart("id_photo", idPhotoFile.name, idPhotoRequestFile)
        }
        // Each optional recording becomes a part only when its path is set, with a media type
        // fixed by its kind.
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

        val requestBody = requestBodyBuilder.build()

        val request = Request.Builder()
            .url(apiUrl)
            .addHeader("Authorization", "Bearer ${State.device!!.JWT}")
            .post(requestBody)
            .build()

        val client = OkHttpClient()
        // The body streams from the files when OkHttp sends it, so they must stay on disk until
        // the call finishes; deleteMedia runs only in the callbacks.
        client.newCall(request).enqueue(object : Callback {
            // The progress bar and button are restored, but errorOut then closes the screen
            // anyway.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    btnSubmit.visibility = View.VISIBLE
                }
                Log.e("GatehouseApp", "Check in error: ${e.message}")
                errorOut("Check In Error", e.message.toString())
            }

            // Any non-2xx status is treated as a failure, even if a body came back.
            override fun onResponse(call: Call, response: Response) {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    btnSubmit.isEnabled = true
                }
                if (!response.isSuccessful) {
                    val responseString = response.body?.string()
                    Log.e("GatehouseApp", "Checkout Error: $responseString")
                    try {
                        // The server's "message" string becomes the error detail; a body that is
                        // not JSON or lacks "message" throws JSONException and falls back to the
                        // generic text with the status code.
                        val message = responseString?.let { JSONObject(it) }?.getString("message")
                        if (message != null) {
                            errorOut("Server Response", message)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        errorOut(
                            "Server Error",
                            "Failed to check out with response code: ${response.code}"
                        )
                    }
                } else {
                    // On success the "data" value is only logged; a body that cannot be parsed is
                    // printed and the flow still reports success.
                    response.body?.let { body ->
                        val responseString = body.string()
                        Log.d("GatehouseApp", "Check In Response: $responseString")
                        try {
                            val logId =
                                JSONObject(responseString).getString("data")
                            Log.e("GatehouseApp", "Log ID: $logId")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    } ?: Log.e("GatehouseApp", "No response body")
                    // Result is opened with state "success" whatever the body contained.
                    val intent = Intent(this@CheckInVehicle, Result::class.java).also {
                        it.putExtra("state", "success")
                        it.putExtra("message", "Check In Successful")
                        it.putExtra("messageDetails", "")
                    }
                    startActivity(intent)
                    finish()
                    deleteMedia()
                }
            }
        })
    }

    /**
     * Cancelling is disabled, so the dialog closes only through Yes or No; Yes deletes captured
     * media and returns RESULT_CANCELED, and No keeps everything in place.
     */
    private fun confirmExit() {
        val alertDialog = AlertDialog.Builder(this).apply {
            setTitle("Check In Vehicle")
            setMessage("Are you sure you want to exit?\nAny unsaved data will be lost.")
            setPositiveButton("Yes") { _, _ ->
                deleteMedia()
                val returnIntent = Intent()
                setResult(RESULT_CANCELED, returnIntent)
                finish()
            }
            setNegativeButton("No") { dialog, _ ->
                dialog.dismiss()
            }
            setCancelable(false)
        }
        alertDialog.show()
    }
}
