/*
 * A process-wide registry of music sources that keeps health statistics per source key and uses
 * them to pick the preferred source. build fills the list with three fixed sources plus extra
 * bases with duplicates removed, and gives every key a fresh Health entry. report updates those
 * counters. ordered and autoProbe both rank sources by score and then latency. autoProbe probes
 * all candidates at once and sets currentKey, which every caller shares.
 */
package com.prirevo.music.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

/**
 * Source manager: register sources, sort by health score (ok * 10 - fail * 25),
 * report probe results, and keep the currently preferred source key.
 */
object SourceManager {

    /** Health statistics for a source. */
    data class Health(
        val key: String,
        var ok: Int = 0,
        var fail: Int = 0,
        var latency: Long = Long.MAX_VALUE,
        var lastCheck: Long = 0L
    ) {
        /**
         * One failure outweighs two successes; for example ok=3 and fail=1 give 30-25=5.
         */
        val score get() = (ok * 10 - fail * 25)
        /**
         * True while there are fewer than three failures, or once successes exceed failures; ok=2
         * with fail=5 gives false.
         */
        val alive get() = fail < 3 || ok > fail
    }

    private val sources = mutableListOf<MusicSource>()
    private val health = LinkedHashMap<String, Health>()
    var currentKey: String? = null
        private set

    var platform: String = "netease"

    /** One-time bootstrap. */
    fun init(preferredPlatform: String, extra: List<Pair<String, String>>) {
        // Runs only on an empty list, so later calls change nothing; reload is the way to rebuild.
        if (sources.isNotEmpty()) return
        build(preferredPlatform, extra)
    }

    /** Rebuild list. */
    fun reload(preferredPlatform: String, extra: List<Pair<String, String>>) {
        // Clearing health and currentKey keeps stale statistics from carrying over into the
        // rebuilt list.
        sources.clear(); health.clear(); currentKey = null
        build(preferredPlatform, extra)
    }

    private fun build(preferredPlatform: String, extra: List<Pair<String, String>>) {
        platform = preferredPlatform
        sources.add(GdstudioSource(Endpoints.gd()))
        sources.add(MetingSource(Endpoints.metingA(), "Meting-A"))
        sources.add(MetingSource(Endpoints.metingB(), "Meting-B"))
        extra.forEach { (base, label) ->
            if (base.isNotBlank() && sources.none { it.base == base }) {
                sources.add(
                    if (base.contains("types=") || base.endsWith(".php"))
                        GdstudioSource(base)
                    else
                        MetingSource(base, label.ifBlank { "自定义" })
                )
            }
        }
        sources.forEach { health[it.key] = Health(it.key) }
        // The first fixed source is current until a probe chooses another.
        currentKey = sources.firstOrNull()?.key
    }

    fun all(): List<MusicSource> = sources.toList()
    /**
     * getOrPut creates a missing entry, so ranking and reporting never see null.
     */
    fun healthOf(key: String): Health = health.getOrPut(key) { Health(key) }

    fun supportedPlatforms(): List<String> = sources.flatMap { it.platforms }.distinct()

    fun labelOf(platform: String) = when (platform) {
        "netease" -> "网易云"; "tencent" -> "QQ音乐"; "kugou" -> "酷狗"
        "kuwo" -> "酷我"; "migu" -> "咪咕"; else -> platform
    }

    /** Ordered candidate chain for a platform (best score first; untested last). */
    fun ordered(platform: String): List<MusicSource> =
        sources.filter { platform in it.platforms }
            .sortedWith(compareByDescending<MusicSource> { healthOf(it.key).score }
                .thenBy { healthOf(it.key).latency })

    /** Record probe/runtime outcome. latencyMs==0 → keep previous. */
    fun report(key: String, success: Boolean, latencyMs: Long = 0L) {
        val h = healthOf(key)
        if (success) {
            // A success also lowers fail by one, but never below zero.
            h.ok++; h.fail = (h.fail - 1).coerceAtLeast(0)
            // The first measurement replaces the MAX_VALUE placeholder, and later ones are
            // averaged: 200 then 100 gives 150.
            if (latencyMs > 0) h.latency = if (h.latency == Long.MAX_VALUE) latencyMs else (h.latency + latencyMs) / 2
        } else {
            h.fail++
        }
        h.lastCheck = System.currentTimeMillis()
    }

    /** Probe all sources for a platform, promote the best working one. Returns active source. */
    suspend fun autoProbe(platform: String = this.platform): MusicSource? = withContext(Dispatchers.IO) {
        val candidates = sources.filter { platform in it.platforms }
        if (candidates.isEmpty()) return@withContext null
        val results = candidates.map { src ->
            async {
                val t0 = System.currentTimeMillis()
                // A thrown exception counts as a failed probe.
                val ok = runCatching { src.probe(platform) }.getOrDefault(false)
                Triple(src, ok, System.currentTimeMillis() - t0)
            }
        }.awaitAll()
        // Failures pass latency 0, so the earlier average is kept.
        results.forEach { (src, ok, dt) -> report(src.key, ok, if (ok) dt else 0L) }
        val ranked = results.filter { it.second }
            .sortedWith(compareByDescending<Triple<MusicSource, Boolean, Long>> { healthOf(it.first.key).score }
                .thenBy { it.third })
        // When nothing succeeds, currentKey falls back to the first candidate, yet the function
        // returns null.
        currentKey = ranked.firstOrNull()?.first?.key ?: candidates.firstOrNull()?.key
        ranked.firstOrNull()?.first
    }
}
