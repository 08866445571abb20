/*
 * Tests token sends, transfers, red packets, dapp signing and RPC, and the shop against the
 * ledger's balances. Construction does the shared setup in declaration order: two started
 * accounts, a funds file that credits them, a chat joined from a's invite, and one fee estimate.
 * That estimate is reused as the fee argument of later sends. JUnit builds a new instance for each
 * test, so each test gets its own temp directory, core and ledger. failure() maps a CoreException
 * to its message, which is the error code the assertions compare.
 */
package org.ralteno.v2.core

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The wallet through CoreFactory → UniffiCore → bindings → the native stand-in's ledger: two
 * accounts funded through <dataDir>/ledger-funds.txt, in one chat made from an invite link.
 */
class WalletTest {
    private val dir = Files.createTempDirectory("wallet").toFile()
    private val core = CoreFactory.create(dir.path) { _, _ -> }
    private val a = account()
    private val b = account()
    private val bAddress = b.walletAddress()

    /**
     * Runs after a and b exist, so their addresses can be written. a gets 1 bnb and 100 usdt, and
     * b gets 0.1 bnb, one "address token amount" line each.
     */
    init {
        File(dir, "ledger-funds.txt").writeText(
            "${a.walletAddress()} bnb 1\n${a.walletAddress()} usdt 100\n$bAddress bnb 0.1\n")
    }

    /**
     * b accepts a's invite, so a's only contact is b, and chatA is the same conversation seen from
     * a's side.
     */
    private val chatB = runBlocking { b.acceptInvite(a.inviteLink()) }
    private val chatA = a.chatForContact(a.contacts().single().id)
    private val fee = runBlocking { a.estimateSend("bnb", bAddress, "0.25") }.fee

    private fun account(): RalteNoAccount = runBlocking {
        core.account(core.addAccount(core.generateMnemonic(), core.nodes().first())).also { it.start() }
    }

    /**
     * single() needs exactly one entry per token. BigDecimal equality also compares scale, so 0.35
     * and 0.350 would not be equal.
     */
    private suspend fun balance(account: RalteNoAccount, token: String) =
        account.balances().single { it.tokenId == token }.amount!!.toBigDecimal()

    private suspend fun failure(block: suspend () -> Any): String? =
        try { block(); null } catch (e: CoreException) { e.message }

    /**
     * The id of the last message of that kind among those returned for chatB; this is how b sees a
     * packet that a has just sent.
     */
    private fun packetMessage(kind: MessageKind) = b.messages(chatB, null, 50).last { it.kind == kind }.id

    @Test
    fun tokenSendIsPendingThenConfirmedAndReachesTheOtherAccount() = runBlocking {
        val estimate = a.estimateSend("bnb", bAddress, "0.25")
        assertNull(estimate.error)
        assertEquals("0.000105", estimate.fee)
        assertEquals("BNB", estimate.feeSymbol)
        // With 1 bnb in the account, sending 1 leaves nothing to pay the fee.
        assertEquals("insufficient-balance", a.estimateSend("bnb", bAddress, "1").error)
        // A passed fee of 0.0001 differs from the estimated 0.000105, so the send is refused.
        assertEquals("fee-changed", failure { a.sendToken("bnb", bAddress, "0.25", "0.0001") })

        val hash = a.sendToken("bnb", bAddress, "0.25", estimate.fee)
        assertEquals(listOf(hash), a.pendingSends().map { it.txHash })
        // Once txStatus reports Confirmed, pendingSends is empty.
        assertEquals(TxStatus.Confirmed, a.txStatus(56, hash))
        assertTrue(a.pendingSends().isEmpty())
        // For a, 1 − 0.25 − 0.000105 = 0.749895; for b, 0.1 + 0.25 = 0.35.
        assertEquals("0.749895".toBigDecimal(), balance(a, "bnb"))
        assertEquals("0.35".toBigDecimal(), balance(b, "bnb"))
    }

