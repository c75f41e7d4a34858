/*
 * Gson-mapped destination with a nullable parent id and flags for whether people or vehicles may
 * use it.
 */
package za.co.pelvazo.selfhosted.app.data

import com.google.gson.annotations.SerializedName

data class AccessDestination(
    val id: Int,
    @SerializedName("parent_id")
    val parentId: Int?,
    val destination: String,
    @SerializedName("people_access")
    val peopleAccess: Boolean,
    @SerializedName("vehicle_access")
    val vehicleAccess: Boolean
)
