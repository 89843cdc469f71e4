/*
 * Listeners for an article card's menu. One opens the popup, one toggles the article's mark
 * through ReadStateStoreHolder, and one shares the article through the system chooser.
 */
package com.velbelix.masterclass.card.event

import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import com.velbelix.masterclass.R
import com.velbelix.masterclass.api.Caller
import com.velbelix.masterclass.model.Article
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.store.ReadStateStoreHolder

/**
 * Opens the article's menu.
 */
class ArticleMenuClickListener(private val popup: PopupMenu) : View.OnClickListener {
    override fun onClick(v: View) {
        popup.show()
    }
}

/**
 * Marks the article, or takes the mark back; once the server agrees, the event and the item's
 * title follow.
 */
class ArticleMarkMenuItemListener(
    private var marked: Boolean,
    private val item: MenuItem,
    private val article: Article,
    private val view: View,
    private val event: Event
) : MenuItem.OnMenuItemClickListener {
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        // The toggle comes from the local marked flag, which changes only when the call succeeds.
        // After a failed call, the next tap tries the same change again.
        val mark = !marked
        ReadStateStoreHolder.instance.setMark(article.docId, mark, Caller(view.context) { result ->
            if (result.ok) {
                marked = mark
                event.isMarked = mark
                // The count moves by one each way: 4 becomes 5 on marking and 4 again on
                // unmarking.
                event.markCount += if (mark) 1 else -1
                item.title = view.context.getString(if (mark) R.string.action_cancel_mark else R.string.action_mark)
            }
        })
        return true
    }
}

/**
 * Shares the article's title and link through the system's chooser.
 */
class ArticleShareMenuItemListener(
    private val article: Article,
    private val view: View,
    private val event: Event
) : MenuItem.OnMenuItemClickListener {
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        // A missing title or webUrl is skipped, so the text may be only the title or only the
        // link.
        val text = listOfNotNull(article.title, article.webUrl).joinToString(" ")
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        view.context.startActivity(Intent.createChooser(intent, article.title))
        return true
    }
}
