/*
 * Wires the two buttons of the non-member page. Purchase goes to the checkout path, and redeem
 * opens the redeem screen for a result. A code that comes back is sent to the server, and the
 * account is then fetched again.
 */
package com.velbelix.masterclass.page.account

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.velbelix.masterclass.R
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.ApiResult
import com.velbelix.masterclass.api.Caller
import com.velbelix.masterclass.api.send
import com.velbelix.masterclass.common.navigateTo
import org.jetbrains.anko.toast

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

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        val redeem = data?.getStringExtra("redeem")
        // Only a successful redeem result that carries a redeem string goes on; a cancelled screen
        // or any other request code is ignored.
        if (requestCode != REQUEST_REDEEM || resultCode != Activity.RESULT_OK || redeem == null) return
        // The membership state comes from the server: a redeemed code shows in the fetched account.
        val activity = requireActivity()
        // On success, a fresh Caller on the same activity fetches the account. On failure, the
        // server's error description is toasted, falling back to the generic request error.
        Caller(activity) { result ->
            if (result.ok) AccountManager.instance.fetchAccount(Caller(activity))
            else activity.toast(result.error?.desc ?: activity.getString(R.string.error_request))
        }.send<ApiResult>(ApiRequest.builder("/v2/membership.redeem").param("code", redeem).build())
    }

    companion object {
        /**
         * The request code that ties the redeem screen's result back to this fragment.
         */
        const val REQUEST_REDEEM = 1
    }
}
