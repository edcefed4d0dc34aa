/*
 * Each constant names a playback or end-card moment whose tracking URLs the content can carry.
 */
package jp.tjkapp.adfurikunsdk.moviereward.rtb

/**
 * RTB広告の中身が計測URLを持つ出来事
 */
enum class RtbTrackingEventType {
    LOADED,
    START,
    MUTE,
    UN_MUTE,
    PAUSE,
    RESUME,
    SKIP,
    COMPLETE,
    CLOSE_LINEAR,
    CLICK_VIDEO,
    CREATIVE_VIEW,
    CLICK_ENDCARD
}
