/*
 * Acts as a (String) -> Unit, so it can be handed to anything that takes a ticket callback. Each
 * call sends one follow request and shows a toast with the outcome.
 */
package com.velbelix.masterclass.helper

import android.content.Context
import android.widget.Toast
import com.velbelix.masterclass.R
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.ApiResult
import com.velbelix.masterclass.api.Caller
import com.velbelix.masterclass.api.send

/**
 * Follows the user whose invitation ticket was typed in, and says how it went.
 */
class TicketFollowCallback(private val context: Context) : (String) -> Unit {
    override fun invoke(ticket: String) {
        // follow is sent as "1" along with the ticket the user typed.
        val request = ApiRequest.Builder("/v2/user.follow").param("ticket", ticket).param("follow", "1").build()
        Caller(context) { result ->
            val text = if (result.ok) context.getString(R.string.action_followed) else result.error?.desc ?: result.error?.code
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        }.send<ApiResult>(request)
    }
}
