/*
 * Tests the core alone, built by CoreFactory in a temporary directory with an event callback that
 * ignores everything. It covers the account lifecycle, rejection of a bad mnemonic, and parsing
 * and managing a proxy link.
 */
package org.ralteno.v2.core

import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The core as RalteNo.init creates it: CoreFactory → UniffiCore → bindings → the native stand-in. */
class CoreTest {
    /**
     * JUnit makes one instance per test, so each test gets its own directory and core.
     */
    private val core = CoreFactory.create(Files.createTempDirectory("core").toString()) { _, _ -> }

    @Test
    fun accountsAreAddedListedSelectedAndRemoved() = runBlocking {
        val mnemonic = core.generateMnemonic()
        val address = core.addressForMnemonic(mnemonic)
        // Deriving twice from one mnemonic gives one address.
        assertEquals(address, core.addressForMnemonic(mnemonic))
        val id = core.addAccount(mnemonic, core.nodes().first())
        assertEquals(address, core.accounts().single { it.id == id }.address)
        core.selectAccount(id)
        assertEquals(id, core.selectedAccount())
        core.removeAccount(id)
        assertTrue(core.accounts().none { it.id == id })
        // Removing the selected account leaves none selected.
        assertNull(core.selectedAccount())
    }

    @Test(expected = CoreException::class)
    fun badMnemonicIsRefused() {
        // The test passes only if this throws CoreException.
        core.addressForMnemonic("not a valid recovery phrase")
    }

    @Test
    fun proxyLinkIsParsedAddedSelectedAndRemoved() {
        val link = "socks5://proxy.example.org:1080"
        // The link's scheme, host and port come back as kind Socks5, proxy.example.org and 1080.
        val info = core.parseProxy(link)
        assertEquals(ProxyKind.Socks5, info.kind)
        assertEquals("proxy.example.org", info.host)
        assertEquals(1080, info.port)
        val added = core.addProxy(link)
        assertTrue(added.proxies.any { it.url == info.url })
        // selectProxy returns the updated state, whose active proxy is the selected URL.
        assertEquals(info.url, core.selectProxy(info.url).active)
        assertTrue(core.setProxyEnabled(true).enabled)
        val removed = core.removeProxy(info.url)
        assertFalse(removed.proxies.any { it.url == info.url })
    }
}
