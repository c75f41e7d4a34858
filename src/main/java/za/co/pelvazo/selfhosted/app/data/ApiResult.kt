/*
 * Generic response wrapper: success flag, message and untyped data payload.
 */
package za.co.pelvazo.selfhosted.app.data

data class ApiResult(
    val success: Boolean,
    val message: String,
    val data: Any
)
