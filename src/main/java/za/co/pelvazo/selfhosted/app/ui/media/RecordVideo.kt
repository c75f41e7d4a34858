/*
 * Records one video clip with the legacy Camera and MediaRecorder APIs and, next to it, writes an
 * SRT subtitle file with one one-second cue per tick holding the device name, a timestamp and the
 * GPS position from State. The SurfaceHolder callbacks open the camera and keep its preview on the
 * SurfaceView. The first record press hands the unlocked camera to a MediaRecorder and starts a
 * CountDownTimer capped at maxMilliSeconds. Each tick refreshes the countdown and overlay and
 * appends a cue, while onFinish closes the subtitle writer and relocks the camera. A second press
 * returns both file paths as a RESULT_OK result, and a confirmed Cancel deletes both files.
 */
package za.co.pelvazo.selfhosted.app.ui.media

import android.content.Intent
import android.graphics.Color
import android.hardware.Camera
import android.media.MediaRecorder
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.format.DateFormat
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.Date
import za.co.pelvazo.selfhosted.app.Config
import za.co.pelvazo.selfhosted.app.R
import za.co.pelvazo.selfhosted.app.State

class RecordVideo : AppCompatActivity(), SurfaceHolder.Callback {
    /**
     * The timestamp is taken once, when the activity object is built, so the video and subtitle
     * names share it and differ only by extension.
     */
    private val name = DateFormat.format("yyyyMMddkkmmss", Date()).toString()
    private val imei = State.device?.imei
    private val fileNameVideo = "video_" + imei + "_" + name + ".mp4"
    private val fileNameSubtitle = "video_" + imei + "_" + name + ".srt"
    private val btnRecord: Button by lazy {
        this.findViewById<Button>(R.id.btnRecord)
    }
    private val btnCancel: Button by lazy {
        this.findViewById<Button>(R.id.btnCancel)
    }
    private val txtDetails: TextView by lazy {
        this.findViewById<TextView>(R.id.txtDetails)
    }
    private val txtOverlay: TextView by lazy {
        this.findViewById<TextView>(R.id.txtOverlay)
    }
    /**
     * mediaRecorder is non-null only from the start press until stopAndReleaseRecorder, and
     * surfaceDestroyed and onDestroy use that to tell whether a recording is live.
     */
    private var mediaRecorder: MediaRecorder? = null
    private var camera: Camera? = null
    private var recording = false
    /**
     * Counts timer ticks, which means whole seconds recorded, and also serves as the SRT cue
     * index.
     */
    private var duration = 0L
    private var timer: CountDownTimer? = null
    private lateinit var fileVideo: File
    private lateinit var fileSubtitle: File
    private var createdDate = ""
    /**
     * Config.VIDEO_MAX_MINUTES in ms. This caps both the recorder and the countdown.
     */
    private val maxMilliSeconds = Config.VIDEO_MAX_MINUTES * 60 * 1000L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        val surfaceView = this.findViewById<SurfaceView>(R.id.svRecording)
        val surfaceHolder = surfaceView.holder
        surfaceHolder.addCallback(this)
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
        // finish() only schedules the close, so the rest of onCreate still runs and the file
        // fields are still assigned.
        if (State.device == null || State.staff == null) {
            Toast.makeText(this, "Device or user not found", Toast.LENGTH_LONG).show()
            this.finish()
        }
        // Both files go in the app's private files directory.
        fileVideo = File(this.applicationContext.filesDir, fileNameVideo)
        fileSubtitle = File(this.applicationContext.filesDir, fileNameSubtitle)
        btnRecord.setOnClickListener(handleRecording)
        btnCancel.setOnClickListener(cancelRecording)
        txtDetails.text = getString(R.string.click_record_to_start_recording)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        val myVideoView = this.findViewById<SurfaceView>(R.id.svRecording)
        try {
            // The camera is opened here rather than in onCreate because the preview needs a live
            // surface, and it stays open until surfaceDestroyed or onDestroy.
            camera = Camera.open()
            camera!!.setPreviewDisplay(myVideoView.holder)
            camera!!.startPreview()
            val params = camera!!.parameters
            params.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        if (holder.surface == null) { // preview surface does not exist
            return
        }

        // The preview is stopped before the display is re-pointed at the changed surface, and any
        // failure is only logged.
        try {
            camera?.stopPreview()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            camera?.setPreviewDisplay(holder)
            camera?.startPreview()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Release the camera when the surface goes away so it can be opened again later. While
        // recording the recorder holds it, and onDestroy releases both.
        if (mediaRecorder != null) return
        camera?.stopPreview()
        camera?.release()
        camera = null
    }

    /**
     * stop() throws when nothing has been recorded yet, or when the recorder already stopped at
     * its limit; the recorder is released and cleared after it either way.
     */
    private fun stopAndReleaseRecorder() {
        try {
            mediaRecorder!!.stop()
        } catch (e: RuntimeException) {
            e.printStackTrace()
        }
        mediaRecorder!!.release()
        mediaRecorder = null
    }

    /** Leaving while recording (Back) ends the recording as Stop does, then frees the camera. */
    override fun onDestroy() {
        if (mediaRecorder != null) {
            stopAndReleaseRecorder()
            // cancel() keeps the timer from calling onFinish, so onFinish is called by hand to
            // close the subtitle writer and relock the camera.
            timer?.cancel()
            timer?.onFinish()
        }
        camera?.release()
        camera = null
        super.onDestroy()
    }

    private val cancelRecording = View.OnClickListener {
        AlertDialog.Builder(this)
            .setTitle("Leave Recording?")
            .setMessage("Are you sure you want to leave recording, any recorded video will be deleted?")
            .setPositiveButton("Yes") { dialog, which ->
                if (recording) {
                    // The recorder is stopped first so neither file is still being written when it
                    // is deleted below.
                    stopAndReleaseRecorder()
                    timer?.cancel()
                    timer?.onFinish()
                }
                if (fileVideo.exists()) {
                    fileVideo.delete()
                }
                if (fileSubtitle.exists()) {
                    fileSubtitle.delete()
                }
                finish()
            }
            .setNegativeButton("No") { dialog, _ ->
                // Dismiss the dialog
                dialog.dismiss()
            }
            .setCancelable(false)
            .show()
    }

    private val handleRecording = View.OnClickListener {
        if (recording) {
            // Disabled so a second tap cannot run the stop path again while finish is pending.
            btnRecord.isEnabled = false
            try {
                stopAndReleaseRecorder()
                // Relocking after the recorder is released takes the camera back from the media
                // service.
                camera?.lock()
                timer?.cancel()
                // Runs onFinish by hand because cancel() suppresses it, which closes the subtitle
                // writer.
                timer?.onFinish()
            } catch (e: RuntimeException) {
                e.printStackTrace()
            }
            // The caller reads the absolute paths under the "video" and "subtitle" keys.
            val returnIntent = Intent()
            returnIntent.putExtra("video", fileVideo.absolutePath)
            returnIntent.putExtra("subtitle", fileSubtitle.absolutePath)
            setResult(RESULT_OK, returnIntent)
            finish()
        } else {
            createdDate = DateFormat.format("yyyy-MM-dd kk:mm:ss", Date()).toString().trimIndent()
            btnRecord.setText(R.string.fa_stop)
            btnRecord.setTextColor(Color.BLACK)
            // The button is hidden for 3000 ms after start, so no stop press can arrive in the
            // first three seconds.
            btnRecord.visibility = View.INVISIBLE
            Handler().postDelayed({ btnRecord.visibility = View.VISIBLE }, 3000)
            // Opened in append mode, and the writer is captured by the timer below and closed only
            // in its onFinish.
            val subtitleFileOutput = FileOutputStream(fileSubtitle, true)
            val subtitleWriter = OutputStreamWriter(subtitleFileOutput)
            mediaRecorder = MediaRecorder()
            // unlock must come before setCamera so the recorder can use the camera, and the calls
            // below follow MediaRecorder's required order: sources, output format, encoders and
            // sizes, output file, limits, prepare, start.
            camera?.unlock()
            // Set sources
            mediaRecorder!!.setCamera(camera)
            mediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder!!.setVideoSource(MediaRecorder.VideoSource.CAMERA)
            mediaRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder!!.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            mediaRecorder!!.setVideoSize(Config.RESOLUTION_WIDTH, Config.RESOLUTION_HEIGHT)
            mediaRecorder!!.setVideoEncodingBitRate(Config.VIDEO_BITRATE)
            mediaRecorder!!.setVideoFrameRate(Config.VIDEO_FRAME_RATE)
            mediaRecorder!!.setOutputFile(fileVideo.absolutePath)
            // With VIDEO_MAX_MINUTES = 10, maxMilliSeconds is 600000, which fits in Int without
            // loss.
            mediaRecorder!!.setMaxDuration(maxMilliSeconds.toInt())
            // 5 * 1000 * 1000 * 100 is 500,000,000 bytes, worked out in Int and then widened, and
            // it stays below Int.MAX_VALUE.
            mediaRecorder!!.setMaxFileSize((5 * 1000 * 1000 * 100).toLong())
            mediaRecorder!!.prepare()
            mediaRecorder!!.start()
            recording = true
            // The 1000 ms interval makes each tick one second of video and one SRT cue.
            timer = object : CountDownTimer(maxMilliSeconds, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    duration++
                    // millis to minutes:seconds "%02d:%02d"
                    val millis = millisUntilFinished / 1000
                    var minutes = (millis / 60).toString()
                    var seconds = "" + millis % 60

                    // trimIndent removes the raw string's blank first and last lines and its
                    // indent, leaving only the timestamp.
                    val dateTimeStamp = """
                        ${DateFormat.format("yyyy-MM-dd kk:mm:ss", Date())}
                        """.trimIndent()
                    if (minutes.length == 1) {
                        minutes = "0$minutes"
                    }
                    if (seconds.length == 1) {
                        seconds = "0$seconds"
                    }
                    txtDetails.text = "Max time remaining: $minutes:$seconds"
                    Log.d("Pelvazo", "Max time remaining: $minutes:$seconds")
                    val gpsLat = State.gpsLat
                    val gpsLong = State.gpsLong
                    // This local name shadows the class-level file timestamp and holds the device
                    // name.
                    val name = State.device!!.name
                    val detail =  "$name $dateTimeStamp $gpsLat $gpsLong"
                    txtOverlay.text = detail
                    var endSeconds = "0"
                    var endMinutes = "00"
                    var startSeconds = "0"
                    var startMinutes = "00"
                    // Each cue covers the second just recorded, from duration - 1 to duration, so
                    // duration 7 gives "00:00:06,000 --> 00:00:07,000".
                    if (duration < 60) {
                        endSeconds = duration.toString()
                        startSeconds = "" + (duration - 1)
                        if (endSeconds.length == 1) {
                            endSeconds = "0$endSeconds"
                        }
                        if (startSeconds.length == 1) {
                            startSeconds = "0$startSeconds"
                        }
                    } else {
                        // Example: duration 75 gives end "01":"15" and, from the else branch
                        // below, start "01":"14".
                        endMinutes = "" + duration / 60
                        if (endMinutes.length == 1) {
                            endMinutes = "0$endMinutes"
                        }
                        endSeconds = "" + duration % 60
                        if (endSeconds.length == 1) {
                            endSeconds = "0$endSeconds"
                        }
                        // At an exact minute the start moves back into the previous minute, so
                        // duration 120 ends at "02":"00" and starts at second 59 of minute 1.
                        if (duration % 60 == 0L) {
                            startMinutes = "" + (duration / 60 - 1)
                            startSeconds = "59"
                        } else {
                            startMinutes = endMinutes
                            startSeconds = "" + ((duration % 60) - 1)
                            if (startSeconds.length == 1) {
                                startSeconds = "0$startSeconds"
                            }
                        }
                    }
                    val pattern = "00:$startMinutes:$startSeconds,000 --> 00:$endMinutes:$endSeconds,000"
                    // Each SRT cue is its index, the time range and the overlay text, and the
                    // "\n\n" written below adds the blank line that separates cues.
                    val subtitle = """
                        $duration
                        $pattern
                        $name $dateTimeStamp $gpsLat $gpsLong
                        """.trimIndent()
                    subtitleWriter.write(subtitle + "\n\n")
                }

                override fun onFinish() {
                    // This runs when the countdown reaches maxMilliSeconds, the same limit the
                    // recorder stops itself at through setMaxDuration, or when it is called by
                    // hand after cancel(). The button then reads Save, and because recording is
                    // still true the next press takes the stop branch.
                    subtitleWriter.close()
                    btnRecord.setText(R.string.fa_save)
                    btnRecord.setTextColor(Color.BLUE)
                    txtDetails.text = getString(R.string.click_save_or_exit)
                    camera?.lock()
                }
            }
            timer!!.start()
        }
    }
}
