/*
 * Lists the article's writers as tappable rows, each with a circle-cropped avatar and a name,
 * inflated fresh into the card's container on every bind.
 */
package com.velbelix.masterclass.page.article.raml

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.card.event.EventCard
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.navigation.deeplink.DeepLinkIntentFactory
import com.velbelix.masterclass.util.ImageLoadOptions
import com.velbelix.masterclass.util.inflate
import com.velbelix.masterclass.util.loadImage

/**
 * The article's writers, one row each; a row opens the writer's profile.
 */
class ArticleAuthorsCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {

    override fun layoutResId() = R.layout.article_authors

    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)
        val container = view.findViewById<LinearLayout>(R.id.container)
        // Rows from the previous bind are dropped first; without this a recycled card would pile
        // up the writers of every article it showed.
        container.removeAllViews()
        // No article or no writers leaves the container empty.
        event.article?.writers?.forEach { user ->
            val row = container.inflate(R.layout.article_author_item)
            row.findViewById<ImageView>(R.id.user_avatar)
                .loadImage(user.avatar, ImageLoadOptions.Builder().apply { circleCrop = true }.build())
            row.findViewById<TextView>(R.id.user_name).text = user.name
            row.setOnClickListener {
                // Opens the writer's profile through a deep-link intent built from the writer's
                // uid and the string "article".
                it.context.startActivity(DeepLinkIntentFactory.userIntent(it.context, user.uid, "article"))
            }
            container.addView(row)
        }
    }
}
