package com.tordanor.android.base_core.domain

/**
 * Which list a screen's content comes from; typeId is part of the paging storage keys.
 */
sealed class SourceDataType(val typeId: Int) {
    object DefaultType : SourceDataType(0)
    object CategoryType : SourceDataType(1)
    object SearchType : SourceDataType(2)
    object BannerType : SourceDataType(3)
    object TvRentedType : SourceDataType(4)
    object TvPurchasedType : SourceDataType(5)
    object LiveEventsPurchasedType : SourceDataType(6)
}

/**
 * The name of the list a live event is played from, for the statistics: the given name, else the list's kind.
 */
fun getDataSourceNameForLiveEvents(type: SourceDataType, name: String): String =
    name.ifEmpty { "LiveEvents/${type.javaClass.simpleName}" }
