/*
 * Holds a product with id and creation time; both prices are unsigned longs.
 */
package uniffi.ralteno_core

data class Product(
    var `id`: kotlin.String, 
    var `description`: kotlin.String, 
    var `originalPrice`: kotlin.ULong, 
    var `discountPrice`: kotlin.ULong, 
    var `images`: List<kotlin.String>, 
    var `createdAt`: kotlin.Long
) {
    companion object
}
