/*
 * Declares six stores with the same shape: each keeps the context it was built with and one
 * lateinit instance. Reading an instance before it is assigned throws
 * UninitializedPropertyAccessException.
 */
package lib.app.core.data

import android.content.Context

// The app's local stores, each created once at start-up and reached through its instance.

class ArticleStore(val context: Context) {
    companion object {
        /**
         * Each store's instance is a separate slot, so each must be assigned on its own.
         */
        lateinit var instance: ArticleStore
    }
}

class BookmarkStore(val context: Context) {
    companion object {
        lateinit var instance: BookmarkStore
    }
}

class CourseStore(val context: Context) {
    companion object {
        lateinit var instance: CourseStore
    }
}

class FeedStore(val context: Context) {
    companion object {
        lateinit var instance: FeedStore
    }
}

class ProgressStore(val context: Context) {
    companion object {
        lateinit var instance: ProgressStore
    }
}

class VideoStore(val context: Context) {
    companion object {
        lateinit var instance: VideoStore
    }
}
