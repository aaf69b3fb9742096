/*
 * Serves the set-top-box player screen as a facade over three injected collaborators. Playback
 * commands and states go through MediaPresenterImpl, stored settings and DRM licences go through
 * MediaRepositoryDataSource, and outgoing messages go through UdpEngine. The screen sets
 * mediaDataGiver and doPlayerActionListener, which write through to the presenter so it can read
 * positions and drive the player. The screen then reports player states with refreshMediaModel and
 * observes the LiveData. As DrmKeySetIdStorage, it lets a player look up persistent licences by
 * PSSH key id, while insertDrmLicense and removeDrmLicense change that store.
 */
package com.tordanor.media_ui.presentation.stb

import android.media.MediaDrm

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.google.android.exoplayer2.C
import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.DrmPersistentLicense
import com.tordanor.android.base_core.domain.media.Track
import com.tordanor.android.base_core.domain.media.TrackType
import com.tordanor.android.base_core.domain.udp.UdpEngine
import com.tordanor.android.base_core.domain.udp.UdpListener
import com.tordanor.android.base_core.domain.udp.UdpMessage
import com.tordanor.android.repository.media.data_source.MediaRepositoryDataSource
import com.tordanor.media_core.DrmScheme
import com.tordanor.media_core.MediaExternalPresenter
import com.tordanor.media_core.MediaModel
import com.tordanor.media_ui.players.DrmKeySetIdStorage
import com.tordanor.media_ui.presenter.MediaPresenterImpl

import javax.inject.Inject

/**
 * The STB player screen's model: the presenter that drives its player, the player's settings and stored
 * choices (languages, mute, the last track of each item), the DRM licences the player keeps, and the
 * messages to the app's other devices.
 */
class StbMediaViewModel @Inject constructor(
    val mediaPresenter: MediaPresenterImpl,
    private val dataSource: MediaRepositoryDataSource,
    private val udpEngine: UdpEngine,
) : ViewModel(), DrmKeySetIdStorage {

    /**
     * This is the same object as mediaPresenter, narrowed to the interface that other code uses to
     * control playback.
     */
    val mediaController: MediaExternalPresenter = mediaPresenter

    /**
     * Has no backing field: reads and writes go straight to the presenter, so the value set here
     * is the one the presenter's getCurrentMediaCondition asks.
     */
    var mediaDataGiver: MediaPresenterImpl.MediaDataGiver?
        get() = mediaPresenter.mediaDataGiver
        set(value) {
            mediaPresenter.mediaDataGiver = value
        }

    var doPlayerActionListener: MediaPresenterImpl.DoPlayerAction?
        get() = mediaPresenter.doPlayerAction
        set(value) {
            mediaPresenter.doPlayerAction = value
        }

    /**
     * Each of these getters reads the data source on every access; nothing is cached in the view
     * model.
     */
    val defaultAudioLang: String?
        get() = dataSource.getDefaultAudioLang()
    val defaultSubtitleLang: String?
        get() = dataSource.getDefaultSubsTrack()
    val isDeviceDefaultPlayerUsed: Boolean
        get() = dataSource.isDefaultPlayerUsed()
    val isMuted: Boolean
        get() = dataSource.getMutedOption()
    val isNPAWEnable: Boolean
        get() = AppConfigProvider.config.systemProvider.isNPAWEnable()

    /**
     * Marlin streams come through ExpressPlay's own source; Widevine and PlayReady only where the device's
     * MediaDrm has them.
     */
    val drmSchemesSetForUsage: Set<DrmScheme>
        get() = setOfNotNull(
            DrmScheme.MARLIN,
            DrmScheme.WIDEVINE.takeIf { MediaDrm.isCryptoSchemeSupported(C.WIDEVINE_UUID) },
            DrmScheme.PLAYREADY.takeIf { MediaDrm.isCryptoSchemeSupported(C.PLAYREADY_UUID) },
        )

    /**
     * Starts as "" and is not read back from the data source; each assignment also stores the
     * value there, even when it is unchanged.
     */
    var playerType: String = ""
        set(value) {
            field = value
            dataSource.setPlayerType(value)
        }

    fun refreshMediaModel(playerState: MediaModel.PlayerState, errorMessage: String?, tracksMap: HashMap<TrackType, MutableList<Track>>?) {
        mediaPresenter.refreshMediaModel(playerState, errorMessage, tracksMap)
    }

    fun linkMediaModelLiveData(): LiveData<MediaModel> = mediaPresenter.linkMediaModelLiveData()

    override fun getDrmPersistentLicense(drmPsshKid: String): DrmPersistentLicense? = dataSource.getDrmPersistentLicense(drmPsshKid)

    fun insertDrmLicense(drmPersistentLicense: DrmPersistentLicense) {
        dataSource.insertDrmPersistentLicense(drmPersistentLicense)
    }

    fun removeDrmLicense(drmPsshKid: String) {
        dataSource.deleteDrmLicensesKeyId(drmPsshKid)
    }

    /**
     * The stored index of an item's last track; none is stored as "".
     */
    fun getLastSelectedAudioIndex(mediaId: String): String? = dataSource.getLastSelectedAudioIndex(mediaId)?.ifEmpty { null }

    /**
     * Follows the same rule as the audio getter: a stored "" comes back as null.
     */
    fun getLastSelectedSubIndex(mediaId: String): String? = dataSource.getLastSelectedSubIndex(mediaId)?.ifEmpty { null }

    /**
     * A null mediaId saves nothing. A null index is stored as "", which the getter turns back into
     * null: saveLastSelectedAudioIndex(42, null) followed by getLastSelectedAudioIndex("42") gives
     * null.
     */
    fun saveLastSelectedAudioIndex(mediaId: Int?, index: String?) {
        if (mediaId != null) dataSource.saveLastSelectedAudioIndex(mediaId.toString(), index.orEmpty())
    }

    fun saveLastSelectedSubIndex(mediaId: Int?, index: String?) {
        if (mediaId != null) dataSource.saveLastSelectedSubIndex(mediaId.toString(), index.orEmpty())
    }

    fun showDebugViewInPlayer(): Boolean = dataSource.getDiagnosticShowPlayerDebugViews()

    fun setIsPipMode(isPip: Boolean) {
        dataSource.setIsPipMode(isPip)
    }

    fun saveLatestPosition(position: Long) {
        dataSource.saveLatestPosition(position)
    }

    fun initUdpListener(listener: UdpListener) {
        udpEngine.setListener(listener)
    }

    /**
     * Wraps a bare command text in a UdpMessage; sendUdpEventMessage sends a message that the
     * caller has already built.
     */
    fun sendUdpMessage(command: String) {
        udpEngine.send(UdpMessage(command))
    }

    fun sendUdpEventMessage(message: UdpMessage) {
        udpEngine.send(message)
    }
}
