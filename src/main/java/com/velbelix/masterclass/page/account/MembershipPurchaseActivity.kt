/*
 * Shows a one-year membership purchase screen to a logged-in user and closes itself if no account
 * is logged in, either at start or later. After the theme and app bar are applied, it observes the
 * account LiveData. Each non-null account value sets the illustration and fine print, subscribes
 * ProductListObserver to products, and launches FetchProductsTask on Pool.UI with a product-list
 * request. The observer is registered before refresh is called, so the refreshed account comes
 * back through it. The companion bindProduct shows or hides a button for one product and attaches
 * a BindProductTask as its click handler.
 */
package com.velbelix.masterclass.page.account

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.velbelix.masterclass.R
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.Pool
import com.velbelix.masterclass.api.PoolContext
import com.velbelix.masterclass.model.Product
import com.velbelix.masterclass.theme.ThemeColors
import kotlinx.android.synthetic.main.activity_membership_purchase.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import org.jetbrains.anko.sdk27.coroutines.onClick
import com.velbelix.masterclass.util.setupAppBar
import com.velbelix.masterclass.tracking.trackResume
import com.velbelix.masterclass.tracking.trackPage

class MembershipPurchaseActivity : AppCompatActivity(), AnkoLogger {

    /**
     * Product list for this screen, observed by ProductListObserver once an account value arrives.
     */
    val products = MutableLiveData<List<Product>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeColors.instance.applyTo(this)
        setContentView(R.layout.activity_membership_purchase)

        // Sets up the app bar with title and description
        setupAppBar(this, app_bar,
                getString(R.string.hint_purchase_membership_year),
                getString(R.string.desc_purchase_membership_year),
                true
        )

        // The check runs before any observer is registered, so a logged-out user never triggers
        // the product request.
        if (!AccountManager.instance.isLoggedIn()) {
            finish()
            return
        }
        AccountManager.instance.account.observe(this, Observer {
            info { "account updated" }
            // Reads the LiveData's current value instead of the lambda argument, and closes the
            // screen as soon as it is null.
            if (AccountManager.instance.account.value == null) {
                finish()
            } else {
                illustration.setImageResource(R.drawable.membership_purchase)

                // trimIndent drops the raw string's first and last blank lines and its shared
                // indentation, so the added "\n" is what leaves one empty line above the text.
                fine_prints.text = "\n" +
                    """
一年装无敌猫罐头有效期为 365 天，购买后会在 10 分钟内发放给你，发放后实时生效。

由于网络服务性质特殊，属于不宜退货的商品，一经购买和发放，不支持无理由退换。

如果你是教育工作者或学生，可以直接选择教育折扣，自觉自愿，无需验证。感谢 Flomo 团队给我们的启发。

在支付过程中若遇到任何问题，你可以微信添加「demo_support」找到我们。
                    """.trimIndent()

                // This runs inside the account observer and is tied to this activity's lifecycle,
                // so products are only watched after an account is known.
                products.observe(this, ProductListObserver(this))
                val request = ApiRequest.Builder("/v2/product.list").apply {
                    setParams(mapOf(
                            "publication" to "21689",
                            "type" to "app"
                    ))
                }.build()
                val context = PoolContext(this)
                // PoolContext wraps this activity for the task, which runs in GlobalScope on the
                // Pool.UI dispatcher.
                GlobalScope.launch(Pool.UI, block = FetchProductsTask(context, request, this))
            }
        })
        AccountManager.instance.refresh()
        // Page path of this screen
        trackPage("/membership/checkout/", true)
    }

    override fun onResume() {
        super.onResume()
        trackResume()
    }

    companion object {
        @JvmStatic
        fun bindProduct(activity: MembershipPurchaseActivity, btn: TextView, product: Product?, label: String) {
            product?.let {
                btn.text = product.actionTip
                btn.onClick(handler = BindProductTask(activity, product, label))
                btn.visibility = View.VISIBLE
            } ?: kotlin.run { btn.visibility = View.GONE }
        }
    }
}
