package com.selralin.keyless

/**
 * Transform token string into [KeylessTokenInfo] and [VirtualKeyInfo]
 */
interface TokenTransformer {

    /**
     * Transform token string into [KeylessTokenInfo]
     */
    fun transform(token: String): KeylessTokenInfo

    /**
     * Get [VirtualKeyInfo] from [KeylessTokenInfo]
     */
    fun getVirtualKeyInfo(tokenInfo: KeylessTokenInfo): VirtualKeyInfo
}
