/*
 * Reads a logon result code from a protobuf body and flags codes that need a fresh login. code
 * walks the top-level fields, skipping each one by its wire type, and returns the first field 1
 * varint it finds. Any failed require or error is caught by runCatching and turns into null.
 */
package com.caltania.cmod.steam

object SteamLogonResult {
    private val unrecoverable = setOf(5, 15, 18, 65)

    // Scans a protobuf message for field 1 (varint); any malformed input yields null.
    fun code(body: ByteArray, fallback: Int): Int? {
        var position = 0
        fun varint(): Long {
            var result = 0L
            // A varint may use at most 10 bytes, and a longer one is rejected.
            for (shift in 0..63 step 7) {
                require(position < body.size)
                val value = body[position++].toInt() and 0xff
                result = result or (value.toLong() and 0x7f shl shift)
                if (value and 0x80 == 0) return result
            }
            error("Invalid varint")
        }
        return runCatching {
            while (position < body.size) {
                val tag = varint().toInt()
                if (tag == 8) return varint().toInt()
                when (tag and 7) {
                    0 -> varint()
                    1 -> position += 8
                    2 -> position += varint().also { require(it in 0..body.size.toLong()) }.toInt()
                    5 -> position += 4
                    else -> error("Invalid wire type")
                }
                require(position <= body.size)
            }
            // If field 1 is absent, the fallback is used only when it is positive, so a fallback
            // of 0 gives null.
            fallback.takeIf { it > 0 }
        }.getOrNull()
    }
    /**
     * A null code is not in the set, so it never requires a new login.
     */
    fun requiresNewLogin(code: Int?) = code in unrecoverable
}
