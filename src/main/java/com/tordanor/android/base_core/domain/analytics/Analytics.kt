/*
 * Holds the app's analytics engine and the events it is given. AnalyticsEngineProvider keeps one
 * nullable engine; AnalyticsEvent subclasses carry search, favourite and player data, and
 * formAddRemoveFavoriteEvent picks the favourite event from a flag.
 */
package com.tordanor.android.base_core.domain.analytics

/**
 * Where analytics events go. The app sets an engine when an analytics service is set up; with none, events
 * are dropped.
 */
object AnalyticsEngineProvider {
    /**
     * Without this JVM name the property's getter would have the same JVM signature as the
     * explicit getAnalyticsEngine below, and the two would clash.
     */
    @get:JvmName("engine")
    var analyticsEngine: AnalyticsEngine? = null

    /**
     * Reads the same field as the property, so it is null until the app sets an engine.
     */
    fun getAnalyticsEngine(): AnalyticsEngine? = analyticsEngine
}

/**
 * Receives each event built from AnalyticsEvent; the provider holds at most one engine at a time.
 */
interface AnalyticsEngine {
    fun onEvent(event: AnalyticsEvent)
}

enum class AnalyticsContentType {
    TV,
    MOVIE,
    TvShow,
}

/**
 * Marks a player play or pause.
 */
sealed class AnalyticsType {
    object PlayerPlay : AnalyticsType()
    object PlayerPause : AnalyticsType()
}

/**
 * What the player reports about the item it plays.
 */
class PlayerAnalyticsInfo(
    val itemId: String,
    val contentUrl: String?,
    val itemName: String?,
    val contentType: AnalyticsContentType,
    val contentOpenFrom: String,
    val isRewind: Boolean,
)

/**
 * PlayEvent and StopEvent carry the same fields; only the class tells a play from a stop. timeCode
 * and duration are passed as strings.
 */
sealed class AnalyticsEvent {
    data class Search(val contentType: AnalyticsContentType, val search: String) : AnalyticsEvent()

    data class AddFavorite(val id: Int, val contentType: AnalyticsContentType) : AnalyticsEvent()

    data class RemoveFavorite(val id: Int, val contentType: AnalyticsContentType) : AnalyticsEvent()

    /**
     * isSucceed and errorText report whether the player started; contentUrl is non-null here,
     * unlike in PlayerAnalyticsInfo.
     */
    data class PlayerStart(
        val itemId: String,
        val contentUrl: String,
        val itemName: String?,
        val playerType: String,
        val contentType: AnalyticsContentType,
        val openedFrom: String,
        val isSucceed: Boolean,
        val errorText: String,
    ) : AnalyticsEvent()

    data class PlayEvent(
        val itemId: String,
        val contentType: AnalyticsContentType,
        val contentUrl: String,
        val audioTrackLanguage: String,
        val subtitleLanguage: String,
        val timeCode: String,
        val duration: String,
    ) : AnalyticsEvent()

    data class StopEvent(
        val itemId: String,
        val contentType: AnalyticsContentType,
        val contentUrl: String,
        val audioTrackLanguage: String,
        val subtitleLanguage: String,
        val timeCode: String,
        val duration: String,
    ) : AnalyticsEvent()
}

/**
 * The event for an item added to (isFavorite) or removed from the favourites.
 */
fun formAddRemoveFavoriteEvent(isFavorite: Boolean, id: Int, contentType: AnalyticsContentType): AnalyticsEvent =
    if (isFavorite) AnalyticsEvent.AddFavorite(id, contentType) else AnalyticsEvent.RemoveFavorite(id, contentType)
