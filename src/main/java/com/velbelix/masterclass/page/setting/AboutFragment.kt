/*
 * Fills the about screen with text fetched from a remote URL, falling back to a bundled asset, and
 * records a page view. The current time is added as a query parameter, which makes each request
 * URL distinct. The text is split on "###" into up to three sections: intro, team and thanks. The
 * title of each later section becomes visible only when that section is present.
 */
package com.velbelix.masterclass.page.setting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.velbelix.masterclass.AppInfo
import com.velbelix.masterclass.R
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.Pool
import com.velbelix.masterclass.api.PoolContext
import com.velbelix.masterclass.api.fetch
import com.velbelix.masterclass.tracking.trackPage

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.jetbrains.anko.AnkoLogger

class AboutFragment : Fragment(), AnkoLogger {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        activity?.trackPage("/publications/" + AppInfo.publicationId() + "/about/")
        val request = ApiRequest.Builder().apply {
            url = "https://assets.example/app_3_0_about.txt?ts=" + System.currentTimeMillis()
        }.build()
        val context = PoolContext(this)
        // onActivityCreated runs after onCreateView, so the view that showContent reaches through
        // requireView already exists when this coroutine starts.
        GlobalScope.launch(Pool.UI) {
            // Fall back to the bundled text when the online copy is unavailable
            showContent(context.fetch<String>(request) ?: loadContentFromFile())
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_about, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Reads the whole about.txt asset into one string and closes the reader afterwards.
         */
        private fun AboutFragment.loadContentFromFile() =
            resources.assets.open("about.txt").bufferedReader().use { it.readText() }
        private fun AboutFragment.showContent(content: String) {
            // For example, "A###B" gives intro "A" and team "B" and keeps the thanks section
            // hidden; text without "###" fills only the intro, and any parts after the third are
            // ignored.
            val contents = content.split("###")
            requireView().findViewById<TextView>(R.id.intro).text = contents[0]
            if (contents.size > 1) {
                requireView().findViewById<TextView>(R.id.teams_title).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.teams).text = contents[1]
            }
            if (contents.size > 2) {
                requireView().findViewById<TextView>(R.id.thanks_title).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.thanks).text = contents[2]
            }
        }

    }
}
