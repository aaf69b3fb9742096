package com.tordanor.android.repository

import com.google.gson.annotations.SerializedName
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.tv_core.TVRepository
import com.tordanor.android.data_net.base.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import javax.inject.Inject

/**
 * Keeps in memory the channels the server last gave for the session. A failed load keeps the
 * previous list.
 */
class TVRepositoryImpl @Inject constructor(private val apiClient: ApiClient) : TVRepository {

    @Volatile
    private var channels: List<Channel> = emptyList()

    override fun initData(scope: CoroutineScope) {
        scope.launch {
            val result = apiClient.get("/api/channels", ChannelsResponse::class.java)
            if (result.requestStatus == RequestStatus.SUCCESS) {
                channels = result.data?.content.orEmpty()
            }
        }
    }

    override fun isChannelsEmpty(): Boolean = channels.isEmpty()

    override fun getStartChannelId(preferredId: Int?): Int? {
        val list = channels
        return list.firstOrNull { it.id == preferredId }?.id ?: list.firstOrNull()?.id
    }

    private class ChannelsResponse(
        @SerializedName("content") val content: List<Channel>? = null,
    )

    /**
     * One channel as GET /api/channels sends it.
     */
    private data class Channel(
        @SerializedName("id") val id: Int = 0,
        @SerializedName("number") val number: Int = 0,
        @SerializedName("name") val name: String = "",
        @SerializedName("locked") val locked: Boolean = false,
        @SerializedName("isBlockedByAcl") val isBlockedByAcl: Boolean = false,
    )
}
