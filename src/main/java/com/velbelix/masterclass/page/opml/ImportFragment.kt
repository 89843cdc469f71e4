/*
 * Reads the OPML file at the uri argument, collects each outline's feed URL and title, and sends
 * them all as JSON to the import endpoint in one request. While that request is out, importing is
 * true and canExit lets the ImporterActivity block leaving. The answer clears the flag and shows
 * either the imported count or the server's error.
 */
package com.velbelix.masterclass.page.opml

import android.net.Uri
import android.os.Bundle
import android.util.Xml
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.velbelix.masterclass.R
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.ApiResult
import com.velbelix.masterclass.api.Caller
import com.velbelix.masterclass.api.send
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream

/**
 * Imports the feeds of the OPML file named by the "uri" argument: every outline with an xmlUrl
 * is sent to the server. Back is blocked while the import runs.
 */
class ImportFragment : Fragment(), ImporterActivity.Handler {

    data class Feed(val title: String, val url: String)

    private var importing = false

    override fun canExit() = !importing

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_import, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (activity as ImporterActivity).activityHandler = this
        val text = view.findViewById<TextView>(R.id.text)
        // Any failure in opening or parsing the file, including a null stream, ends as null and is
        // shown like a file with no feeds.
        val feeds = try {
            requireContext().contentResolver.openInputStream(Uri.parse(requireArguments().getString("uri")))!!
                .use { parseFeeds(it) }
        } catch (e: Exception) {
            null
        }
        if (feeds.isNullOrEmpty()) {
            view.findViewById<View>(R.id.loading).visibility = View.GONE
            text.setText(R.string.hint_opml_no_feed)
            return
        }
        importing = true
        text.text = getString(R.string.format_opml_importing, feeds.size)
        val request = ApiRequest.builder("/v2/opml.import").setParams(mapOf("feeds" to Gson().toJson(feeds))).build()
        Caller(requireActivity()) { result ->
            importing = false
            // The views are looked up again through this.view, which is null if the view was
            // destroyed before the answer came.
            this.view?.findViewById<View>(R.id.loading)?.visibility = View.GONE
            this.view?.findViewById<TextView>(R.id.text)?.text =
                if (result.ok) getString(R.string.format_opml_imported, feeds.size) else result.error?.desc
        }.send<ApiResult>(request)
    }

    companion object {
        fun parseFeeds(input: InputStream): List<Feed> {
            val parser = Xml.newPullParser()
            parser.setInput(input, null)
            val feeds = mutableListOf<Feed>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "outline") {
                    // Outlines without an xmlUrl are skipped. The title falls back to the text
                    // attribute, then to the URL itself; for example, an outline with only text
                    // "News" and an xmlUrl becomes Feed("News", url).
                    val url = parser.getAttributeValue(null, "xmlUrl") ?: continue
                    val title = parser.getAttributeValue(null, "title") ?: parser.getAttributeValue(null, "text") ?: url
                    feeds += Feed(title, url)
                }
            }
            return feeds
        }
    }
}
