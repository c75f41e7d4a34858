/*
 * Tests TakePhoto, RecordVoiceNote and RecordVideo with the test acting as camera, microphone and
 * clock. It writes the files the activity pointed its camera intent or recorder at, and moves the
 * main looper on with idleFor so delayed tasks fire. The field helper reads private fields by
 * reflection to reach those files, the recorders and the camera. Each test checks the result
 * intent, and that discarded files are deleted and recorders and the camera released.
 */
package za.co.pelvazo.selfhosted.app.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.Camera
import android.media.ExifInterface
import android.media.MediaRecorder
import android.os.Looper
import android.provider.MediaStore
import android.view.SurfaceView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import za.co.pelvazo.selfhosted.app.AppTest
import za.co.pelvazo.selfhosted.app.R
import za.co.pelvazo.selfhosted.app.State
import za.co.pelvazo.selfhosted.app.ui.media.RecordVideo
import za.co.pelvazo.selfhosted.app.ui.media.RecordVoiceNote
import za.co.pelvazo.selfhosted.app.ui.media.TakePhoto
import java.io.File
import java.time.Duration

class MediaTest : AppTest() {
    /**
     * Advances the main looper's clock by the given time and runs every task that falls due, so
     * timers fire without real waiting.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** What the activity holds in a field: the file it told its recorder to write, or the recorder. */
    private fun Activity.field(name: String): Any = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)!!

    /**
     * Clicks the positive button of the latest dialog, which must be an AlertDialog or the cast
     * throws, then idles so the click's work runs.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun takePhotoReturnsTheCamerasPictureAtHalfSize() {
        val activity = Robolectric.buildActivity(TakePhoto::class.java).setup().get()
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val uri = camera.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT)!!
        // TakePhoto starts the camera as soon as it is set up, with an output uri from the app's
        // FileProvider authority. The file behind that uri is the only one in files/images at this
        // point.
        assertEquals("za.co.pelvazo.selfhosted.app.fileprovider", uri.authority)
        // the camera writes its JPEG to the file behind the uri
        val original = File(app.filesDir, "images").listFiles()!!.single()
        original.outputStream().use { Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // taken upright: the camera marks its landscape picture turned 90 degrees
        ExifInterface(original.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()) }.saveAttributes()
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
        idle()

        val photo = File(shadowOf(activity).resultIntent.getStringExtra("filePath")!!)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(photo.name.startsWith("photo_compressed_"))
        val bitmap = BitmapFactory.decodeFile(photo.path)
        // Turning 200x100 by the marked 90 degrees gives 100x200, and halving each side gives
        // 50x100. So the activity both applies the EXIF rotation and halves the size, and the
        // uncompressed original is then deleted.
        assertEquals(listOf(50, 100), listOf(bitmap.width, bitmap.height))
        assertFalse(original.exists())

        // recreated (turned) while the camera is open: no second camera, and the photo still arrives
        val controller = Robolectric.buildActivity(TakePhoto::class.java).setup()
        val again = shadowOf(controller.get()).nextStartedActivityForResult
        // The compressed photo from the first run is still in the folder, so the new camera file
        // is picked as the one without that prefix.
        val second = File(app.filesDir, "images").listFiles()!!.single { !it.name.startsWith("photo_compressed_") }
        second.outputStream().use { Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        controller.recreate()
        // The recreated instance must not start a second camera. The pending result is dispatched
        // through its ActivityResultRegistry under the request code from before recreation, and
        // must still give RESULT_OK and delete the camera file.
        assertNull(shadowOf(controller.get()).nextStartedActivityForResult)
        controller.get().activityResultRegistry.dispatchResult(again.requestCode, Activity.RESULT_OK, null)
        idle()
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).resultCode)
        assertFalse(second.exists())
    }

    @Test
    fun voiceNoteIsRecordedPlayedAndSaved() {
        val activity = Robolectric.buildActivity(RecordVoiceNote::class.java).setup().get()
        val status = activity.findViewById<TextView>(R.id.txtStatus)
        activity.click(R.id.btnRecord)
        assertEquals("Recording…", status.text.toString())
        // the microphone's recording, written where the recorder was pointed
        val file = activity.field("file") as File
        file.writeBytes(ByteArray(300))
        activity.click(R.id.btnStop)
        assertEquals("Recording stopped", status.text.toString())
        // ShadowMediaPlayer needs media info registered for the file before playback, and the 1000
        // ms duration decides when playback completes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(1000, 0))
        activity.click(R.id.btnPlay)
        assertEquals("Voice note playing", status.text.toString())
        assertFalse(activity.findViewById<TextView>(R.id.btnSave).isEnabled)
        idleFor(1100)
        // Save stays disabled while the note plays and is enabled once the 1000 ms note has played
        // through, which 1100 ms covers.
        assertTrue(activity.findViewById<TextView>(R.id.btnSave).isEnabled)
        // Stop during playback ends it: it never reaches its end
        activity.click(R.id.btnPlay)
        activity.click(R.id.btnStop)
        idleFor(1100)
        assertEquals("Recording stopped", status.text.toString())
        activity.click(R.id.btnSave)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(file.absolutePath, shadowOf(activity).resultIntent.getStringExtra("voiceNoteFile"))

        val leaving = Robolectric.buildActivity(RecordVoiceNote::class.java).setup().get()
        leaving.click(R.id.btnRecord)
        val recorded = leaving.field("file") as File
        val recorder = leaving.field("myAudioRecorder") as MediaRecorder
        recorded.writeBytes(ByteArray(300))
        leaving.click(R.id.btnExit)
        confirm()
        // Exit while recording, once confirmed, deletes the recorded file, releases the recorder
        // and returns RESULT_CANCELED.
        assertFalse(recorded.exists())
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).state)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(leaving).resultCode)
    }

    @Test
    fun videoWritesOneSubtitleCueASecondAndCancelDeletes() {
        // A logged-in device is needed, because without State.device RecordVideo finishes at once,
        // as the last test shows.
        logIn()
        val activity = Robolectric.buildActivity(RecordVideo::class.java).setup().get()
        activity.surfaceCreated(activity.findViewById<SurfaceView>(R.id.svRecording).holder)
        State.gpsLat = -26.2
        activity.click(R.id.btnRecord)
        idleFor(2500)
        // At 2500 ms the display reads 00:58, two whole seconds below one minute.
        assertEquals("Max time remaining: 00:58", activity.findViewById<TextView>(R.id.txtDetails).text.toString())
        idleFor(1000)
        activity.click(R.id.btnRecord)

        val result = shadowOf(activity).resultIntent
        assertTrue(result.getStringExtra("video")!!.endsWith(".mp4"))
        val cues = File(result.getStringExtra("subtitle")!!).readText().trim().split("\n\n")
        // Cue n spans seconds n−1 to n, so cue 3 runs from 00:00:02 to 00:00:03; 3.5 s of
        // recording left four cues.
        assertEquals(4, cues.size)
        assertEquals("3", cues[2].lines()[0])
        assertEquals("00:00:02,000 --> 00:00:03,000", cues[2].lines()[1])
        // The cue text is the device name, a date and time, then -26.2 from State.gpsLat and 0.0.
        assertTrue(cues[2].lines()[2], cues[2].lines()[2].matches(Regex("Main Gate \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d -26.2 0.0")))

        val cancelled = Robolectric.buildActivity(RecordVideo::class.java).setup().get()
        cancelled.click(R.id.btnRecord)
        idleFor(1000)
        val subtitle = cancelled.field("fileSubtitle") as File
        // The subtitle file exists one second into recording. Confirming Cancel must finish the
        // activity and delete it.
        assertTrue(subtitle.exists())
        cancelled.click(R.id.btnCancel)
        confirm()
        assertTrue(cancelled.isFinishing)
        assertFalse(subtitle.exists())
    }

    @Test
    fun videoLeftWithBackWhileRecordingIsStoppedAndNeedsADevice() {
        logIn()
        val controller = Robolectric.buildActivity(RecordVideo::class.java).setup()
        val activity = controller.get()
        activity.surfaceCreated(activity.findViewById<SurfaceView>(R.id.svRecording).holder)
        activity.click(R.id.btnRecord)
        idleFor(2500)
        val recorder = activity.field("mediaRecorder") as MediaRecorder
        val camera = activity.field("camera") as Camera
        // sent to the background: the recorder keeps the camera
        activity.surfaceDestroyed(activity.findViewById<SurfaceView>(R.id.svRecording).holder)
        assertFalse(shadowOf(camera).isReleased)
        activity.onBackPressedDispatcher.onBackPressed()
        controller.pause().stop().destroy()
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).state)
        // Back while recording, followed by pause, stop and destroy, must leave both the recorder
        // and the camera released.
        assertTrue(shadowOf(camera).isReleased)
        // the subtitle writer is closed, with its three cues
        assertEquals(3, (activity.field("fileSubtitle") as File).readText().trim().split("\n\n").size)

        State.device = null
        assertTrue(Robolectric.buildActivity(RecordVideo::class.java).setup().get().isFinishing)
        assertEquals("Device or user not found", ShadowToast.getTextOfLatestToast())
    }
}
