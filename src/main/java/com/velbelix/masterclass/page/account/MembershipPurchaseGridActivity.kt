/*
 * Grid variant of the membership purchase screen that lays out product cards two per row, with one
 * main action button and a separately tracked selected product. It keeps the same login gate and
 * account observer, and a null account closes it. Each non-null account value runs the setup
 * again. The setup computes the card width from the content view, loads a light or dark
 * illustration with Glide and sets the fine print. It then registers SelectedProductObserver and
 * ProductGridObserver, wires ActionButtonClickTask to the main button and launches
 * FetchProductGridTask with the product-list request. refresh comes after the observer is
 * registered, so the refreshed account reaches it.
 */
package com.velbelix.masterclass.page.account

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.bumptech.glide.Glide
import com.velbelix.masterclass.R
import com.velbelix.masterclass.account.AccountInfo
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.Pool
import com.velbelix.masterclass.api.PoolContext
import com.velbelix.masterclass.card.product.ProductGridCard
import com.velbelix.masterclass.model.Product
import com.velbelix.masterclass.theme.ThemeColors
import com.velbelix.masterclass.util.contentViewOf
import kotlinx.android.synthetic.main.activity_membership_purchase_grid.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import org.jetbrains.anko.sdk27.coroutines.onClick
import com.velbelix.masterclass.util.setupAppBar
import com.velbelix.masterclass.tracking.trackResume
import com.velbelix.masterclass.tracking.trackPage

class MembershipPurchaseGridActivity : AppCompatActivity(), AnkoLogger {

    /**
     * Product list fed to ProductGridObserver, which receives the card spacing and width computed
     * below.
     */
    val products = MutableLiveData<List<Product>>()
    /**
     * Starts empty; public, so code holding this activity can reach the cards.
     */
    val productCards: MutableList<ProductGridCard> = ArrayList()
    /**
     * The currently chosen product, watched by SelectedProductObserver.
     */
    var selectedProduct = MutableLiveData<Product>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeColors.instance.applyTo(this)
        setContentView(R.layout.activity_membership_purchase_grid)

        // Sets up the app bar with title and description
        setupAppBar(this, app_bar,
                getString(R.string.hint_purchase_membership),
                getString(R.string.desc_purchase_membership),
                true
        )

        if (!AccountManager.instance.isLoggedIn()) {
            finish()
            return
        }
        AccountManager.instance.account.observe(this, Observer<AccountInfo?> {
            info { "account updated" }
            if (AccountManager.instance.account.value == null) {
                finish()
            } else {
                val width = contentViewOf(this).width
                val marginGrid = ThemeColors.instance.attrDimension(this, R.attr.marginGrid)
                // Each card width leaves out two outer grid margins and four sub-grid margins, one
                // on each side of both cards. For example, width 1080, marginGrid 48 and
                // productMargin 12 give (1080 − 96 − 48) / 2 = 468.
                val productMargin = ThemeColors.instance.dimenPx(R.dimen.subGrid)
                // Two product cards per row
                val productWidth = (width - marginGrid * 2 - productMargin * 4) / 2

                // The timestamp query makes each URL new, so Glide's URL-keyed cache does not
                // serve an older image.
                val timestamp = System.currentTimeMillis()
                Glide.with(this)
                        .load(if (ThemeColors.instance.isDarkMode(this)) "http://static.example/membership-purchase-dark.png?ts=${timestamp}" else "http://static.example/membership-purchase.png?ts=${timestamp}")
                        .into(illustration)

                // As with trimIndent elsewhere, the leading "\n" is what puts one blank line above
                // the trimmed text.
                fine_prints.text = "\n" +
                    """
一年装无敌猫罐头有效期为 365 天，购买后会在 10 分钟内发放给你，发放后实时生效。

如果你购买的是联名会员，请用微信添加「demo_support」获得兑换码。

如果你是教育工作者或学生，可以直接选择教育折扣，自觉自愿，无需验证。感谢 flomo 团队给我们的启发。

若遇到任何问题，你都可以微信添加「demo_support」找到我们。
                    """.trimIndent()

                // Both observers are registered before the fetch starts, so the first list the
                // request delivers is already watched.
                selectedProduct.observe(this, SelectedProductObserver(this))
                products.observe(this, ProductGridObserver(this, productMargin, productWidth))

                // ActionButtonClickTask receives this activity, which holds selectedProduct and
                // products.
                action_main.onClick(handler = ActionButtonClickTask(this))
                val request = ApiRequest.Builder("/v2/product.list").apply {
                    setParams(mapOf(
                            "publication" to "21689",
                            "type" to "app"
                    ))
                }.build()
                val context = PoolContext(this)
                // PoolContext wraps this activity for the grid task, which runs in GlobalScope on
                // Pool.UI.
                GlobalScope.launch(Pool.UI, block = FetchProductGridTask(context, request, this))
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
}
