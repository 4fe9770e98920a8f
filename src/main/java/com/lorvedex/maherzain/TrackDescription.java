package com.lorvedex.maherzain;

/** One paragraph of a track's description, as its tags give it. */
public class TrackDescription {
    public final String description;

    /**
     * The text is stored as given; null is not rejected.
     */
    public TrackDescription(String description) {
        this.description = description;
    }
}
