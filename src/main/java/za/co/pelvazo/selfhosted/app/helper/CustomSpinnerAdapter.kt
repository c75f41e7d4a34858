package za.co.pelvazo.selfhosted.app.helper

import android.content.Context
import android.widget.ArrayAdapter

/**
 * Shows the given strings in a spinner, each in the layout layoutId (a TextView).
 */
class CustomSpinnerAdapter(context: Context, layoutId: Int, items: List<String>) :
    ArrayAdapter<String>(context, layoutId, items)
