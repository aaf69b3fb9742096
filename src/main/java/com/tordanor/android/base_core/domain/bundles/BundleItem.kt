package com.tordanor.android.base_core.domain.bundles

import com.tordanor.android.base_core.domain.BaseNameEntity

/**
 * A package of content sold together. The features copy a refreshed purchaseInfo onto the items they show.
 */
data class BundleItem(override val id: Int, override val name: String?, var purchaseInfo: PurchaseInfo? = null) : BaseNameEntity

/**
 * What the server says of an item's purchase.
 */
class PurchaseInfo

/**
 * The prices an item is sold at; null on an item that is not sold.
 */
class PriceSettings
