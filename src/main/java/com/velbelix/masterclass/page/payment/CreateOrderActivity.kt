/*
 * Shows a product's purchase screen and the outcome of a payment, driven entirely by the extras of
 * the launching intent. An intent carrying "id" loads that product from the API in a coroutine on
 * Pool.UI and then fills in the price row and the pay button. An intent carrying "result" instead
 * shows a success or failure dialog and refreshes the account. Both onCreate and onNewIntent go
 * through processIntent, so a result delivered to an already running instance reuses the same
 * screen. The loaded product is kept in product, which showProductDetail reads, and the activity
 * itself is passed to PaymentHelper.pay.
 */
package com.velbelix.masterclass.page.payment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.velbelix.masterclass.R
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.Pool
import com.velbelix.masterclass.api.PoolContext
import com.velbelix.masterclass.api.fetch
import com.velbelix.masterclass.card.base.SingleLineItem
import com.velbelix.masterclass.card.base.SingleLineItemHolder
import com.velbelix.masterclass.model.Product
import com.velbelix.masterclass.util.createAlertBuilder
import com.velbelix.masterclass.util.loadImage

import kotlinx.android.synthetic.main.activity_create_order.*

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.sdk27.coroutines.onClick

class CreateOrderActivity : AppCompatActivity(), AnkoLogger {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_order)

        processIntent()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // processIntent reads the activity's intent property, so it must be replaced here or the
        // old extras from the first launch would be handled again.
        setIntent(intent)

        processIntent()
    }

    /**
     * Zero means no product has been requested yet; it also lets a repeated intent with the same
     * id skip a second fetch.
     */
    private var productId = 0L
    var product: Product? = null
        private set
    private fun processIntent() {
        // "result" is checked before "id", so an intent holding both is handled only as a payment
        // outcome.
        if (intent.hasExtra("result")) {
            // When no product was ever requested, the loading indicator would otherwise stay
            // visible behind the dialog.
            if (productId == 0L) {
                loading.visibility = View.GONE
            }
            val result = intent.getBooleanExtra("result", true) // 默认成功
            // Confirming closes the screen only after a successful payment; after a failure the
            // dialog shows the "msg" extra and only dismisses, leaving the product shown.
            createAlertBuilder()
                .setTitle(getString(if (result) R.string.payment_successful else R.string.payment_failed))
                .setMessage(if (result) null else intent.getStringExtra("msg"))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.action_confirm)) { _, _ ->
                    if (result) finish()
                }
                .show()
            AccountManager.instance.refresh()
        } else if (intent.hasExtra("id")) {
            val id = intent.getLongExtra("id", 0L)
            // For example, id 42 arriving while productId is already 42 does nothing, and a
            // missing or zero id is ignored.
            if (id != 0L && id != productId) {
                productId = id
                loading.visibility = View.VISIBLE
                product_detail.visibility = View.GONE
                action_main.visibility = View.GONE
                val request = ApiRequest.Builder().apply {
                    path = "/v2/product.get"
                    urlParameter("id", productId.toString())
                }.build()
                val context = PoolContext(this)
                GlobalScope.launch(Pool.UI) {
                    product = context.fetch<Product>(request)
                    showProductDetail()
                }
            }
        }
    }

    companion object {
        fun start(context: Context, productId: Long) {
            context.startActivity(Intent(context, CreateOrderActivity::class.java).putExtra("id", productId))
        }

        fun CreateOrderActivity.showProductDetail() {
            // A null product ends the activity instead of leaving an empty page.
            if (product == null) {
                finish()
                return
            }
            loading.visibility = View.GONE
            product_detail.visibility = View.VISIBLE

            publication_icon.loadImage(product?.publication?.icon)
            product_title.text = product?.displayName
            // Rows are cleared first so that a later load does not stack a second price row.
            payment_detail.removeAllViews()
            // The price is divided by 100, so a price of 1990 is shown as "19.9 元".
            listOf(SingleLineItem(
                key = getString(R.string.tag_price),
                value = "${product!!.price / 100f} 元",
                highlight = true,
                clickable = false,
                icon = null
            )).forEachIndexed { index, item ->
                val holder = SingleLineItemHolder(payment_detail, null)
                holder.bind(holder.containerView, item, index)
                payment_detail.addView(holder.containerView)
            }
            action_main.onClick {
                PaymentHelper.pay(this@showProductDetail)
            }
            // A null or empty actionTip falls back to the WeChat pay label.
            action_main.text = if (product!!.actionTip.isNullOrEmpty()) getString(R.string.action_wechat_pay) else product!!.actionTip
            action_main.visibility = View.VISIBLE
        }

    }
}
