package org.ralteno.v2.ui.square

/** The EVM chains the wallet serves. */
object WalletChain {

    /** Chain IDs the wallet advertises and serves. */
    val all: List<Long> = listOf(XLAYER, BSC)

    /** X Layer chain ID. */
    const val XLAYER = 196L

    /** BNB Chain chain ID. */
    const val BSC = 56L

    /** Display name for a chain ID; any ID other than [BSC] is shown as X Layer. */
    fun name(id: Long): String = if (id == BSC) "BNB Chain" else "X Layer"

    /** `0x`-prefixed lowercase hex string of a chain ID (MetaMask's `chainId` convention). */
    fun hex(id: Long): String = "0x" + id.toString(16)
}
