/*
 * Shows a paged list of events in a RecyclerView with pull-to-refresh. onCreate builds a
 * NotificationTimelinePageLoader.Factory, turns it into LiveData pages of 10 items and hands each
 * page list to a PageObserver. Toolbar navigation and swipe refresh go to their own listener
 * classes, each given this activity. Leaving by back or by finish always plays the exit animation.
 */
package com.velbelix.masterclass.page.notification

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.paging.toLiveData
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.event.EventsPageAdapter
import com.velbelix.masterclass.card.event.EventsPageDecoration
import com.velbelix.masterclass.tracking.trackPage
import com.velbelix.masterclass.tracking.trackResume
import com.velbelix.masterclass.util.animateExit
import org.jetbrains.anko.AnkoLogger

class NotificationTimelineActivity : AppCompatActivity(), AnkoLogger
{
    // Set in onCreate; reading it before then throws.
    internal lateinit var dataLoader : NotificationTimelinePageLoader.Factory
    internal lateinit var recyclerViewAdapter : EventsPageAdapter

    override fun onCreate (bundle : Bundle?)
    {
        super.onCreate( bundle)
        setContentView( R.layout.activity_notification)
        trackPage( "/notification/")

        findViewById< Toolbar>( R.id.toolbar).setNavigationOnClickListener( NavigationClickListener( this))

        dataLoader = NotificationTimelinePageLoader.Factory()
        recyclerViewAdapter = EventsPageAdapter.create( null)

        findViewById< RecyclerView>( R.id.recycler_view).apply {
            setHasFixedSize( true)
            adapter = recyclerViewAdapter
            itemAnimator = null
            addItemDecoration( EventsPageDecoration( context))
        }
        findViewById< SwipeRefreshLayout>( R.id.swipe_refresh)
            .setOnRefreshListener( SwipeRefreshListener( this))

        // The spinner is switched on before observing so it shows while the first page loads.
        findViewById< SwipeRefreshLayout>( R.id.swipe_refresh).isRefreshing = true
        dataLoader.toLiveData( pageSize = 10).observe( this, PageObserver( this))
    }

    override fun onBackPressed ()
    {
        // Calls super.finish() rather than finish() so animateExit runs once, not twice.
        super.finish()
        animateExit()
    }

    override fun finish ()
    {
        super.finish()
        animateExit()
    }

    override fun onResume() {
        super.onResume()
        trackResume()
    }
}
