package za.co.pelvazo.selfhosted.app.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import android.provider.MediaStore
import android.view.SurfaceView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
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
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** The file the activity told its recorder to write. */
    private fun recordedFile(activity: Activity, field: String) =
        activity.javaClass.getDeclaredField(field).apply { isAccessible = true }.get(activity) as File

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
        assertEquals("za.co.pelvazo.selfhosted.app.fileprovider", uri.authority)
        // the camera writes its JPEG to the file behind the uri
        val original = File(app.filesDir, "images").listFiles()!!.single()
        original.outputStream().use { Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
        idle()

        val photo = File(shadowOf(activity).resultIntent.getStringExtra("filePath")!!)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(photo.name.startsWith("photo_compressed_"))
        val bitmap = BitmapFactory.decodeFile(photo.path)
        assertEquals(listOf(100, 50), listOf(bitmap.width, bitmap.height))
        assertFalse(original.exists())
    }

    @Test
    fun voiceNoteIsRecordedPlayedAndSaved() {
        val activity = Robolectric.buildActivity(RecordVoiceNote::class.java).setup().get()
        val status = activity.findViewById<TextView>(R.id.txtStatus)
        activity.click(R.id.btnRecord)
        assertEquals("Recording…", status.text.toString())
        // the microphone's recording, written where the recorder was pointed
        val file = recordedFile(activity, "file")
        file.writeBytes(ByteArray(300))
        activity.click(R.id.btnStop)
        assertEquals("Recording stopped", status.text.toString())
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(1000, 0))
        activity.click(R.id.btnPlay)
        assertEquals("Voice note playing", status.text.toString())
        assertFalse(activity.findViewById<TextView>(R.id.btnSave).isEnabled)
        idleFor(1100)
        assertTrue(activity.findViewById<TextView>(R.id.btnSave).isEnabled)
        activity.click(R.id.btnSave)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(file.absolutePath, shadowOf(activity).resultIntent.getStringExtra("voiceNoteFile"))

        val leaving = Robolectric.buildActivity(RecordVoiceNote::class.java).setup().get()
        leaving.click(R.id.btnRecord)
        val recorded = recordedFile(leaving, "file")
        recorded.writeBytes(ByteArray(300))
        leaving.click(R.id.btnExit)
        confirm()
        assertFalse(recorded.exists())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(leaving).resultCode)
    }

    @Test
    fun videoWritesOneSubtitleCueASecondAndCancelDeletes() {
        logIn()
        val activity = Robolectric.buildActivity(RecordVideo::class.java).setup().get()
        activity.surfaceCreated(activity.findViewById<SurfaceView>(R.id.svRecording).holder)
        State.gpsLat = -26.2
        activity.click(R.id.btnRecord)
        idleFor(2500)
        assertEquals("Max time remaining: 00:58", activity.findViewById<TextView>(R.id.txtDetails).text.toString())
        idleFor(1000)
        activity.click(R.id.btnRecord)

        val result = shadowOf(activity).resultIntent
        assertTrue(result.getStringExtra("video")!!.endsWith(".mp4"))
        val cues = File(result.getStringExtra("subtitle")!!).readText().trim().split("\n\n")
        assertEquals(4, cues.size)
        assertEquals("3", cues[2].lines()[0])
        assertEquals("00:00:02,000 --> 00:00:03,000", cues[2].lines()[1])
        assertTrue(cues[2].lines()[2], cues[2].lines()[2].matches(Regex("Main Gate \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d -26.2 0.0")))

        val cancelled = Robolectric.buildActivity(RecordVideo::class.java).setup().get()
        cancelled.click(R.id.btnRecord)
        idleFor(1000)
        val subtitle = recordedFile(cancelled, "fileSubtitle")
        assertTrue(subtitle.exists())
        cancelled.click(R.id.btnCancel)
        confirm()
        assertTrue(cancelled.isFinishing)
        assertFalse(subtitle.exists())
    }
}
