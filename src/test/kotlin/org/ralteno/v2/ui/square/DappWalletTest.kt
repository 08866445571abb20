/*
 * Tests DappWallet's request handling as a page would drive it. start() attaches a WebView loaded
 * at the origin and builds a private Channel by reflection around a port that queues everything
 * the wallet posts. request() invokes the private onRequest, answers each prompt from its list in
 * turn, and returns the first queued reply, checking that its id matches. The tests cover the
 * chain id, accounts gated by the connect prompt, signing, transactions on two chains, and the
 * cooldown after refusals. stop() cancels the wallet's scope and drains the main looper before the
 * next test.
 */
package org.ralteno.v2.ui.square

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.WebMessagePort
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebMessagePortCompat
import java.io.File
import java.lang.reflect.InvocationHandler
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.TxStatus
import org.ralteno.v2.ui.wallet.TwoAccounts
import org.robolectric.Shadows.shadowOf

/**
 * The square's wallet bridge as a page drives it: requests posted to DappWallet over a channel of
 * the page's origin, its prompts answered as the user would, its replies read off the page's port.
 */
@RunWith(AndroidJUnit4::class)
class DappWalletTest {
    /**
     * The same origin is loaded into the WebView, given to the channel, and used to build the
     * expected signed message.
     */
    private val origin = "https://dapp.example"
    private lateinit var t: TwoAccounts
    private lateinit var wallet: DappWallet
    /**
     * Typed Any because the Channel class is reached only by reflection.
     */
    private lateinit var channel: Any
    /**
     * Replies may come from Dispatchers.Default threads, so a blocking queue is used and it is
     * polled with a timeout.
     */
    private val replies = LinkedBlockingQueue<String>()
    /**
     * Ids run "1", "2", and so on; each reply is checked against the id of its request.
     */
    private var nextId = 0
    private val scope = CoroutineScope(Dispatchers.Default)

    @Before fun start() {
        t = TwoAccounts()
        val context = ApplicationProvider.getApplicationContext<Context>()
        wallet = DappWallet(context, scope)
        // Set to the active account, which TwoAccounts makes account a.
        wallet.account = RalteNo.account
        wallet.attach(WebView(context).apply { loadUrl("$origin/") })
        // The page's end of the channel: what the wallet posts to it lands in replies.
        val port = object : WebMessagePortCompat() {
            // Each posted message's data is queued as the reply text.
            override fun postMessage(message: WebMessageCompat) { replies.add(message.data!!) }
            override fun close() {}
            override fun setWebMessageCallback(callback: WebMessageCallbackCompat) {}
            override fun setWebMessageCallback(handler: Handler?, callback: WebMessageCallbackCompat) {}
            override fun getFrameworkPort(): WebMessagePort = throw UnsupportedOperationException()
            override fun getInvocationHandler(): InvocationHandler = throw UnsupportedOperationException()
        }
        // pageReady opens such a channel once the WebView reports the page; Robolectric's WebView
        // runs no page, so the channel of that generation is made here.
        channel = Class.forName("org.ralteno.v2.ui.square.DappWallet\$Channel").declaredConstructors.single()
            .apply { isAccessible = true }.newInstance(port, origin, 0)
    }

