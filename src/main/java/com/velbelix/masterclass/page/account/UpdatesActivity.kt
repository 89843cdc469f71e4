/*
 * Joins the pending update notes from the shared UpdatesHolder into one text with blank lines
 * between them, then empties that list; the button only closes the screen.
 */
package com.velbelix.masterclass.page.account

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.velbelix.masterclass.R
import com.velbelix.masterclass.feature.updates.UpdatesHolder

/**
 * What is new: the update notes waiting in UpdatesHolder; they are shown once.
 */
class UpdatesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_updates)
        val updates = UpdatesHolder.instance.updates
        findViewById<TextView>(R.id.text).text = updates.joinToString("\n\n")
        // Clearing after the join empties the shared list itself, so opening this screen again
        // shows no text until new notes are added.
        updates.clear()
        findViewById<Button>(R.id.action_main).setOnClickListener { finish() }
    }
}