    @Test
    fun transferIsClaimedOnceByTheOtherAccount() = runBlocking {
        assertNull(a.estimateTransfer(chatA, "usdt", "2.5").error)
        val sent = a.sendTransfer(chatA, "usdt", "2.5", "rent", fee)
        val received = packetMessage(MessageKind.Transfer)

        // The sender cannot claim its own transfer, and after b's one claim, a second claim
        // reports finished.
        assertEquals("not-claimable", failure { a.claimPacket(sent) })
        assertEquals("2.5", b.claimPacket(received))
        assertEquals("finished", failure { b.claimPacket(received) })
        val status = a.packetStatus(sent)
        assertEquals(PacketState.Finished, status.state)
        assertEquals(bAddress, status.records.single().address)
        assertEquals("2.5".toBigDecimal(), balance(b, "usdt"))
    }

    @Test
    fun redPacketOfThreeIsClaimedOnceAndRefundedAfterExpiry() = runBlocking {
        // Written before the packet is sent, so the packets sent here use this TTL.
        File(dir, "ledger-packet-ttl.txt").writeText("2")
        assertEquals("invalid-count", a.estimatePacket("usdt", "3", 0).error)
        // 0.0002 split three ways is about 0.0000667 each, which is refused as amount-too-small.
        assertEquals("amount-too-small", failure { a.sendRedPacket(chatA, "usdt", "0.0002", 3, "hi", fee) })
        val sent = a.sendRedPacket(chatA, "usdt", "10", 3, "hi", fee)
        val received = packetMessage(MessageKind.RedPacket)
        // A transfer that b never claims, used below to check expiry.
        a.sendTransfer(chatA, "usdt", "1", "late", fee)
        val unclaimed = packetMessage(MessageKind.Transfer)

        assertEquals("not-refundable", failure { a.refundPacket(sent) })
        val share = b.claimPacket(received)
        // 10 split three ways, to 18 decimal places.
        assertEquals("3.333333333333333333", share)
        assertEquals("already-claimed", failure { b.claimPacket(received) })
        val status = b.packetStatus(received)
        assertEquals(1, status.claimedCount)
        assertEquals(share, status.myAmount)
        assertFalse(status.canClaim)

        // 2100 ms, just over two seconds.
        delay(2100)
        assertEquals("expired", failure { b.claimPacket(unclaimed) })
        assertTrue(a.packetStatus(sent).canRefund)
        // The refund is what b did not claim: 10 − 3.333333333333333333 = 6.666666666666666667.
        assertEquals("6.666666666666666667", a.refundPacket(sent))
        assertEquals("refunded", failure { b.claimPacket(received) })
        assertEquals(PacketState.Refunded, b.packetStatus(received).state)
    }

    @Test
    fun dappSignsAlikeAndAnswersReadOnlyRpcFromTheLedger() = runBlocking {
        // One account signs the same payload the same way each time; another account's signature
        // differs.
        val signature = a.dappPersonalSign("0x68656c6c6f")
        assertEquals(signature, a.dappPersonalSign("0x68656c6c6f"))
        assertNotEquals(signature, b.dappPersonalSign("0x68656c6c6f"))
        val origin = "https://app.example"
        // Read-only calls return JSON text, hence the quoted strings. eth_getBalance answers from
        // the ledger funds of bAddress. A sending method fails with unsupported-method followed by
        // the method's name.
        assertEquals("\"0x38\"", a.dappRpc(56, origin, "eth_chainId", "[]"))
        assertEquals("\"0x16345785d8a0000\"", a.dappRpc(56, origin, "eth_getBalance", "[\"$bAddress\",\"latest\"]"))
        assertEquals("unsupported-method: eth_sendRawTransaction",
            failure { a.dappRpc(56, origin, "eth_sendRawTransaction", "[]") })
    }

    @Test
    fun shopOpensPublishesAndRemovesAProduct() = runBlocking {
        val closed = a.shopInfo()
        assertFalse(closed.ready)
        val open = a.shopOpen()
        assertTrue(open.ready)
        // Opening the shop deducts exactly openCost from the shop balance.
        assertEquals(closed.balance.toBigDecimal() - closed.openCost.toBigDecimal(), open.balance.toBigDecimal())

        val product = a.shopPublish(ProductInput("green tea", 500, 450, listOf("/img/tea.png")))
        assertEquals("green tea", product.description)
        assertTrue(product.id.isNotEmpty() && product.createdAt > 0)
        a.shopRemove(product.id)
        // A removed product is gone, so removing it a second time fails.
        assertEquals("unknown-product", failure { a.shopRemove(product.id) })
    }
}
