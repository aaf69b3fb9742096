package com.tordanor.media_ui.players.exo;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.MimeTypes;
import com.tordanor.android.base_core.domain.media.Track;
import com.tordanor.android.base_core.domain.media.TrackType;

import java.util.Locale;

/**
 * A track of ExoPlayer's current tracks: its format, the index of its group in the player's track groups
 * and its index in that group. Tracks of one type with the same language and label (or, for video, the same
 * size) share a unique index, so a stored selection finds its track again when the item is played again.
 */
public class ExoTrackWrapper implements Track {
    private final Format format;
    private final int groupIndex;
    private final int trackIndex;
    private final TrackType trackType;
    private boolean selected;

    public ExoTrackWrapper(Format format, int groupIndex, int trackIndex) {
        this.format = format;
        this.groupIndex = groupIndex;
        this.trackIndex = trackIndex;
        switch (MimeTypes.getTrackType(format.sampleMimeType)) {
            case C.TRACK_TYPE_VIDEO:
                trackType = TrackType.VIDEO;
                break;
            case C.TRACK_TYPE_AUDIO:
                trackType = TrackType.AUDIO;
                break;
            case C.TRACK_TYPE_TEXT:
                trackType = TrackType.TEXT;
                break;
            default:
                trackType = null;
        }
    }

    public Format getFormat() {
        return format;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public TrackType getTrackType() {
        return trackType;
    }

    public String getLanguage() {
        return format.language;
    }

    /**
     * True for a track of a type the lists do not show.
     */
    public boolean isUndefined() {
        return trackType == null;
    }

    @Override
    public String getUniqueIndex() {
        if (trackType == TrackType.VIDEO) {
            return format.width + "x" + format.height;
        }
        return format.language + "_" + format.label;
    }

    @Override
    public String getCaption() {
        if (format.label != null) {
            return format.label;
        }
        if (trackType == TrackType.VIDEO) {
            return format.height + "p";
        }
        if (format.language != null) {
            return new Locale(format.language).getDisplayLanguage();
        }
        return String.valueOf(trackIndex + 1);
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
