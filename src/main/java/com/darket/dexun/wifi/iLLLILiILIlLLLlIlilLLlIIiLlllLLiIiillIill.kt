// Stand-in for the runtime of a string-hiding tool, which is not part of this library.
// It decodes nothing: it hands the given bytes back as a String, as they are.
package com.darket.dexun.wifi

object iLLLILiILIlLLLlIlilLLlIIiLlllLLiIiillIill {
    @JvmStatic
    fun lILLiIIllLlilLiILlLLLILLLLIILIiiiLlLil(data: ByteArray, key: ByteArray): String = String(data)
}
