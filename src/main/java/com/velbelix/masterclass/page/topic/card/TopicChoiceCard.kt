/*
 * Renders a topic event as a two-sided vote card and sends the user's vote. bind sets a progress
 * bar to the positive share once the topic is voted, labels each side with its text (plus its
 * count after voting) and wires both sides to one callback. That callback posts the choice on the
 * network pool from GlobalScope and checks PoolContext before and after the call. Back on the UI
 * pool it updates the topic's counts and flags in place and reports "voted" to the holder.
 * bindChoiceAction styles one side and ignores clicks on the side already chosen.
 */
package com.velbelix.masterclass.page.topic.card

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.velbelix.masterclass.FrappuccinoApp
import com.velbelix.masterclass.R
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.ApiResult
import com.velbelix.masterclass.api.ErrorInfo
import com.velbelix.masterclass.api.Method
import com.velbelix.masterclass.api.Pool
import com.velbelix.masterclass.api.PoolContext
import com.velbelix.masterclass.api.buildUrl
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.card.event.EventCard
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.theme.ThemeColors
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import kotlinx.android.extensions.LayoutContainer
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

/**
 * Event card for topics with a positive and a negative choice; the holder may be null, so vote
 * notifications are then simply not sent.
 */
class TopicChoiceCard(
        parent: ViewGroup,
        holder: CardHolder<Event>?
) : EventCard(parent, holder), LayoutContainer {

    /**
     * The layout must hold positive_action and negative_action layouts, each with an icon as child
     * 0 and a text as child 1.
     */
    override fun layoutResId() = R.layout.card_topic_choice

    /**
     * Recomputes everything from the topic on each bind, so a rebind after the "voted" event shows
     * the new counts.
     */
    override fun bind(view: View, model: Event, position: Int) {
        // A topic-less event throws here; this card is only valid for events carrying a topic.
        val topic = model.topic!!
        val choosed = topic.isVoted

        val choiceProgress: ProgressBar = view.findViewById(R.id.choice_progress)
        choiceProgress.max = 100
        if (choosed) {
            val total = topic.positiveNumber + topic.negativeNumber
            // Integer percentage of positive votes: 3 positive and 1 negative gives 300 / 4 = 75;
            // 2 of 3 gives 66 (truncated); no votes at all shows a half bar.
            choiceProgress.progress = if (total == 0) 50 else topic.positiveNumber * 100 / total
            choiceProgress.progressTintList = ColorStateList.valueOf(
                    ThemeColors.instance.resolveColor(choiceProgress.context, R.attr.colorSecondary)
            )
            choiceProgress.backgroundTintList = ColorStateList.valueOf(
                    ThemeColors.instance.resolveColor(choiceProgress.context, R.attr.colorPrimary)
            )
        } else {
            // Before voting the bar is empty on a gray track, hiding the split.
            choiceProgress.progress = 0
            choiceProgress.backgroundTintList = ColorStateList.valueOf(
                    ThemeColors.instance.resolveColor(choiceProgress.context, R.attr.gray7)
            )
        }

        // Shared by both sides; the argument is true for the positive side, as derived from the
        // clicked view id in bindChoiceAction.
        val onChoice: (Boolean) -> Unit = { positive ->
            val context = view.context
            val request = ApiRequest.Builder("/v2/community.topic.choice").apply {
                // The server gets "1" for positive and "2" for negative, with the topic id as a
                // string.
                params = mapOf(
                        "choice" to (if (positive) "1" else "2"),
                        "id" to topic.id.toString()
                )
            }.build()
            val poolContext = PoolContext(context)
            GlobalScope.launch(Pool.UI) {
                // Runs the request on the network pool; a dead context yields no result
                val result = withContext(Pool.NET) {
                    // Skips the network call entirely when the context is already gone.
                    if (poolContext.alive) {
                        // GET requests carry params only through buildUrl; every other method is
                        // sent as a POST with a body.
                        val apiResult = if (request.method == Method.GET) {
                            try {
                                val httpRequest = Request.Builder().url(buildUrl(request)).build()
                                val response = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(httpRequest))
                                request.debug("get request finish, $httpRequest -> $response")
                                // Only a successful response is parsed; a null body or unparsable
                                // JSON throws and lands in the catch below.
                                if (response.isSuccessful) {
                                    val string = response.body?.string()
                                    try {
                                        ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(string!!)!!
                                    } catch (e: Exception) {
                                        ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(string!!)!!
                                    }
                                } else {
                                    // Closing the unread response releases its connection before a
                                    // network_error result is built.
                                    response.close()
                                    val desc = FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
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
                                // With a raw body the request becomes multipart, the body as a
                                // part named "file" and each param as its own form part; without
                                // one, params go as a URL-encoded form.
                                val body: RequestBody = if (request.body != null) {
                                    MultipartBody.Builder().apply {
                                        setType(MultipartBody.FORM)
                                        addFormDataPart("file", "file", request.body)
                                        if (request.params != null) {
                                            for ((key, value) in request.params) {
                                                addFormDataPart(key, value)
                                            }
                                        }
                                    }.build()
                                } else {
                                    FormBody.Builder().apply {
                                        request.params?.forEach { (key, value) -> add(key, value) }
                                    }.build()
                                }
                                val httpRequest = Request.Builder().post(body).url(buildUrl(request)).build()
                                val response = FirebasePerfOkHttpClient.execute(request.requestClient.newCall(httpRequest))
                                request.debug("post request finish, $httpRequest -> $response")
                                if (!response.isSuccessful) {
                                    response.close()
                                    val desc = FrappuccinoApp.getApp().getString(R.string.error_unable_connect_server)
                                    ApiResult().apply {
                                        ok = false
                                        error = ErrorInfo("network_error", desc)
                                    }
                                } else {
                                    val string = response.body?.string()
                                    try {
                                        ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(string!!)!!
                                    } catch (e: Exception) {
                                        ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(string!!)!!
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
                        // Checked again because the context can die while the request runs; a null
                        // here means the UI step does nothing.
                        if (poolContext.alive) apiResult else null
                    } else {
                        null
                    }
                }
                // No result means no toast and no state change.
                if (result != null) {
                    try {
                        val aliveContext = poolContext.get()
                        // A successful result with a vanished context falls into the else branch
                        // below.
                        if (result.ok && aliveContext != null) {
                            // A second success for the side already chosen changes no count.
                            if (topic.isVoted && topic.isPositive == positive) return@launch
                            // Example: a topic voted negative with 5 positive and 3 negative, now
                            // voted positive, ends at 6 and 2; a first vote only adds 1 to the
                            // chosen side.
                            if (positive) {
                                topic.positiveNumber = topic.positiveNumber + 1
                            } else {
                                topic.negativeNumber = topic.negativeNumber + 1
                            }
                            if (topic.isVoted) {
                                // The previous vote was on the other side
                                if (positive) {
                                    topic.negativeNumber = topic.negativeNumber - 1
                                } else {
                                    topic.positiveNumber = topic.positiveNumber - 1
                                }
                            } else {
                                // Only a first vote adds a participant; a null account throws here
                                // into the catch below, after the side count was already raised.
                                topic.participantNumber = topic.participantNumber + 1
                                topic.participantUsers.add(AccountManager.instance.account.value?.user!!)
                            }
                            // Both flags are set, so exactly one side shows as chosen on the next
                            // bind.
                            topic.isPositive = positive
                            topic.isNegative = !positive
                            topic.isVoted = true
                            // The holder is expected to react, for example by rebinding, since
                            // this method changes only the model.
                            holder?.onEvent("voted", model)
                        } else {
                            // Prefers the server's error text and falls back to a generic
                            // selection failure message.
                            val desc = result.error?.desc
                                    ?: view.context.getString(R.string.error_select_failed)
                            Toast.makeText(view.context, desc, Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        // Any exception from the update is only printed, leaving the card as it
                        // was.
                        e.printStackTrace()
                    }
                }
            }
        }

        view.findViewById<LinearLayout>(R.id.positive_action).apply {
            // After voting each label shows the choice text with its count through
            // format_choice_result; before voting only the text.
            val positiveText = if (choosed)
                view.context.getString(
                        R.string.format_choice_result, topic.positive, topic.positiveNumber
                ) else topic.positive
            // The side's own flag picks the filled or outline icon and the text color.
            bindChoiceAction(
                    this, topic.isPositive,
                    R.drawable.ic_thumb_up_24px, R.drawable.ic_thumb_up_outline_24px,
                    positiveText, onChoice
            )
        }
        view.findViewById<LinearLayout>(R.id.negative_action).apply {
            val negativeText = if (choosed)
                view.context.getString(
                        R.string.format_choice_result, topic.negative, topic.negativeNumber
                ) else topic.negative
            // Same handling as the positive side, using the negative text, count, flag and icons.
            bindChoiceAction(
                    this, topic.isNegative,
                    R.drawable.ic_thumb_down_24px, R.drawable.ic_thumb_down_outline_24px,
                    negativeText, onChoice
            )
        }
    }

    /**
     * Requires the icon at child 0 and the text at child 1; other child types throw on the casts.
     */
    private fun bindChoiceAction(
            actionLayout: ViewGroup,
            choosed: Boolean, activeIcon: Int, inactiveIcon: Int, text: String,
            onClick: (positive: Boolean) -> Unit
    ) {
        val actionIcon = actionLayout.getChildAt(0) as ImageView
        val actionText = actionLayout.getChildAt(1) as TextView
        actionIcon.setImageResource(if (choosed) activeIcon else inactiveIcon)
        actionText.text = text
        val context = actionLayout.context
        val choosedColor = if (choosed)
            // The chosen side uses the theme's control color; the other side is dimmed to gray40.
            ThemeColors.instance.resolveColor(context, R.attr.colorControlNormal)
        else
            ThemeColors.instance.resolveColor(context, R.attr.gray40)
        actionText.setTextColor(choosedColor)
        // Clicks on the already chosen side are ignored, while the other side stays clickable, so
        // a vote can be switched.
        actionLayout.onClick { view ->
            if (view != null && !choosed) {
                onClick(view.id == R.id.positive_action)
            }
        }
    }
}
