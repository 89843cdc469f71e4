/*
 * Shows a topic's vote options inside an event card and sends a vote when an option is tapped.
 * bind chooses either result rows or plain text rows, inflates one row per option into vote_items,
 * hands each row to bindOption, and sets the deadline label. bindOption sets a click handler that
 * runs the vote request on the network pool, turns every outcome into an ApiResult, and then, back
 * on the UI pool, updates the shared topic and option counts and reports "voted" to the holder. A
 * later bind shows those changed counts.
 */
package com.velbelix.masterclass.page.topic.card

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.velbelix.masterclass.FrappuccinoApp
import com.velbelix.masterclass.R
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.ApiResult
import com.velbelix.masterclass.api.ErrorInfo
import com.velbelix.masterclass.api.Method
import com.velbelix.masterclass.api.Pool
import com.velbelix.masterclass.api.PoolContext
import com.velbelix.masterclass.api.buildUrl
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.card.event.EventCard
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.model.VoteOption
import com.velbelix.masterclass.page.account.LoginActivity
import com.velbelix.masterclass.theme.ThemeColors
import com.velbelix.masterclass.util.DateFormatter
import com.velbelix.masterclass.util.inflate
import com.google.firebase.perf.network.FirebasePerfOkHttpClient

import kotlinx.android.synthetic.main.card_topic_vote.view.*
import kotlinx.android.synthetic.main.voted_option_item.view.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody

import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import org.jetbrains.anko.sdk27.coroutines.onClick

import kotlin.math.roundToInt

/**
 * 话题需要投票
 */
