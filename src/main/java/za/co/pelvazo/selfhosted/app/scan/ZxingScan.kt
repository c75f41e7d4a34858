/*
 * Screen that opens the ZXing scanner through IntentIntegrator and returns the scanned text and
 * raw bytes to its caller. The launcher is registered in onCreate before the scan intent is
 * launched. Its callback parses the result and, when the result has contents, finishes with
 * RESULT_OK carrying the "barcode" and "barcodeBytes" extras that ScanWrapper reads. A cancelled
 * or non-OK scan leaves this screen open until the exit button closes it.
 */
package za.co.pelvazo.selfhosted.app.scan

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.integration.android.IntentIntegrator
import za.co.pelvazo.selfhosted.app.R

class ZxingScan : AppCompatActivity() {

    private val btnExit: Button by lazy { findViewById(R.id.btnExit) }
    /**
     * Assigned in onCreate, because registerForActivityResult must be called before the activity
     * is started.
     */
    private lateinit var barcodeLauncher: ActivityResultLauncher<Intent>

    private val txtMessage : TextView by lazy { findViewById(R.id.txtMessage) }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zxing_scan)

        //SETUP the ACTIVITY RESULT
        barcodeLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { data: ActivityResult ->
            if (data.resultCode == AppCompatActivity.RESULT_OK) {
                // The result code and intent from the launcher are passed to IntentIntegrator,
                // which unpacks its own scan result from them.
                val scanResult = IntentIntegrator.parseActivityResult(data.resultCode, data.data)
                if (scanResult != null) {
                    // A null contents means no code was read. The toast is shown and the screen
                    // stays open, with no result set.
                    if(scanResult.contents == null){
                        Toast.makeText(this@ZxingScan,"Cancelled", Toast.LENGTH_LONG).show()
                    }else{
                        val intent = Intent()
                        Log.d("Pelvazo:Zxing","scanResult.contents: ${scanResult.contents}")
                        intent.putExtra("barcode", scanResult.contents)
                        // rawBytes can be null for some formats; the extra then holds null.
                        intent.putExtra("barcodeBytes", scanResult.rawBytes)
                        setResult(RESULT_OK, intent)
                        finish()
                    }
                }
            }
        }

        //SETUP THE Zxing SCANNER
        val intentIntegrator = IntentIntegrator(this)
        // Launched from onCreate once; a recreated activity waits for the scan already open.
        val scanIntent = intentIntegrator.createScanIntent()
        if (savedInstanceState == null) barcodeLauncher.launch(scanIntent)
        txtMessage.text = getString(R.string.scanning)

        // Exiting without setResult gives ScanWrapper RESULT_CANCELED, so ScanWrapper stays open.
        btnExit.setOnClickListener {
            finish()
        }
    }
}