    // Compose applies the wallet's state writes by a message on the main looper; dropped by
    // Robolectric at the test's end, it would leave Compose's UI dispatcher stuck for later tests.
    @After fun stop() {
        // Cancelling and joining the job stops any wallet coroutine before the looper is drained
        // and the next test starts.
        runBlocking { scope.coroutineContext.job.cancelAndJoin() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Posts {id, method, params} as the page's provider does; every prompt gets [answers] in turn.
     *  Returns the reply, or fails when a prompt is left or no reply comes. */
    private fun request(method: String, params: JSONArray = JSONArray(), vararg answers: Answer): JSONObject {
        val id = (++nextId).toString()
        // Looked up by name on each call; single() fails if the name is overloaded.
        val onRequest = DappWallet::class.java.declaredMethods.single { it.name == "onRequest" }.apply { isAccessible = true }
        onRequest.invoke(wallet, channel, JSONObject().put("id", id).put("method", method).put("params", params).toString())
        val left = answers.toMutableList()
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            // The 20 ms poll interleaves reading replies with checking for prompts, so a request
            // that waits on a prompt still gets answered.
            replies.poll(20, TimeUnit.MILLISECONDS)?.let { return JSONObject(it).also { r -> assertEquals(id, r.getString("id")) } }
            val prompt = wallet.prompt ?: continue
            // A prompt that appears when no answers are left fails the request; answers left
            // unused are not checked.
            check(left.isNotEmpty()) { "unexpected prompt: ${prompt.title}" }
            wallet.answer(prompt, left.removeAt(0))
        }
        // Reached only after 20 seconds with no reply.
        error("no reply to $method")
    }

    /**
     * The result is raw JSON text, and wrapping it in brackets parses any value: "\"0xc4\"" gives
     * 0xc4, null gives JSONObject.NULL, and an array gives a JSONArray.
     */
    private fun result(reply: JSONObject): Any? = JSONArray("[" + reply.getString("result") + "]").get(0)
    private fun errorCode(reply: JSONObject) = reply.getJSONObject("error").getInt("code")

    private fun connect() {
        // The first connect prompt is accepted, and the first returned account must be a's
        // address.
        assertEquals(t.a.walletAddress(), (result(request("eth_requestAccounts", JSONArray(), Answer.YES)) as JSONArray).get(0))
    }

    @Test
    fun chainIdIsAnsweredAndAccountsOnlyAfterTheConnectPromptIsAccepted() {
        // 0xc4 is 196, the chain the default sends below are checked on.
        assertEquals("0xc4", result(request("eth_chainId")))
        assertEquals(0, (result(request("eth_accounts")) as JSONArray).length())
        // Signing before any connect is refused with 4100, and no prompt is shown.
        assertEquals(4100, errorCode(request("personal_sign", JSONArray().put("0x68656c6c6f"))))
        connect()
        assertEquals(t.a.walletAddress(), (result(request("eth_accounts")) as JSONArray).get(0))
    }

    @Test
    fun personalSignIsSignedByTheAccountOnceAccepted() {
        connect()
        val address = t.a.walletAddress()
        val hello = "0x68656c6c6f"
        // A refused prompt yields 4001.
        assertEquals(4001, errorCode(request("personal_sign", JSONArray().put(hello).put(address), Answer.NO)))
        val reply = request("personal_sign", JSONArray().put(hello).put(address), Answer.YES)
        // The signature must equal a's own personal_sign of the message built from the origin and
        // the hex payload.
        assertEquals(t.a.dappPersonalSign(t.a.dappMessage(origin, hello).hex), result(reply))
    }

    private fun send(tx: JSONObject, chainId: Long) {
        // Supplies two acceptances, one for each prompt the transaction is expected to raise.
        val hash = result(request("eth_sendTransaction", JSONArray().put(tx), Answer.YES, Answer.YES)) as String
        runBlocking {
            t.a.txStatus(chainId, hash)
            // Only the second status read is asserted to be Confirmed.
            assertEquals(TxStatus.Confirmed, t.a.txStatus(chainId, hash))
        }
    }

    @Test
    fun sendTransactionOnTheDefaultAndTheChosenChainIsSentThroughTheAccount() {
        // Adds 1 OKB for a to the ledger that TwoAccounts wrote.
        File(RalteNo.dataDir(), "ledger-funds.txt").appendText("${t.a.walletAddress()} okb 1\n")
        connect()
        // 0xde0b6b3a7640000 is 10^18, which is 1 OKB in the smallest unit.
        assertEquals("0xde0b6b3a7640000", result(request("eth_getBalance", JSONArray().put(t.a.walletAddress()).put("latest"))))
        // 0x16345785d8a0000 is 10^17, which is 0.1 OKB, sent on chain 196.
        send(JSONObject().put("from", t.a.walletAddress()).put("to", t.b.walletAddress()).put("value", "0x16345785d8a0000"), 196)
        // 1 minus 0.1 is 0.9; the further 0.000105 taken matches the fee quoted in the withdraw
        // screen test.
        assertEquals("0.899895".toBigDecimal(), t.balance(t.a, "okb"))
        assertEquals("0.1".toBigDecimal(), t.balance(t.b, "okb"))
        // 0x38 is 56; the switch is prompted, and on acceptance it returns null.
        assertEquals(JSONObject.NULL, result(request("wallet_switchEthereumChain",
            JSONArray().put(JSONObject().put("chainId", "0x38")), Answer.YES)))
        assertEquals("0x38", result(request("eth_chainId")))
        val tx = JSONObject().put("from", t.a.walletAddress()).put("to", t.b.walletAddress())
            .put("value", "0x2386f26fc10000")
        // 0x2386f26fc10000 is 10^16, which is 0.01, so b's 0.1 BNB becomes 0.11.
        send(tx, 56)
        assertEquals("0.11".toBigDecimal(), t.balance(t.b, "bnb"))
        assertNull(wallet.prompt)
    }

    @Test
    fun threeRefusalsCoolTheSiteDownSoItIsRefusedWithoutAPrompt() {
        repeat(3) { assertEquals(4001, errorCode(request("eth_requestAccounts", JSONArray(), Answer.NO))) }
        // This call has no answers, so any prompt would fail it; getting 4001 shows the refusal
        // came without a prompt.
        assertEquals(4001, errorCode(request("eth_requestAccounts")))
        // Once the cooldown is cleared, the connect prompt appears again.
        wallet.clearCooldown(origin)
        connect()
    }
}
