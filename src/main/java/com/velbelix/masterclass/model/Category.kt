package com.velbelix.masterclass.model

/**
 * The category the user chose, kept in preferences as JSON.
 */
data class Category(val id: Long = 0L, val name: String? = null)
