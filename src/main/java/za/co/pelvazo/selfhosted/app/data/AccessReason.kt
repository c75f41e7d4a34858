/*
 * Gson-mapped access reason, with flags marking whether it applies to people, vehicles or both.
 */
package za.co.pelvazo.selfhosted.app.data

import com.google.gson.annotations.SerializedName

data class AccessReason(
    val id: Int,
    val reason: String,
    @SerializedName("people_access")
    val peopleAccess: Boolean,
    @SerializedName("vehicle_access")
    val vehicleAccess: Boolean
)
