/*
 * Makes the app bar's toolbar the support action bar and sets its title, subtitle and back button.
 */
package com.velbelix.masterclass.util

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.AppBarLayout
import com.velbelix.masterclass.R

/**
 * Makes the toolbar in the app bar the screen's action bar, with a title and a subtitle; with
 * showBack its navigation button closes the screen.
 */
fun setupAppBar(activity: AppCompatActivity, appBar: AppBarLayout, title: String, subtitle: String, showBack: Boolean) {
    val toolbar = appBar.findViewById<Toolbar>(R.id.toolbar)
    activity.setSupportActionBar(toolbar)
    activity.supportActionBar?.apply {
        this.title = title
        this.subtitle = subtitle
        // Without showBack no navigation button is drawn, so the listener below has nothing to be
        // clicked.
        setDisplayHomeAsUpEnabled(showBack)
    }
    // Back goes through onBackPressed, so the activity's own back handling runs.
    toolbar.setNavigationOnClickListener { activity.onBackPressed() }
}
