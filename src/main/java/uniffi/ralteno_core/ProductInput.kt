/*
 * Same product fields as Product but without id or creation time.
 */
package uniffi.ralteno_core

data class ProductInput (
    var `description`: kotlin.String, 
    var `originalPrice`: kotlin.ULong, 
    var `discountPrice`: kotlin.ULong, 
    var `images`: List<kotlin.String>
) {
    companion object
}
