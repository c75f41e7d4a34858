/*
 * Entry screen that picks a scanner activity by device model and passes the barcode back to its
 * own caller. State.DEVICE_TYPE selects NewlandScan for the listed Newland models and ZxingScan
 * for any other model. Both are started through one launcher that is registered in onCreate before
 * either launch. A RESULT_OK from either one is copied into a new intent with the same two extras,
 * and this screen then finishes.
 */
package za.co.pelvazo.selfhosted.app.scan

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import za.co.pelvazo.selfhosted.app.R
import za.co.pelvazo.selfhosted.app.State

class ScanWrapper : AppCompatActivity() {

    /**
     * These lazy lookups work only after setContentView has run in onCreate.
     */
    private val btnExit: Button by lazy { findViewById(R.id.btnExit) }
    private lateinit var activityResultLauncher: ActivityResultLauncher<Intent>

    private val txtMessage : TextView by lazy { findViewById(R.id.txtMessage) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_wrapper)

        // Newland scanner device models
        val  newlandDevices = listOf("MT90", "NLS-MT90", "NLS-MT9052-GL", "NLS-MT9055-GL")

        //SETUP the ACTIVITY RESULT
        activityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            Log.d("Pelvazo:ScanWrapper","result: ${result}")
            // Any other result leaves this screen open until btnExit is pressed.
            if (result.resultCode == AppCompatActivity.RESULT_OK) {
                val data: Intent? = result.data
                val intent = Intent()
                // Extras are copied by key, so a missing extra is passed on as null.
                intent.putExtra("barcode", data?.getStringExtra("barcode"))
                intent.putExtra("barcodeBytes", data?.getByteArrayExtra("barcodeBytes"))

                setResult(RESULT_OK, intent)
               finish()
            }
        }

        // Exact, case-sensitive match against the model list; any other value, including null,
        // falls back to ZxingScan. A recreated wrapper waits for the scanner it already started.
        if(savedInstanceState == null && State.DEVICE_TYPE in newlandDevices){
            val newlandScan = Intent(this@ScanWrapper, NewlandScan::class.java)
            activityResultLauncher.launch(newlandScan)

        }else if(savedInstanceState == null){
            val zxingScan = Intent(this@ScanWrapper, ZxingScan::class.java)
            activityResultLauncher.launch(zxingScan)


        }
        // finish without setResult gives the caller RESULT_CANCELED.
        btnExit.setOnClickListener {
            finish()
        }
    }
}
