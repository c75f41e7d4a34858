/*
 * Records a voice note from the microphone into an AAC-in-3GP file in app-private storage, lets
 * the user play it back, and returns its path to the calling activity. The file, recorder and
 * player fields are shared by the button listeners, which enable and disable each other so the
 * buttons on offer follow the record, stop and play cycle. Record creates and starts a
 * MediaRecorder. Stop releases whichever recorder or player is held, and Play creates a
 * MediaPlayer whose completion listener restores the buttons. Save returns RESULT_OK with the
 * path, while Exit and Back ask for confirmation, release both, delete the file and return
 * RESULT_CANCELED.
 */
package za.co.pelvazo.selfhosted.app.ui.media

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import za.co.pelvazo.selfhosted.app.R
import java.io.File
import java.io.IOException

class RecordVoiceNote : AppCompatActivity() {
    // UI references.
    private val txtStatus: TextView by lazy { findViewById(R.id.txtStatus) }
    private val btnRecord: Button by lazy { findViewById(R.id.btnRecord) }
    private val btnStop: Button by lazy { findViewById(R.id.btnStop) }
    private val btnPlay: Button by lazy { findViewById(R.id.btnPlay) }
    private val btnExit: Button by lazy { findViewById(R.id.btnExit) }
    private val btnSave: Button by lazy { findViewById(R.id.btnSave) }
    /**
     * Built once per activity instance from the clock, so recording again before leaving writes to
     * the same file, e.g. a clock of 123 gives "recording_123.3gp".
     */
    private val fileName = "recording_" + System.currentTimeMillis() + ".3gp"
    private var file: File? = null
    private var myAudioRecorder: MediaRecorder? = null
    private var mediaPlayer: MediaPlayer? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_record_voice_note)

        // Create file path
        file = File(applicationContext.filesDir, fileName)
        // Until a recording exists only Record and Exit are usable.
        btnStop.isEnabled = false
        btnPlay.isEnabled = false
        btnSave.isEnabled = false

        btnRecord.setOnClickListener {
            btnPlay.isEnabled = false
            btnStop.isEnabled = true
            btnRecord.isEnabled = false
            txtStatus.setText(R.string.recording)

            try {
                // A new recorder each press; the setters must run in this order (source, format,
                // encoder, output file) before prepare and start, as MediaRecorder throws
                // IllegalStateException otherwise, which the second catch takes.
                myAudioRecorder = MediaRecorder()
                myAudioRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
                myAudioRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
                myAudioRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                myAudioRecorder!!.setOutputFile(file!!.absolutePath)

                myAudioRecorder!!.prepare()

                myAudioRecorder!!.start()
            } catch (ise: IOException) {
                ise.printStackTrace()
                txtStatus.setText(R.string.error_recording_voice_note)
                // Any partial file is removed so a failed take cannot be played or saved.
                deleteMedia()
            } catch (e: Exception) {
                e.printStackTrace()
                txtStatus.setText(R.string.error_recording_voice_note)
                deleteMedia()
            }
        }

        btnStop.setOnClickListener {
            btnStop.isEnabled = false
            btnPlay.isEnabled = true
            btnRecord.isEnabled = true
            btnSave.isEnabled = true
            try {
                // Stop is also enabled during playback, when no recorder is held. In that case
                // the player is released below.
                if (myAudioRecorder != null) {
                    // stop() throws a RuntimeException when no valid audio was captured, which
                    // sends control to the catch below.
                    myAudioRecorder!!.stop()
                    myAudioRecorder!!.release()
                    myAudioRecorder = null
                }

                btnRecord.isEnabled = true
                btnExit.isEnabled = true
                btnSave.isEnabled = true
                btnPlay.isEnabled = true
                btnStop.isEnabled = false
                txtStatus.setText(R.string.recording_stopped)
            } catch (e: Exception) {
                e.printStackTrace()
                // The recorder is released even after a failed stop so the microphone is freed.
                myAudioRecorder?.release()
                myAudioRecorder = null
                txtStatus.setText(R.string.error_recording_voice_note)
                // The recording is deleted, so there is nothing to save
                btnSave.isEnabled = false
                deleteMedia()
            }
            // During playback Stop ends it
            mediaPlayer?.release()
            mediaPlayer = null
        }

        btnPlay.setOnClickListener {
            // Kept in the field so Stop and the exit dialog can release a playback still running.
            val m = MediaPlayer()
            mediaPlayer = m
            try {
                m.setDataSource(file!!.absolutePath)
                m.prepare()

                // Buttons switch only after prepare succeeds, so an unreadable file leaves the
                // previous state and no player is started.
                btnRecord.isEnabled = false
                btnExit.isEnabled = false
                btnSave.isEnabled = false
                btnPlay.isEnabled = false
                btnStop.isEnabled = true

                txtStatus.setText(R.string.voice_note_playing)

                m.start()

                // Fires when playback reaches the end: the player is released here and the field
                // cleared, so Stop's release later finds null.
                m.setOnCompletionListener {
                    btnRecord.isEnabled = true
                    btnExit.isEnabled = true
                    btnSave.isEnabled = true
                    btnPlay.isEnabled = true
                    btnStop.isEnabled = false
                    txtStatus.text = ""
                    m.release()
                    mediaPlayer = null
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        btnSave.setOnClickListener {
            val returnIntent = Intent()
            // The caller reads the path under "voiceNoteFile"; the file stays in filesDir and is
            // not deleted on save.
            returnIntent.putExtra("voiceNoteFile", file!!.absolutePath)
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        }

        /************* Confirm exiting and delete */
        btnExit.setOnClickListener {
            confirmExit()
        }
        // Back goes through the same dialog, so leaving this way also deletes the recording.
        onBackPressedDispatcher.addCallback(this) { confirmExit() }
        /************* Confirm exiting and delete */
    }

    private fun deleteMedia() {
        // Does nothing when no file exists yet, e.g. exiting before anything was recorded.
        if (file?.exists() == true) {
            file!!.delete()
        }
    }

    private fun confirmExit() {
        val builder = AlertDialog.Builder(this)
            .setTitle("Leave Recording?")
            .setMessage("Are you sure you want to leave recording, any recorded audio will be deleted?")
            .setPositiveButton("Yes") { _, _ ->
                // A recording or playback still running ends here
                myAudioRecorder?.release()
                mediaPlayer?.release()
                deleteMedia()

                // Return RESULT_CANCELED intent.
                val returnIntent = Intent()
                setResult(Activity.RESULT_CANCELED, returnIntent)
                finish()
            }
            .setNegativeButton("No") { dialog, _ ->
                dialog.dismiss()
            }
            .setCancelable(false)

        // Not cancelable, so only Yes or No closes the dialog.
        builder.show()
    }
}
