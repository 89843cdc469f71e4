package com.velbelix.masterclass.model

// The first note is returned as a copy that carries the remaining notes as its similar notes.
fun List<Note>.buildAsSimilar(): Note? =
    if (isNotEmpty()) {
        // The copy drops the first note's own similar notes. The rest of the list then replaces
        // them.
        first().copy(similarNotes = emptyList()).apply {
            if (this@buildAsSimilar.size > 1) {
                similarNotes = this@buildAsSimilar.subList(1, this@buildAsSimilar.size)
            }
        }
    } else {
        // An empty list gives null.
        null
    }
