/*
 * Bundles a product's description, original and discounted prices, and image strings as immutable
 * data.
 */
package org.ralteno.v2.core

data class ProductInput(
    val description: String,
    val originalPrice: Long,
    val discountPrice: Long,
    val images: List<String>,
)