class TopicVoteCard(parent: ViewGroup, holder: CardHolder<Event>?) :
    EventCard(parent, holder) {

    override fun layoutResId(): Int = R.layout.card_topic_vote

    /**
     * Fills the card from the event's topic; it throws if the event has no topic, because of the
     * non-null assertion below.
     */
    override fun bind(view: View, model: Event, position: Int) {
        val topic = model.topic!!
        val options = topic.options

        // Expired topics show results exactly like voted ones, so voting is only offered while the
        // topic is open and not yet voted.
        val isVoted = topic.isVoted || topic.isExpired

        // Clears rows from an earlier bind so repeated binds do not pile up rows.
        view.vote_items.removeAllViews()
        val margin = ThemeColors.instance.attrDimension(view.context, R.attr.grid) //间距
        repeat(options.size) {
            val layout = if (isVoted) R.layout.voted_option_item else R.layout.unvote_single_option_item
            val itemView = view.vote_items.inflate(layout)
            // The grid spacing goes only between rows; the first row gets no top margin.
            if (it > 0) {
                // The cast assumes the inflated row carries margin layout params.
                val layoutParams = itemView.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.topMargin = margin
            }
            view.vote_items.addView(itemView)
        }
        // Child index it matches options[it] only because vote_items was emptied above and filled
        // in option order.
        repeat(options.size) {
            val option = view.vote_items.getChildAt(it)
            bindOption(option, model, topic.options[it], isVoted)
        }

        // 刷新截止日期
        if (topic.deadline > 0) {
            // A deadline of zero or less means none, and the else branch clears the label so no
            // earlier text stays.
            view.deadline.text = if (topic.isExpired) {
                // 投票已结束
                view.context.getString(R.string.hint_ended_voting)
            } else {
                view.context.getString(
                    R.string.format_date_deadline,
                    DateFormatter.format(topic.deadline, true)
                )
            }
        } else {
            view.deadline.text = null
        }
    }

    /**
     * Binds one row: it always installs the vote click handler, then either fills the result views
     * (progress, caption, meta) or just sets the option text.
     */
    private fun bindOption(view: View, event: Event, option: VoteOption, voted: Boolean) {
        val topic = event.topic!!

        // The handler keeps the event, option and voted flag as they were at bind time.
        view.onClick {
            // Users who are not logged in are sent to login and no request is made.
            if (!AccountManager.instance.isLoggedIn()) {
                LoginActivity.start(view.context, "other")
                return@onClick
            }

            val context = view.context
            val builder = ApiRequest.builder("/v2/community.topic.vote")
            builder.setParams(
                mapOf(
                    "vote" to option.id.toString(),
                    "id" to topic.id.toString()
                )
            )
            val request = builder.build()
            // The owner is checked for being alive both before and after the request; if it is
            // gone, the result stays null and the page is not touched.
            val poolContext = PoolContext(context)
            // The coroutine starts on the UI pool, and only the request block switches to the
            // network pool.
            GlobalScope.launch(Pool.UI) {
                val result = withContext(Pool.NET) {
                    var apiResult: ApiResult? = null
                    if (poolContext.alive) {
                        // Any method other than GET takes the POST branch below.
                        val requestResult: ApiResult = if (request.method == Method.GET) {
                            try {
                                val httpRequest = Request.Builder()
                                    .url(buildUrl(request))
                                    .build()
                                val response =
                                    FirebasePerfOkHttpClient.execute(request.requestClient.newCall(httpRequest))
                                request.debug("get request finish, $httpRequest -> $response")
                                // A failed HTTP status closes the response and yields a failed
                                // ApiResult with code network_error and the cannot-connect
                                // message; anything thrown during building, executing or parsing
                                // reaches the Throwable catch and yields the generic request error
                                // instead.
                                if (response.isSuccessful) {
                                    val string = response.body?.string()
                                    try {
                                        ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(string!!)!!
                                    } catch (e: Exception) {
                                        ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(string!!)!!
                                    }
                                } else {
                                    response.close()
                                    val desc =
                                        FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
                                    ApiResult().apply {
                                        ok = false
                                        error = ErrorInfo("network_error", desc)
                                    }
                                }
                            } catch (e: Throwable) {
                                request.error("get request error", e)
                                val desc = FrappuccinoApp.getApp().getString(R.string.error_request)
                                ApiResult().apply {
                                    ok = false
                                    error = ErrorInfo("network_error", desc)
                                }
                            }
                        } else {
                            try {
                                // 有文件时以 multipart 上传，否则以表单提交
                                val body: RequestBody = if (request.body != null) {
                                    val multipartBuilder = MultipartBody.Builder()
                                    multipartBuilder.setType(MultipartBody.FORM)
                                    multipartBuilder.addFormDataPart("file", "file", request.body)
                                    if (request.params != null) {
                                        for ((key, value) in request.params) {
                                            multipartBuilder.addFormDataPart(key, value)
                                        }
                                    }
                                    multipartBuilder.build()
                                } else {
                                    val formBuilder = FormBody.Builder()
                                    request.params?.forEach { (key, value) ->
                                        formBuilder.add(key, value)
                                    }
                                    formBuilder.build()
                                }
                                val httpRequest = Request.Builder()
                                    .post(body)
                                    .url(buildUrl(request))
                                    .build()
                                val response =
                                    FirebasePerfOkHttpClient.execute(request.requestClient.newCall(httpRequest))
                                request.debug("post request finish, $httpRequest -> $response")
                                if (response.isSuccessful) {
                                    val string = response.body?.string()
                                    try {
                                        ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(string!!)!!
                                    } catch (e: Exception) {
                                        ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(string!!)!!
                                    }
                                } else {
                                    response.close()
                                    val desc =
                                        FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
                                    ApiResult().apply {
                                        ok = false
                                        error = ErrorInfo("network_error", desc)
                                    }
                                }
                            } catch (e: Throwable) {
                                request.error("post request error", e)
                                val desc = FrappuccinoApp.getApp().getString(R.string.error_request)
                                ApiResult().apply {
                                    ok = false
                                    error = ErrorInfo("network_error", desc)
                                }
                            }
                        }
                        // The second alive check drops a finished result if the owner died while
                        // the call was running.
                        if (poolContext.alive) {
                            apiResult = requestResult
                        }
                    }
                    // null tells the UI code below that nothing should happen.
                    apiResult
                }
                // 成功后再更新页面
                if (result != null) {
                    try {
                        val poolOwner = poolContext.get()
                        // Counts change only when the result is ok and the owner is still there;
                        // otherwise the else branch shows a toast.
                        if (result.ok && poolOwner != null) {
                            // 成功
                            // A result row (voted or ended) already holds its counts.
                            if (voted) return@launch
                            // The topic and option are changed in place instead of being fetched
                            // again: an option at 3 with a topic at 10 becomes 4 and 11, and the
                            // current user is added to both participant lists.
                            topic.isVoted = true
                            topic.participantNumber++
                            topic.participantUsers.add(AccountManager.instance.account.value?.user!!)
                            option.participantNumber++
                            option.participantUsers.add(AccountManager.instance.account.value?.user!!)

                            // The updated event goes to the holder under "voted"; with no holder,
                            // nothing is told and the rows stay as they are.
                            holder?.onEvent("voted", event)
                        } else {
                            // The server's error text is used when there is one, otherwise the
                            // generic select-failed message.
                            val message =
                                result.error?.desc ?: view.context.getString(R.string.error_select_failed)
                            Toast.makeText(view.context, message, Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        if (voted) {
            // The total counts votes over all options, not the topic's participantNumber.
            val total = topic.options.sumBy { it.participantNumber }
            // A total of zero gives every option 0% instead of dividing by zero.
            val percentPerVote = if (total == 0) 0f else 100f / total
            view as ViewGroup
            // Each percent is rounded on its own, for example 1 of 3 votes is 33.33, shown as 33.
            // So three options with one vote each show 99% in total.
            val percent = (option.participantNumber * percentPerVote).roundToInt()
            // 当前用户是否选了该项
            val selected = option.participantUsers.indexOfFirst {
                it.uid == AccountManager.instance.getUserId()
            } >= 0
            view.progress.progress = percent
            view.caption.text = if (selected) option.content + " \u221a" else option.content
            // Shows the option's vote count and its rounded percent.
            view.meta.text = "${option.participantNumber} \u4eba \u00b7 $percent%"
            return
        }
        (view as TextView).text = option.content
    }
}
