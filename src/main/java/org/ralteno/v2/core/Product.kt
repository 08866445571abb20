package org.ralteno.v2.core

/** A product with its description, original and discounted prices, images and creation time. */
data class Product(
    val id: String,
    val description: String,
    val originalPrice: Long,
    val discountPrice: Long,
    val images: List<String>,
    val createdAt: Long,
)
