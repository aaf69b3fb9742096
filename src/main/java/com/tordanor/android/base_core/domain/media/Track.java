package com.tordanor.android.base_core.domain.media;

/**
 * A track of the item playing (video, audio or subtitles), as the player's track lists show it.
 */
public interface Track {
    /**
     * What tells this track apart from the other tracks of its type; stored as the last selection.
     */
    String getUniqueIndex();

    /**
     * The name shown for the track.
     */
    String getCaption();

    boolean isSelected();

    void setSelected(boolean selected);
}
