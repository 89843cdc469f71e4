/*
 * Watches the article's loading state and, on the first success, puts the page matching the
 * article's contentType into the activity's container. Once a fragment is there, later successes
 * do nothing, so the page is not replaced.
 */
package com.velbelix.masterclass.page.article

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.Loading
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

/**
 * Once the article's event is loaded, puts its page into the container: the audio page for an
 * audio article, the course page for a course, else the article's text.
 */
class ArticleObserver(private val activity: ArticleActivity, private val id: Long) : Observer<Loading.State>, AnkoLogger {

    override fun onChanged(state: Loading.State?) {
        if (state != Loading.State.SUCCESS) return
        val fragments = activity.supportFragmentManager
        // This skips when a page is already in the container, for example after the activity is
        // recreated and its fragment restored.
        if (fragments.findFragmentById(R.id.container) != null) return
        val event = ViewModelProvider(activity).get(ArticleViewModel::class.java).event ?: return
        info { "article $id loaded as ${event.article?.contentType}" }
        // A null contentType, or any value other than "audio" or "course", falls back to the text
        // page.
        val page: Fragment = when (event.article?.contentType) {
            "audio" -> ArticleAudioFragment()
            "course" -> ArticleCourseFragment()
            else -> ArticleRamlFragment()
        }
        fragments.beginTransaction().replace(R.id.container, page).commit()
    }
}
