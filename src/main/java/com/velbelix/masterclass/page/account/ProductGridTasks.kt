/*
 * Splits the purchase grid screen's work into pieces that share the activity's state. The fetch
 * task fills products. ProductGridObserver rebuilds the grid from them and serves as the cards'
 * CardHolder, so card taps set selectedProduct. SelectedProductObserver reflects that selection,
 * and the button task opens the order. productCards must stay index-aligned with products, since
 * selection marking looks cards up by product index.
 */
package com.velbelix.masterclass.page.account

import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.PoolContext
import com.velbelix.masterclass.api.fetchList
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.card.product.ProductGridCard
import com.velbelix.masterclass.model.Product
import com.velbelix.masterclass.page.payment.CreateOrderActivity
import com.velbelix.masterclass.util.toVisibility
import kotlinx.android.synthetic.main.activity_membership_purchase_grid.*
import kotlinx.coroutines.CoroutineScope

/**
 * Fetches the products on sale into the grid screen's products, while the screen is open.
 */
class FetchProductGridTask(
    private val context: PoolContext<MembershipPurchaseGridActivity>,
    private val request: ApiRequest,
    private val activity: MembershipPurchaseGridActivity
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val products = request.fetchList<Product>(context)
        // A result that arrives after the pool context is no longer alive is dropped.
        if (context.alive) activity.products.value = products
    }
}

/**
 * Lays the products out as cards of the given width, two per row; tapping a card selects its
 * product. The first product is selected while none is.
 */
class ProductGridObserver(
    private val activity: MembershipPurchaseGridActivity,
    private val productMargin: Int,
    private val productWidth: Int
) : Observer<List<Product>>, CardHolder<Product> {

    override fun onChanged(products: List<Product>) {
        // Both the views and productCards are cleared first, so card i is again the card for
        // product i.
        activity.product_grid.removeAllViews()
        activity.productCards.clear()
        // Two per row: five products give rows [0,1], [2,3] and [4], and the card in row 2, column
        // 0 is bound with position 4.
        products.chunked(2).forEachIndexed { row, pair ->
            val rowView = LinearLayout(activity)
            pair.forEachIndexed { column, product ->
                val card = ProductGridCard(rowView, this)
                card.bind(card.containerView, product, row * 2 + column)
                rowView.addView(card.containerView, LinearLayout.LayoutParams(productWidth, LinearLayout.LayoutParams.MATCH_PARENT).apply {
                    setMargins(productMargin, productMargin, productMargin, productMargin)
                })
                activity.productCards.add(card)
            }
            activity.product_grid.addView(rowView)
        }
        // A selection already made is kept as is. Otherwise the first product is chosen, and an
        // empty list leaves the selection null.
        activity.selectedProduct.value = activity.selectedProduct.value ?: products.firstOrNull()
    }

    override fun onEvent(event: String, model: Product) {
        if (event == "selectionChanged") activity.selectedProduct.value = model
    }

    /**
     * Answers every query with the current selection, whatever the event name.
     */
    override fun queryEvent(event: String): Product? = activity.selectedProduct.value
}

/**
 * Marks the card of the selected product and names its action on the main button.
 */
class SelectedProductObserver(private val activity: MembershipPurchaseGridActivity) : Observer<Product> {

    override fun onChanged(product: Product?) {
        // Cards are found by product index and marked by data class equality, so a product equal
        // in every field counts as selected.
        activity.products.value?.forEachIndexed { index, it ->
            activity.productCards.getOrNull(index)?.containerView?.isSelected = it == product
        }
        activity.action_main.text = product?.actionTip
        activity.action_main.visibility = (product != null).toVisibility()
    }
}

/**
 * Buying the selected product: its order page.
 */
class ActionButtonClickTask(private val activity: MembershipPurchaseGridActivity) : suspend CoroutineScope.(View?) -> Unit {

    override suspend fun invoke(scope: CoroutineScope, view: View?) {
        // Does nothing while no product is selected.
        activity.selectedProduct.value?.let { CreateOrderActivity.start(activity, it.id) }
    }
}
