package com.velbelix.masterclass.model

/**
 * An order created for a product, to be paid; price is in cents.
 */
data class Order(
    val orderId: String = "",
    val productId: Long = 0,
    val price: Int = 0
)
