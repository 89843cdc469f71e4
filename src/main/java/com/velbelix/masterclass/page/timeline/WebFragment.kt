/*
 * Shows the events behind an API URL as a paged list with pull to refresh. onViewCreated reads the
 * arguments built by createArguments and splits the URL into a path and its query params for one
 * ApiRequest. That request goes to a TimelinePageLoader factory. The factory's pages, 20 items at
 * a time, go to an EventsPageAdapter. Each new list stops the refresh spinner and shows emptyText
 * when the list has no items.
 */
package com.velbelix.masterclass.page.timeline

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.paging.toLiveData
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velbelix.masterclass.R
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.card.event.EventsPageAdapter
import com.velbelix.masterclass.card.event.EventsPageDecoration
import com.velbelix.masterclass.tracking.trackPage

/**
 * The events at an API url (a path, with its query if any) as cards, a page at a time; pulling
 * reloads them, and emptyText shows when there are none. The screen's page path is screen, its
 * title title.
 */
open class WebFragment : Fragment() {

    companion object {
        /**
         * The keys must match the ones onViewCreated reads. A null screen or title is skipped
         * there, and a null emptyText leaves the empty view blank.
         */
        fun createArguments(url: String, screen: String?, title: String?, emptyText: String?): Bundle =
            bundleOf("url" to url, "screen" to screen, "title" to title, "emptyText" to emptyText)
    }

    /**
     * Set in onViewCreated; the refresh listener reaches the factory through this field.
     */
    private lateinit var dataLoader: TimelinePageLoader.Factory

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_timeline, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val args = requireArguments()
        args.getString("screen")?.let { requireActivity().trackPage(it) }
        args.getString("title")?.let { requireActivity().title = it }
        // Example: "/v2/feed?tag=a&page=2" becomes path "/v2/feed" with params tag=a and page=2. A
        // URL without a path gives an empty request path, and a repeated query key keeps only its
        // first value.
        val uri = Uri.parse(args.getString("url"))
        dataLoader = TimelinePageLoader.Factory(
            ApiRequest.Builder(uri.path ?: "").setParams(uri.queryParameterNames.associateWith { uri.getQueryParameter(it)!! }).build()
        )
        val adapter = EventsPageAdapter.create(null)
        view.findViewById<RecyclerView>(R.id.recycler_view).also {
            it.adapter = adapter
            // With no item animator, changed items are redrawn in place instead of animating.
            it.itemAnimator = null
            it.addItemDecoration(EventsPageDecoration(it.context))
        }
        val refresh = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        refresh.setOnRefreshListener { dataLoader.refresh() }
        // The spinner shows from the start and stops only when a list reaches the observer below.
        refresh.isRefreshing = true
        val empty = view.findViewById<TextView>(R.id.empty_text)
        empty.text = args.getString("emptyText")
        // Observed with the view's lifecycle, so updates stop when the view is destroyed and a new
        // view starts its own observation.
        dataLoader.toLiveData(20).observe(viewLifecycleOwner) {
            adapter.submitList(it)
            refresh.isRefreshing = false
            empty.isVisible = it.isEmpty()
        }
    }
}
