package com.tordanor.media_ui.players;

import com.tordanor.android.base_core.domain.media.Track;
import com.tordanor.android.base_core.domain.media.TrackType;
import com.tordanor.media_core.MediaModel;

import java.util.HashMap;
import java.util.List;

/**
 * Receives the player's state, with the error text of an error, the track lists when they change, and the
 * DRM licence to store or remove.
 */
public interface MediaListener {
    void refreshMediaModel(MediaModel.PlayerState playerState, String errorMessage, HashMap<TrackType, List<Track>> tracksMap, DrmResult drmResult);

    default void refreshMediaModel(MediaModel.PlayerState playerState) {
        refreshMediaModel(playerState, null, null, null);
    }

    default void refreshMediaModel(MediaModel.PlayerState playerState, String errorMessage) {
        refreshMediaModel(playerState, errorMessage, null, null);
    }

    default void refreshMediaModel(MediaModel.PlayerState playerState, String errorMessage, HashMap<TrackType, List<Track>> tracksMap) {
        refreshMediaModel(playerState, errorMessage, tracksMap, null);
    }
}
