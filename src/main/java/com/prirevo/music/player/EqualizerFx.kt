/*
 * Attaches Android Equalizer and BassBoost effects to one audio session and applies preset tone
 * curves to them. attach needs a positive session id and releases earlier effects before creating
 * new ones; release clears the shared eq, bass and sid state. applyPreset does nothing until
 * attach has created an equalizer, then spreads a preset's dB curve over the device's band count
 * through curveAt and clamps each level to the device range. Creation and setting failures are
 * swallowed, leaving a field null or a setting unchanged.
 */
package com.prirevo.music.player

import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import kotlin.math.roundToInt

/** 给 ExoPlayer 的音频会话挂 Equalizer + BassBoost。
 *  注意：不同手机厂商 Equalizer 的频段数/范围不一样，一律按实际频段数插值曲线并夹到机器范围内，不写死 band index。 */
class EqualizerFx {
    private var eq: Equalizer? = null
    private var bass: BassBoost? = null
    private var sid = 0

    data class EqPreset(val label: String, val curve: FloatArray, val bass: Int = 0)

    fun attach(sessionId: Int) {
        if (sessionId <= 0) return
        /**
         * Effects are rebuilt only when the session changes or the equalizer failed to be created
         * before.
         */
        if (sessionId == sid && eq != null) return
        release()
        sid = sessionId
        eq = try { Equalizer(0, sessionId) } catch (_: Throwable) { null }
        bass = try { BassBoost(0, sessionId) } catch (_: Throwable) { null }
    }

    /** idx 0 关闭；其它为预设索引 */
    fun applyPreset(idx: Int) {
        val e = eq ?: return
        try {
            // Index 0 and any out-of-range index both disable the equalizer and the bass boost.
            if (idx <= 0 || idx >= PRESETS.size) { // 关闭：停用均衡器和低音增强
                try { e.enabled = false } catch (_: Throwable) {}
                try { bass?.enabled = false } catch (_: Throwable) {}
                return
            }
            val p = PRESETS[idx]
            e.enabled = true
            val bands = e.numberOfBands.toInt()
            // 读回这台机器的真实范围（毫贝），不写死 band 号
            val range = e.bandLevelRange
            val minL = range[0].toInt()
            val maxL = range[1].toInt()
            for (b in 0 until bands) {
                val db = curveAt(p.curve, b, bands)
                // dB becomes millibels before clamping, so 4.5 dB becomes 450.
                val lv = (db * 100).roundToInt().coerceIn(minL, maxL)
                try { e.setBandLevel(b.toShort(), lv.toShort()) } catch (_: Throwable) {}
            }
            bass?.let { bb ->
                try {
                    // Preset bass is scaled by 10, so 85 becomes a strength of 850.
                    if (p.bass > 0) { bb.enabled = true; bb.setStrength((p.bass * 10).toShort()) }
                    else bb.enabled = false
                } catch (_: Throwable) {}
            }
        } catch (_: Throwable) { }
    }

    /** 把曲线按线性插值铺到所有 band */
    private fun curveAt(curve: FloatArray, band: Int, total: Int): Float {
        if (curve.isEmpty()) return 0f
        if (curve.size == 1) return curve[0]
        if (total <= 1) return curve[0]
        // With 5 bands and a 6-point curve, band 2 gives pos 2.5, so i=2, j=3, f=0.5, and the DJ
        // curve yields (2 + -1) / 2 = 0.5 dB.
        val pos = band.toFloat() / (total - 1) * (curve.size - 1)
        val i = pos.toInt().coerceIn(0, curve.size - 1)
        // At the last band, pos equals the last curve index, so j stays at i and f is 0.
        val j = (i + 1).coerceAtMost(curve.size - 1)
        val f = pos - i
        return curve[i] * (1f - f) + curve[j] * f
    }

    fun release() {
        try { eq?.release() } catch (_: Throwable) {}
        try { bass?.release() } catch (_: Throwable) {}
        // Resetting sid lets a later attach with the same id create new effects.
        eq = null; bass = null; sid = 0
    }

    companion object {
        /** 值是以 dB 计的抽象曲线，applyPreset 时按实际频段数铺 */
        val PRESETS = listOf(
            EqPreset("关闭",     floatArrayOf(0f)),
            EqPreset("DJ重低音", floatArrayOf(11f, 8f, 2f, -1f, -3f, -2f), 85),
            EqPreset("车载增强", floatArrayOf(9f, 6f, 1f, 2f, 4f, 3f), 60),
            EqPreset("电子",     floatArrayOf(8f, 5f, -1f, 3f, 6f, 5f), 45),
            EqPreset("人声",     floatArrayOf(-3f, 0f, 4f, 6f, 3f, 1f), 0),
            EqPreset("摇滚",     floatArrayOf(6f, 3f, -1f, 2f, 4f, 6f), 30),
            EqPreset("流行",     floatArrayOf(-1f, 2f, 4f, 3f, 0f, -1f), 10),
        )
        /**
         * Unknown indexes fall back to the off label, matching applyPreset.
         */
        fun labelOf(idx: Int): String = PRESETS.getOrNull(idx)?.label ?: "关闭"
    }
}
