package com.velbelix.masterclass.page.account

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.velbelix.masterclass.R
import com.velbelix.masterclass.common.navigateTo

/**
 * The membership page of a non-member: buying a membership, or redeeming a code.
 */
class NonMemberFragment : Fragment(R.layout.fragment_non_member) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.action_purchase).setOnClickListener {
            navigateTo(requireActivity(), "/membership/checkout/")
        }
        view.findViewById<View>(R.id.action_redeem).setOnClickListener {
            @Suppress("DEPRECATION")
            startActivityForResult(Intent(requireContext(), MembershipRedeemActivity::class.java), REQUEST_REDEEM)
        }
    }

    companion object {
        const val REQUEST_REDEEM = 1
    }
}
