/*
 * Lets the user choose between checking in and checking out. It then opens the person or vehicle
 * screen named by the "module" extra of the launching intent and closes itself. If the extra is
 * missing, it shows a toast and finishes. For any module other than "person" or "vehicle", both
 * buttons only log.
 */
package za.co.pelvazo.selfhosted.app.access

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import za.co.pelvazo.selfhosted.app.R

class Direction : AppCompatActivity() {

    /**
     * These are resolved lazily, so they must not be read before setContentView has run in
     * onCreate.
     */
    private val btnIn by lazy { findViewById<Button>(R.id.btnIn) }
    private val btnOut by lazy { findViewById<Button>(R.id.btnOut) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_direction)

        // A missing extra becomes "none", which the check below treats as no module chosen.
        val module = intent.getStringExtra("module") ?: "none"
        Log.d("Pelvazo", "module: $module")

        if (module == "none") {
            Log.d("Pelvazo", "module is none")
            Toast.makeText(this, "Please select a module", Toast.LENGTH_SHORT).show()
            // finish() does not return from onCreate, so the listeners below are still attached
            // while the activity closes.
            finish()
        }

        btnIn.setOnClickListener {
            Log.d("Pelvazo", "btnIn clicked")
            if(module == "person") {
                val intent = Intent(this, CheckInPerson::class.java)
                startActivity(intent)
                // Finishing drops this chooser from the back stack, so going back from the next
                // screen skips it.
                finish()
            } else if(module == "vehicle") {
                val intent = Intent(this, CheckInVehicle::class.java)
                startActivity(intent)
                finish()
            }
        }

        btnOut.setOnClickListener {
            Log.d("Pelvazo", "btnOut clicked")
            if(module == "person") {
                val intent = Intent(this, CheckOutPerson::class.java)
                startActivity(intent)
                finish()
            } else if(module == "vehicle") {
                val intent = Intent(this, CheckOutVehicle::class.java)
                startActivity(intent)
                finish()
            }
        }
    }

}
