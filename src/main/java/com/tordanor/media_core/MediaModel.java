/*
 * Holds one snapshot of the player for the screens: its state, an error text and the tracks
 * grouped by type. The fields are final and have no setters, so a change of state is reported as a
 * new instance.
 */
package com.tordanor.media_core;

import com.tordanor.android.base_core.domain.media.Track;
import com.tordanor.android.base_core.domain.media.TrackType;

import java.util.HashMap;
import java.util.List;

/**
 * The player's state as the screens show it: the state, the error text for an error, and the track lists.
 */
public class MediaModel {
    public enum PlayerState {
        IDLE,
        PREPEARING,
        PLAYING,
        STOPPED,
        ERROR,
        ENDED,
        DRM_ERROR,
    }

    private final PlayerState playerState;
    private final String errorMessage;
    /**
     * Kept exactly as the constructor received it, so later changes the caller makes to that map
     * also show through getTracksMap.
     */
    private final HashMap<TrackType, List<Track>> tracksMap;

    public MediaModel(PlayerState playerState, String errorMessage, HashMap<TrackType, List<Track>> tracksMap) {
        this.playerState = playerState;
        this.errorMessage = errorMessage;
        this.tracksMap = tracksMap;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public HashMap<TrackType, List<Track>> getTracksMap() {
        return tracksMap;
    }
}
