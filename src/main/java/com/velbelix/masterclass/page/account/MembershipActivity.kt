/*
 * Shows the membership screen. It themes the activity, wires the toolbar's navigation icon to
 * back, and fills the container with the member or non-member fragment depending on
 * AppFlags.isMember().
 */
package com.velbelix.masterclass.page.account

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.velbelix.masterclass.config.AppFlags
import com.velbelix.masterclass.R
import com.velbelix.masterclass.theme.ThemeColors
import com.google.android.material.appbar.MaterialToolbar
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.intentFor
import com.velbelix.masterclass.tracking.trackResume

class MembershipActivity : AppCompatActivity(), AnkoLogger {

    companion object {
        fun start(context: Context) {
            context.startActivity(context.intentFor<MembershipActivity>())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ThemeColors.instance.applyTo(this)

        setContentView(R.layout.activity_membership)
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }

        val fragment = if (AppFlags.isMember()) {
            MemberFragment()
        } else {
            NonMemberFragment()
        }

        // replace swaps out any fragment already in the container, including one the fragment
        // manager restored after recreation.
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }

    override fun onResume() {
        super.onResume()

        // Reports every resume to tracking, not only the first creation.
        trackResume()
    }
}
