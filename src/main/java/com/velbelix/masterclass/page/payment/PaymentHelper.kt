/*
 * Runs a purchase from the order page. It creates an order for the page's product on the server,
 * builds a WeChat PayReq from it and sends it through BillingStandIn, then reports success or
 * failure back to CreateOrderActivity as an intent carrying result and msg.
 */
package com.velbelix.masterclass.page.payment

import android.content.Context
import android.content.Intent
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.Pool
import com.velbelix.masterclass.api.PoolContext
import com.velbelix.masterclass.api.fetch
import com.velbelix.masterclass.model.Order
import com.velbelix.masterclass.stub.billing.BillingStandIn
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Pays for the product of the order page: creates the order, has the payment app pay it, and
 * sends the outcome back to the order page as a new intent with `result` and `msg`.
 */
object PaymentHelper {

    fun pay(activity: CreateOrderActivity) {
        // Without a product nothing happens, not even a result intent.
        val product = activity.product ?: return
        val request = ApiRequest.Builder("/v2/order.create").param("product_id", product.id.toString()).build()
        val context = PoolContext(activity)
        GlobalScope.launch(Pool.UI) {
            val order = try {
                Pool.fetch<Order>(context, request)
            } catch (e: Exception) {
                // A failed order creation reports false with the exception's message and never
                // reaches payment.
                sendResult(activity, false, e.message)
                return@launch
            }
            val req = PayReq().apply {
                prepayId = order.orderId
                packageValue = "Sign=WXPay"
                extData = order.productId.toString()
            }
            BillingStandIn.sendReq(req) { resp ->
                sendResult(activity, resp.errCode == BaseResp.ErrCode.ERR_OK, resp.errStr)
            }
        }
    }

    private fun sendResult(context: Context, result: Boolean, msg: String?) {
        context.startActivity(
            Intent(context, CreateOrderActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("result", result)
                .putExtra("msg", msg)
        )
    }
}
