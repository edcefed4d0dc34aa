/*
 * Logging levels ordered from VERBOSE, most detailed, up to NONE.
 */
package jp.tjkapp.adfurikunsdk.moviereward

enum class LogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARNING,
    ERROR,
    SEVERE,
    NONE
}
