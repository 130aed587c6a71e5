package com.prirevo.music.data

/** LRC parser: `[mm:ss.xx]text`, several time tags on one line, metadata tags and blank lines skipped. */
object Lrc {
    private val TAG = Regex("""\[(\d{1,3}):(\d{1,2})(?:[.:](\d{1,3}))?]""")

    private fun lines(lrc: String): List<Pair<Long, String>> {
        val out = ArrayList<Pair<Long, String>>()
        for (raw in lrc.lines()) {
            // leading time tags only; [ar:..] / [ti:..] metadata and untimed lines match none
            var rest = raw.trim()
            val times = ArrayList<Long>()
            while (true) {
                val t = TAG.matchAt(rest, 0) ?: break
                val frac = t.groupValues[3]
                val ms = when (frac.length) { 0 -> 0L; 1 -> frac.toLong() * 100; 2 -> frac.toLong() * 10; else -> frac.toLong() }
                times += t.groupValues[1].toLong() * 60_000 + t.groupValues[2].toLong() * 1000 + ms
                rest = rest.substring(t.range.last + 1)
            }
            val text = rest.trim()
            if (text.isNotBlank()) times.forEach { out += it to text }
        }
        return out
    }

    fun parse(lrc: String, trans: String): List<LrcLine> {
        val tr = lines(trans).toMap()
        return lines(lrc).sortedBy { it.first }.map { (t, text) -> LrcLine(t, text, tr[t].orEmpty()) }
    }
}
