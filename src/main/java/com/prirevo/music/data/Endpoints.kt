/*
 * Turns stored Base64 blocks back into service URLs on demand. Each getter calls open with a fixed
 * name. open checks the cache, decodes the block, builds a 32-byte key from that entry's salt with
 * keyBytes, and reverses the per-byte transform. An unknown name, bad Base64, or a result that
 * does not start with "http" returns an empty string and is not cached, so it is tried again on
 * the next call.
 */
package com.prirevo.music.data

import android.util.Base64

/**
 * 接口地址加密存储，运行期从 Base64 块解密到内存：
 *   key[i] = SEED[i % 8] ^ ((i*37 + 11 + salt) & 255)
 *   enc[i] = (plain[i] + 7*i + 3 + salt) & 255 ^ key[i % 32]
 */
object Endpoints {
    private val SEED = intArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)

    // name -> (Base64 块, salt)
    private val BOX = mapOf(
        "gd" to Pair("f8jDSibMvjOS23w1Bgng4p5CcH7mYnQ+juUZ4nh8Tp1XH3mqySY=", 11),
        "ma" to Pair("v6zjbgL0Uu/2wGZ4EIXv5ZL3DmgSeJIRkvzmGG4r", 29),
        "mb" to Pair("v4gDQh4Uvuu2HH4gCIiT3Z/NwEAuGL6JkvieIAov", 47),
        "outer" to Pair("/6hjIh70nquKG3RF7oio0GAi9GMEPxqLhcUYASxi8P0EjQJObNx+waEg", 63),
        "detail" to Pair("/yhDSgbMvpNi2+ylBoigOEhS/AscF/CSrrVsm/Nvzg7aSD4lXQ==", 83),
    )

    private val cache = HashMap<String, String>(8)

    fun gd(): String = open("gd")
    fun metingA(): String = open("ma")
    fun metingB(): String = open("mb")
    fun neteaseOuter(): String = open("outer")
    fun neteaseDetail(): String = open("detail")

    private fun open(name: String): String {
        cache[name]?.let { return it }
        val entry = BOX[name] ?: return ""
        val enc = runCatching { Base64.decode(entry.first, Base64.DEFAULT) }.getOrNull() ?: return ""
        val salt = entry.second
        val k = keyBytes(salt)
        val out = ByteArray(enc.size)
        for (i in enc.indices) {
            // The XOR with key byte i mod 32 comes first. Then 7*i + 3 + salt is subtracted, and
            // and 0xFF wraps negative results back into 0..255. For example, with i = 1 and salt
            // 11 the offset is 21.
            val plain = ((enc[i].toInt() and 0xFF xor (k[i % k.size].toInt() and 0xFF))
                - 7 * i - 3 - salt) and 0xFF
            out[i] = plain.toByte()
        }
        val v = out.toString(Charsets.UTF_8)
        if (!v.startsWith("http")) return ""
        cache[name] = v
        return v
    }

    private fun keyBytes(salt: Int): ByteArray {
        val k = ByteArray(32)
        for (i in 0 until 32) {
            val m = (i * 37 + 0x0B + salt) and 0xFF
            k[i] = (SEED[i % SEED.size] xor m).toByte()
        }
        return k
    }
}
