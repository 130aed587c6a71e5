/*
 * Holds one lyric line: its timestamp in milliseconds, text, and an optional translation.
 */
package com.prirevo.music.data

data class LrcLine(val timeMs: Long, val text: String, val trans: String = "")
