/*
 * Renders a product purchase card whose button label and status line depend on the current
 * account's membership. bind shows the price with a per-year suffix and picks one of three states:
 * valid pro-plus, expired, or neither. It then wires the pay button to send "payProduct" with the
 * event to the holder. Membership is read from AccountManager once per bind, so a later change
 * appears only after the card is bound again.
 */
package com.velbelix.masterclass.card.event

import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.Card
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.model.Event
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.velbelix.masterclass.ViewIds
import com.velbelix.masterclass.util.DateFormatter
import com.velbelix.masterclass.util.appendText
import com.velbelix.masterclass.account.AccountManager
import org.jetbrains.anko.sdk27.coroutines.onClick

class ProductPayCard(
  parent: ViewGroup,
  holder: CardHolder<Event>?) : Card<Event>(parent, holder) {
  override fun layoutResId(): Int = R.layout.card_product_pay

  override fun bind(view: View, event: Event, position: Int) {
    super.bind(view, event, position)
    // With no product, only the base binding from super.bind is applied.
    val product = event.product ?: return
    val accountInfo = AccountManager.instance.account.value
    // A missing account or membership falls through to the final branch.
    val membership = accountInfo?.membership

    view.findViewById<TextView>(ViewIds.price).let {
      it.text = SpannableStringBuilder().apply {
        appendText(view.context, product.priceDesc.toString(), true)
        appendText(view.context, " / 年")
      }
    }

    // The pro-plus check runs before the expiry check, so it wins whenever it holds. Both of these
    // states share a button label and differ only in the status format.
    if (membership != null && membership.isValidProPlus()) {
      view.findViewById<ExtendedFloatingActionButton>(ViewIds.pay_action).let {
        it.text = "立即续费"
      }
      view.findViewById<TextView>(ViewIds.status).let {
        // A missing expiry time passes null into the format string.
        it.text = view.context.getString(R.string.format_memberhsip_status_date, membership.proPlusExpiredTime?.let { t -> DateFormatter.format(t, true) })
      }
    } else if (membership != null && membership.isExpired()) {
      view.findViewById<ExtendedFloatingActionButton>(ViewIds.pay_action).let {
        it.text = "立即续费"
      }
      view.findViewById<TextView>(ViewIds.status).let {
        it.text = view.context.getString(R.string.format_memberhsip_product_status_expired, membership.proPlusExpiredTime?.let { t -> DateFormatter.format(t, true) })
      }
    } else {
      view.findViewById<ExtendedFloatingActionButton>(ViewIds.pay_action).let {
        it.text = "立即开通"
      }
      view.findViewById<TextView>(ViewIds.status).let {
        // A non-empty actionType is shown as is. Null or empty falls back to the new-product
        // string.
        it.text = if (product.actionType != null && product.actionType.length > 0) {
          product.actionType
        } else {
          view.context.getString(R.string.format_memberhsip_product_status_new)
        }
      }
    }

    // holder is nullable, so with no holder a click does nothing.
    view.findViewById<ExtendedFloatingActionButton>(ViewIds.pay_action).let { it.onClick { _ ->
      holder?.onEvent("payProduct", event)
    } }

  }
}
