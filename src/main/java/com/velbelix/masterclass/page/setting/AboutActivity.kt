/*
 * Hosts AboutFragment under a toolbar whose navigation acts as back, and tracks each resume.
 */
package com.velbelix.masterclass.page.setting

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.velbelix.masterclass.R
import com.velbelix.masterclass.tracking.trackResume

/**
 * The about page: hosts [AboutFragment].
 */
class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
        // Runs only on a fresh start: after recreation the fragment manager restores the fragment,
        // and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.container, AboutFragment()).commit()
        }
    }

    override fun onResume() {
        super.onResume()
        trackResume()
    }
}
