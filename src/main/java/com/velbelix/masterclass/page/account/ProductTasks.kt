/*
 * Runs the three-button purchase screen. The fetch task stores the product list in the activity's
 * LiveData, and ProductListObserver spreads it over the buttons. BindProductTask logs a purchase
 * and opens that product's order.
 */
package com.velbelix.masterclass.page.account

import android.view.View
import androidx.lifecycle.Observer
import com.velbelix.masterclass.analytics.EventTracker
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.PoolContext
import com.velbelix.masterclass.api.fetchList
import com.velbelix.masterclass.model.Product
import com.velbelix.masterclass.page.payment.CreateOrderActivity
import kotlinx.android.synthetic.main.activity_membership_purchase.*
import kotlinx.coroutines.CoroutineScope

/**
 * Fetches the products on sale into the screen's products, while the screen is open.
 */
class FetchProductsTask(
    private val context: PoolContext<MembershipPurchaseActivity>,
    private val request: ApiRequest,
    private val activity: MembershipPurchaseActivity
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val products = request.fetchList<Product>(context)
        // Dropped once the pool context is no longer alive.
        if (context.alive) activity.products.value = products
    }
}

/**
 * Shows each product on its button, in the order the server lists them.
 */
class ProductListObserver(private val activity: MembershipPurchaseActivity) : Observer<List<Product>> {

    override fun onChanged(products: List<Product>) {
        // There are always exactly three buttons. With two products the third is bound to null
        // under the label product_3, and a fourth product or beyond gets no button.
        listOf(activity.action_product_1, activity.action_product_2, activity.action_product_3).forEachIndexed { index, button ->
            MembershipPurchaseActivity.bindProduct(activity, button, products.getOrNull(index), "product_${index + 1}")
        }
    }
}

/**
 * Buying a product: its order page.
 */
class BindProductTask(
    private val activity: MembershipPurchaseActivity,
    private val product: Product,
    private val label: String
) : suspend CoroutineScope.(View?) -> Unit {

    override suspend fun invoke(scope: CoroutineScope, view: View?) {
        // The event is tracked before the order page opens, with the button label and the product
        // id as strings.
        EventTracker.instance.track("purchase_product", mapOf("label" to label, "product" to product.id.toString()))
        CreateOrderActivity.start(activity, product.id)
    }
}
