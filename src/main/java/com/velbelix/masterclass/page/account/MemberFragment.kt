/*
 * Fills the member status line with the date the membership expires.
 */
package com.velbelix.masterclass.page.account

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.velbelix.masterclass.R
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.util.DateFormatter

/**
 * The membership page of a member: until when the membership lasts.
 */
class MemberFragment : Fragment(R.layout.fragment_member) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Read once from the account's current value, so an account change while the page is shown
        // does not update the date. With no account or membership, the expiry passed to the format
        // is null.
        val expireTime = AccountManager.instance.account.value?.membership?.proPlusExpiredTime
        view.findViewById<TextView>(R.id.status).text =
            getString(R.string.desc_member_status, expireTime?.let { DateFormatter.format(it, true) })
    }
}
