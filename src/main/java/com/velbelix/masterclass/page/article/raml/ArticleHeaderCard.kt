package com.velbelix.masterclass.page.article.raml

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.event.EventCard
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.config.AppFlags
import com.velbelix.masterclass.ViewIds
import com.velbelix.masterclass.util.ImageLoadOptions
import com.velbelix.masterclass.util.loadImage
import com.velbelix.masterclass.util.toVisibility
import com.velbelix.masterclass.navigation.deeplink.DeepLinkIntentFactory
import com.velbelix.masterclass.card.CardEventListener
import org.jetbrains.anko.sdk27.coroutines.onClick

open class ArticleHeaderCard(val parent: ViewGroup, listener: CardEventListener<Event>?) : EventCard(parent, listener) {

	override fun layoutResId(): Int {
		return R.layout.article_header
	}

	override fun bind(view: View, event: Event, position: Int) {
		super.bind(view, event, position)

		// With no article the method returns before any row is changed.
		if(event.article==null)return

		view.findViewById<TextView>(ViewIds.title).text = event.article!!.title
		if (event.article?.copyrightType == "public" && !event.article?.webUrl.isNullOrEmpty()) {
			// open the article's web url when the title is clicked
			view.findViewById<TextView>(ViewIds.title).onClick { DeepLinkIntentFactory(event.article?.webUrl!!).open(view.context)	}
		} else {
			// Views are reused, so a click listener left by an earlier public article must be
			// cleared here.
			view.findViewById<TextView>(ViewIds.title).setOnClickListener(null)
		}

		if (event.article!!.isFetched) {
			// from logo
			if (AppFlags.isLogoEnabled()) {
				view.findViewById<LinearLayout>(ViewIds.logo).visibility = View.VISIBLE
				// The intro shows only for a non-blank description, so a description of "  " hides
				// it.
				view.findViewById<TextView>(ViewIds.intro).visibility =  (!(event.originalListInfo?.description).isNullOrBlank()).toVisibility()
				view.findViewById<TextView>(ViewIds.intro).text = event.originalListInfo?.description
				bindArticleFrom(view.findViewById<LinearLayout>(ViewIds.logo), event)

			} else {
				view.findViewById<LinearLayout>(ViewIds.logo).visibility = View.GONE
			}

			// from author
			val author = event.article!!.writers.firstOrNull()
			// Only the first writer is shown, and an empty writers list hides both avatar and
			// name.
			if (author != null) {
				// Visibility is set in both branches because a reused view may still carry GONE
				// from an earlier bind.
				view.findViewById<LinearLayout>(ViewIds.from).findViewById<ImageView>(ViewIds.user_avatar).visibility = View.VISIBLE
				view.findViewById<LinearLayout>(ViewIds.from).findViewById<TextView>(ViewIds.user_name).visibility = View.VISIBLE
				view.findViewById<LinearLayout>(ViewIds.from).findViewById<ImageView>(ViewIds.user_avatar).loadImage(author.avatar, ImageLoadOptions.Builder().apply { circleCrop = true }.build())
				view.findViewById<LinearLayout>(ViewIds.from).findViewById<TextView>(ViewIds.user_name).text = author.name
			} else {
				view.findViewById<LinearLayout>(ViewIds.from).findViewById<ImageView>(ViewIds.user_avatar).visibility = View.GONE
				view.findViewById<LinearLayout>(ViewIds.from).findViewById<TextView>(ViewIds.user_name).visibility = View.GONE
			}

			bindArticleFrom(view.findViewById<LinearLayout>(ViewIds.from), event)

		} else {
			view.findViewById<LinearLayout>(ViewIds.logo).visibility = View.GONE
			view.findViewById<LinearLayout>(ViewIds.from).findViewById<ImageView>(ViewIds.user_avatar).visibility = View.GONE
			view.findViewById<LinearLayout>(ViewIds.from).findViewById<TextView>(ViewIds.user_name).visibility = View.GONE

			// An unfetched article hides the logo and author parts, and hideIcon and hideSource
			// are both true exactly when the logo flag is on.
			bindArticleFrom(view.findViewById<LinearLayout>(ViewIds.from), event, hideIcon = AppFlags.isLogoEnabled(), hideSource = AppFlags.isLogoEnabled())
		}

		// The from row shows whatever the branches above bound into it.
		view.findViewById<LinearLayout>(ViewIds.from).visibility = View.VISIBLE
	}
}
