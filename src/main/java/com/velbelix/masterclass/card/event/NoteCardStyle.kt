package com.velbelix.masterclass.card.event

/**
 * The background of a note's annotation: none (it blends into its card), light, or gray.
 */
enum class NoteCardStyle { None, Light, Gray }
