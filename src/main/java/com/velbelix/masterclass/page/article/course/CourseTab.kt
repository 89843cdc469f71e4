package com.velbelix.masterclass.page.article.course

/**
 * The tabs of a course page; the selected one is the style of the "selectionChanged" event.
 */
enum class CourseTab { Intro, Playlist }
