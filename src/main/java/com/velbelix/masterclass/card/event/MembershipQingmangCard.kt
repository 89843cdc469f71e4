/*
 * Reuses MembershipGrandeCard's binding unchanged and only swaps the inflated layout. Any view the
 * parent's bind looks up therefore has to exist in card_membership_qingmang as well.
 */
package com.velbelix.masterclass.card.event

import android.view.ViewGroup
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event

/**
 * The membership card in the colours of the alternate flavour.
 */
open class MembershipQingmangCard(parent: ViewGroup, holder: CardHolder<Event>?) : MembershipGrandeCard(parent, holder) {

    override fun layoutResId() = R.layout.card_membership_qingmang
}
