/*
 * Reduces a host name to the site it belongs to. The host is lowercased and stripped of trailing
 * dots, then matched against a fixed suffix set, with longer suffixes tried first.
 */
package org.ralteno.v2.ui.square

// The registrable domain of a host: one label before a known suffix, otherwise the last two labels.
object SiteName {
    private val suffixes = setOf(
        "", "org.uk", "", "", "", "", "net.cn", "org.cn", "", "", "", "", "", "net.au", "org.au", "",
        "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "github.io", "gitlab.io", "vercel.app", "netlify.app", "pages.dev",
        "workers.dev", "web.app", "firebaseapp.com", "herokuapp.com", "glitch.me", "onrender.com", "",
        "azurewebsites.net", "cloudfront.net", "appspot.com", "blogspot.com", "myshopify.com", "wordpress.com",
        "surge.sh", "ngrok.io", "ngrok-free.app", "trycloudflare.com", "amplifyapp.com", "replit.app", "repl.co",
        "deno.dev", "railway.app", "up.railway.app", "s3.amazonaws.com", "", "ipns.dweb.link",
        "", "fleek.co", "on-fleek.app", "", "",
    )

    /**
     * Lowercases and drops trailing dots, so "Example.COM." becomes "example.com"; registrable
     * applies it before any other step.
     */
    fun clean(host: String) = host.lowercase().trimEnd('.')

    fun registrable(rawHost: String): String {
        val host = clean(rawHost)
        // A host shaped like an IP address is kept as it is
        if (host.all { it.isDigit() || it == '.' || it == ':' }) return host
        val labels = host.split('.').filter { it.isNotEmpty() }
        // Hosts of one or two labels need no trimming.
        if (labels.size <= 2) return host
        val cand2 = labels.takeLast(2).joinToString(".")
        val cand3 = labels.takeLast(3).joinToString(".")
        // Three-label suffixes are tried before two-label ones so the longer match wins:
        // "x.up.railway.app" keeps all four labels, while "a.b.github.io" yields "b.github.io".
        for (lb in listOf(3, 2)) {
            if (labels.size > lb) {
                val suffix = labels.takeLast(lb).joinToString(".")
                if (suffix in suffixes) return labels.takeLast(lb + 1).joinToString(".")
            }
        }
        // Reached by a three-label host that is itself a listed suffix, such as "up.railway.app",
        // which is returned whole.
        if (cand2 in suffixes || cand3 in suffixes) return host
        return labels.takeLast(2).joinToString(".")
    }
}
