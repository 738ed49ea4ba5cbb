/*
 * Lists search-suggestion content types, each with a flag for whether its binary size is reliable;
 * only GAME sets it.
 */
package com.quaravex.nitro.model;

public enum SearchSuggestionContentType {
    GAME(true),
    ONLINE_GAME(false),
    VIDEOCOLLECTION(false),
    FULL_LENGTH_VIDEO(false),
    FULL_LENGTH_MOVIE(false),
    ARTIST(false),
    FULL_TRACK_MUSIC(false),
    ALBUM(false),
    AUDIO_BOOK(false);

    private boolean mIsBinarySizeReliable;

    SearchSuggestionContentType(boolean isBinarySizeReliable) {
        this.mIsBinarySizeReliable = isBinarySizeReliable;
    }

    /**
     * Matches the constant name exactly, so "GAME" is found but "game" gives null. Unknown or null
     * names return null instead of throwing.
     */
    public static SearchSuggestionContentType valueFor(String name) {
        for (SearchSuggestionContentType searchSuggestionContentType : SearchSuggestionContentType.values()) {
            if (searchSuggestionContentType.name().equals(name)) {
                return searchSuggestionContentType;
            }
        }

        return null;
    }
}
