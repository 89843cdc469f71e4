package com.esafirm.imagepicker.model

/**
 * Unlike the library's Image, this one is not Parcelable.
 */
class Image(val id: Long, val name: String, val path: String)
