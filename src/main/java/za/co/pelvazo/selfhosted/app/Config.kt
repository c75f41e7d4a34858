/*
 * Central constants and settings used across the app: server base address, log tag, stored-token
 * preference keys, debug switches, video and photo limits, and background task period.
 */
package za.co.pelvazo.selfhosted.app

object Config {
    /**
     * A var rather than a const, so code can change it while the app runs.
     */
    var BASE_URL = "https://selfhosted.pelvazo.ptx.services/"
    const val TAG = "Pelvazo"
    const val DEVICE_TOKEN = "deviceToken"
    const val USER_TOKEN = "userToken"
    var DEBUG = true
    const val TESTING_DELAY: Long = 500
    const val SHAKE_THRESHOLD = 10000

    // Video settings
    const val VIDEO_MAX_MINUTES = 1
    const val VIDEO_BITRATE = 3000000
    const val VIDEO_FRAME_RATE = 75
    const val RESOLUTION_HEIGHT = 720
    const val RESOLUTION_WIDTH = 1280
    const val MAX_PHOTOS = 10

    var BACKGROUND_TASK_FREQUENCY = 60000  // milliseconds
}
