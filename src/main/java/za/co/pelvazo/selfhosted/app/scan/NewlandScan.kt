/*
 * Screen that takes one barcode from a Newland ScanManager scanner, which delivers results as
 * broadcasts, and returns that barcode to the activity that started it. onCreate gets the scanner
 * and sets its output mode. The result receiver is registered only between onResume and onPause,
 * so broadcasts that arrive while the screen is paused are not seen. The first accepted broadcast
 * finishes the screen with RESULT_OK, carrying the decoded text and the raw bytes.
 */
package za.co.pelvazo.selfhosted.app.scan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.nlscan.android.scan.ScanManager
import za.co.pelvazo.selfhosted.app.R
import java.nio.charset.Charset

class NewlandScan : AppCompatActivity() {

    private var mContext: Context? = null
    private var receivedCount = 0
    private var mScanMgr: ScanManager? = null
    /**
     * A broadcast is accepted only when SCAN_STATE is "ok", the action matches and receivedCount
     * is still 0. The first accepted one raises receivedCount to 1, so every later broadcast, even
     * a valid one, shows the error toast instead.
     */
    private val mResultReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            val scanStatus = intent.getStringExtra("SCAN_STATE")
            if (scanStatus != null && receivedCount == 0) {
                if (scanStatus == "ok") {
                    if (ACTION_SEND_SCAN_RESULT == action) {
                        receivedCount++
                        val barcode = intent.getByteArrayExtra("scan_result_one_bytes")
                        // The second barcode is decoded only for logging; only the first one is
                        // returned to the caller.
                        val barcode_b = intent.getByteArrayExtra("scan_result_two_bytes")
                        try {
                            var barcodeStr: String? = null
                            var barcodeStr_b: String? = null
                            if (barcode != null) {
                                // Bytes are decoded as GBK. processResult calls finish, but the
                                // rest of this handler still runs and logs both strings.
                                barcodeStr = String(barcode, Charset.forName("GBK"))
                                processResult(barcodeStr, barcode)
                            }
                            if (barcode_b != null) {
                                barcodeStr_b = String(barcode_b, Charset.forName("GBK"))
                            }
                            // Missing barcodes become empty strings so the log calls get non-null
                            // text.
                            if (barcodeStr == null) {
                                barcodeStr = ""
                            }
                            if (barcodeStr_b == null) {
                                barcodeStr_b = ""
                            }
                            Log.d("Pelvazo", barcodeStr)
                            Log.d("Pelvazo", barcodeStr_b)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Log.e("Pelvazo", "NONE")
                            sendError()
                        }
                    } else {
                        sendError()
                    }
                } else {
                    sendError()
                }
            } else {
                sendError()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_newland_scan)

        mScanMgr = ScanManager.getInstance()
        mContext = applicationContext
        initView()

    }

    /**
     * Must run after onCreate sets mScanMgr, because it dereferences it with !!.
     */
    private fun initView(){
        // set the scanner output mode
        mScanMgr!!.setOutpuMode(3)

    }

    override fun onPause() {
        super.onPause()
        unRegisterReceiver()
    }

    override fun onResume() {
        super.onResume()
        registerReceiver()

    }

    private fun unRegisterReceiver() {
        // unregisterReceiver throws if the receiver is not registered; that exception is printed
        // and ignored.
        try {
            unregisterReceiver(mResultReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun registerReceiver() {
        val intFilter = IntentFilter(ACTION_SEND_SCAN_RESULT)
        registerReceiver(mResultReceiver, intFilter)
    }



    /**
     * Uses the "barcode" and "barcodeBytes" keys, which ScanWrapper copies to its own result.
     */
    private fun processResult(barcodeResult: String?, barcodeBytes: ByteArray?) {
        val intent = Intent()
        intent.putExtra("barcode", barcodeResult)
        intent.putExtra("barcodeBytes", barcodeBytes)
        setResult(RESULT_OK, intent)
        this@NewlandScan.finish()
    }

    private fun sendError() {
        Toast.makeText(this, "Scan error, try again", Toast.LENGTH_SHORT).show()
    }

    companion object {
        private const val ACTION_SEND_SCAN_RESULT = "com.android.action.SEND_SCAN_RESULT"
    }
}
