/*
 * Listeners for the notification timeline screen. The toolbar's navigation acts as back, a swipe
 * refreshes the activity's data loader, and each new paged list of events is submitted to the
 * adapter.
 */
package com.velbelix.masterclass.page.notification

import android.view.View
import androidx.lifecycle.Observer
import androidx.paging.PagedList
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velbelix.masterclass.R
import com.velbelix.masterclass.model.Event

class NavigationClickListener(private val activity: NotificationTimelineActivity) : View.OnClickListener {
    override fun onClick(v: View?) = activity.onBackPressed()
}

class SwipeRefreshListener(private val activity: NotificationTimelineActivity) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() = activity.dataLoader.refresh()
}

/**
 * Shows each loaded list and ends the refresh.
 */
class PageObserver(private val activity: NotificationTimelineActivity) : Observer<PagedList<Event>> {
    override fun onChanged(events: PagedList<Event>) {
        activity.recyclerViewAdapter.submitList(events)
        // Turning the spinner off here means a refresh ends only when its list arrives.
        activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
    }
}
