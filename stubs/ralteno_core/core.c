/*
 * Stand-in for the native core library (the real engine cannot be had): the Core object.
 * Mnemonics from an own 256-word list (11 random words + 1 check word), identities derived from
 * the words by SHA-256, the account registry, nodes, wallet tokens, proxies (ss://, socks5://,
 * http(s)://, t.me/socks links) and backup files (written by Account.exportBackup in account.c).
 */
#define _GNU_SOURCE /* memrchr */
#include <ctype.h>
#include <stdio.h>
#include <strings.h>
#include "stub.h"

/* ---- mnemonic and identity ---- */

static const char *const WORDS[256] = {
    "acorn", "actor", "agent", "alarm", "album", "alley", "amber", "angel", "ankle", "apple", "apron", "arena",
    "armor", "arrow", "atlas", "attic", "audio", "autumn", "bacon", "badge", "bagel", "baker", "bamboo", "banjo",
    "barn", "basin", "beach", "beard", "beetle", "bench", "berry", "bison", "blade", "blanket", "bloom", "board",
    "boat", "bonus", "boots", "bottle", "bread", "brick", "bridge", "broom", "brush", "bucket", "bunny", "butter",
    "cabin", "cactus", "camel", "candle", "canoe", "canyon", "carbon", "carpet", "carrot", "castle", "cedar", "chair",
    "chalk", "cherry", "chess", "chief", "chorus", "cider", "cinema", "circle", "citrus", "clock", "cloud", "clover",
    "coach", "cobra", "cocoa", "comet", "coral", "cotton", "cousin", "crane", "crater", "crayon", "cream", "crown",
    "cube", "cycle", "daisy", "dance", "delta", "denim", "desert", "diary", "dinner", "dolphin", "donkey", "dragon",
    "drum", "eagle", "earth", "echo", "eclipse", "elbow", "ember", "empire", "engine", "fabric", "falcon", "feather",
    "fence", "ferry", "fiber", "field", "finch", "flame", "flute", "forest", "fossil", "fox", "frost", "fruit",
    "galaxy", "garden", "garlic", "gecko", "ginger", "glacier", "globe", "glove", "goat", "gold", "grape", "gravel",
    "guitar", "hammer", "harbor", "hazel", "helmet", "heron", "hill", "honey", "horizon", "hotel", "island", "ivory",
    "jacket", "jaguar", "jelly", "jewel", "jungle", "kayak", "kettle", "kiwi", "koala", "ladder", "lagoon", "lamp",
    "lantern", "laser", "lemon", "lentil", "lily", "lion", "lizard", "lobster", "lotus", "magnet", "mango", "maple",
    "marble", "meadow", "melon", "meteor", "mirror", "moose", "mosaic", "motor", "mountain", "muffin", "museum", "napkin",
    "nectar", "needle", "nest", "noodle", "novel", "oasis", "ocean", "olive", "onion", "orbit", "orchid", "otter",
    "owl", "oyster", "paddle", "palace", "panda", "paper", "parrot", "pasta", "peach", "pearl", "pebble", "pencil",
    "pepper", "piano", "pigeon", "pillow", "pilot", "planet", "plum", "pocket", "pony", "poppy", "potato", "prism",
    "pumpkin", "puzzle", "quartz", "quill", "rabbit", "radar", "radio", "rain", "raven", "ribbon", "river", "robot",
    "rocket", "rose", "ruby", "saddle", "salmon", "sand", "scarf", "shell", "silver", "sketch", "sled", "snail",
    "socket", "spider", "spoon", "squid", "stamp", "star", "stone", "storm", "sugar", "summit", "sunset", "swan",
    "table", "tablet", "tiger", "timber",
};
#define MNEMONIC_WORDS 12

static uint8_t check_word(const uint8_t idx[MNEMONIC_WORDS - 1]) {
    uint8_t h[32];
    sha256(idx, MNEMONIC_WORDS - 1, h);
    return h[0];
}

static char *mnemonic_join(const uint8_t idx[MNEMONIC_WORDS]) {
    W w = { 0 };
    for (int i = 0; i < MNEMONIC_WORDS; i++) {
        if (i) w_u8(&w, ' ');
        w_bytes(&w, WORDS[idx[i]], strlen(WORDS[idx[i]]));
    }
    w_u8(&w, 0);
    return (char *)w.p;
}

/* The app's own normalisation: lowercase, every run of non-letters becomes one space. */
char *mnemonic_normalize(const char *s) {
    W w = { 0 };
    for (; *s; s++) {
        if (isalpha((unsigned char)*s)) w_u8(&w, (uint8_t)tolower((unsigned char)*s));
        else if (w.n && w.p[w.n - 1] != ' ') w_u8(&w, ' ');
    }
    if (w.n && w.p[w.n - 1] == ' ') w.n--;
    w_u8(&w, 0);
    return (char *)w.p;
}

bool mnemonic_valid(const char *m) {
    uint8_t idx[MNEMONIC_WORDS];
    int n = 0;
    for (const char *p = m; *p && n < MNEMONIC_WORDS + 1; n++) {
        size_t len = strcspn(p, " ");
        int found = -1;
        for (int i = 0; i < 256 && found < 0; i++)
            if (strlen(WORDS[i]) == len && !strncmp(WORDS[i], p, len)) found = i;
        if (found < 0 || n == MNEMONIC_WORDS) return false;
        idx[n] = (uint8_t)found;
        p += len + (p[len] == ' ');
    }
    return n == MNEMONIC_WORDS && idx[MNEMONIC_WORDS - 1] == check_word(idx);
}

static void tagged_hash(const char *tag, const char *m, uint8_t out[32]) {
    W w = { 0 };
    w_bytes(&w, tag, strlen(tag));
    w_bytes(&w, m, strlen(m));
    sha256(w.p, w.n, out);
    free(w.p);
}

void derive_identity(const char *m, char address[43], char account[30]) {
    uint8_t h[32];
    char hx[65];
    tagged_hash("ralteno-wallet:", m, h);
    hex(h, 20, hx);
    snprintf(address, 43, "0x%.40s", hx);
    tagged_hash("ralteno-relay:", m, h);
    hex(h, 8, hx);
    snprintf(account, 30, "key:%.16s:4246", hx);
}

/* Normalised and checked mnemonic, or NULL with CoreException "invalid-mnemonic". */
static char *take_mnemonic(RustBuffer b, RustCallStatus *st) {
    char *raw = arg_str(b), *m = mnemonic_normalize(raw);
    free(raw);
    if (mnemonic_valid(m)) return m;
    free(m);
    fail(st, "invalid-mnemonic");
    return NULL;
}

/* ---- object ---- */

static const char *const NODES[] = { "node1.relay.example", "node2.relay.example", "node3.relay.example" };

#define CORE_OR(c, h, st, ret) Core *c = core_of(h); \
    if (!c) { unlock(); panic_status(st, "unknown-core"); return ret; }

uint64_t uniffi_ralteno_core_fn_constructor_core_new(RustBuffer dataDir, uint64_t listener, RustCallStatus *st) {
    (void)st;
    Core *c = calloc(1, sizeof *c);
    c->data_dir = arg_str(dataDir);
    c->listener = listener;
    c->next_account = 1;
    lock();
    c->handle = handle_new(c, false);
    unlock();
    return c->handle;
}

uint64_t uniffi_ralteno_core_fn_method_core_account(uint64_t h, uint32_t id, RustCallStatus *st) {
    lock();
    CORE_OR(c, h, st, 0);
    Account *a = core_account_by_id(c, id);
    uint64_t handle = a ? a->handle : 0;
    unlock();
    if (!a) fail(st, "unknown-account");
    return handle;
}

RustBuffer uniffi_ralteno_core_fn_method_core_accounts(uint64_t h, RustCallStatus *st) {
    W w = { 0 };
    lock();
    CORE_OR(c, h, st, (RustBuffer){ 0 });
    w_u32(&w, (uint32_t)c->accounts.n);
    for (size_t i = 0; i < c->accounts.n; i++) w_account_info(&w, c->accounts.v[i]);
    unlock();
    return w_done(&w);
}

RustBuffer uniffi_ralteno_core_fn_method_core_generate_mnemonic(uint64_t h, RustCallStatus *st) {
    (void)h; (void)st;
    uint8_t idx[MNEMONIC_WORDS];
    random_bytes(idx, MNEMONIC_WORDS - 1);
    idx[MNEMONIC_WORDS - 1] = check_word(idx);
    char *m = mnemonic_join(idx);
    RustBuffer b = rb_str(m);
    free(m);
    return b;
}

RustBuffer uniffi_ralteno_core_fn_method_core_address_for_mnemonic(uint64_t h, RustBuffer mnemonic, RustCallStatus *st) {
    (void)h;
    char address[43], account[30], *m = take_mnemonic(mnemonic, st);
    if (!m) return (RustBuffer){ 0 };
    derive_identity(m, address, account);
    free(m);
    return rb_str(address);
}

/* Adds the account for a normalised mnemonic; NULL and "account-exists" if it is already there. */
static Account *add_account(Core *c, const char *m, const char *node, RustCallStatus *st) {
    char address[43], account[30];
    derive_identity(m, address, account);
    if (core_account_by_relay(c, account)) { fail(st, "account-exists"); return NULL; }
    return account_new(c, m, node && *node ? node : NODES[0]);
}

uint64_t uniffi_ralteno_core_fn_method_core_add_account(uint64_t h, RustBuffer mnemonic, RustBuffer node) {
    RustCallStatus st = { 0 };
    char *m = take_mnemonic(mnemonic, &st), *n = arg_ostr(node);
    uint32_t id = 0;
    if (m) {
        lock();
        Core *c = core_of(h);
        Account *a = c ? add_account(c, m, n, &st) : NULL;
        id = a ? a->id : 0;
        unlock();
        if (!c) panic_status(&st, "unknown-core");
    }
    free(m);
    free(n);
    return fut_ready(&st, id, (RustBuffer){ 0 });
}

/* Runs op on account id of core h; CoreException "unknown-account" if there is none. */
static void with_account(uint64_t h, uint32_t id, RustCallStatus *st, void (*op)(Core *, Account *)) {
    lock();
    CORE_OR(c, h, st, );
    Account *a = core_account_by_id(c, id);
    if (a) op(c, a);
    unlock();
    if (!a) fail(st, "unknown-account");
}

static void op_remove(Core *c, Account *a) { (void)c; account_free(a); }
static void op_select(Core *c, Account *a) { c->selected = a->id; }
static void op_to_top(Core *c, Account *a) {
    for (size_t i = 0; i < c->accounts.n; i++)
        if (c->accounts.v[i] == a) { VDEL(c->accounts, i); break; }
    c->accounts.n++;
    memmove(c->accounts.v + 1, c->accounts.v, (c->accounts.n - 1) * sizeof *c->accounts.v);
    c->accounts.v[0] = a;
}

void uniffi_ralteno_core_fn_method_core_remove_account(uint64_t h, uint32_t id, RustCallStatus *st) {
    with_account(h, id, st, op_remove);
}

void uniffi_ralteno_core_fn_method_core_select_account(uint64_t h, uint32_t id, RustCallStatus *st) {
    with_account(h, id, st, op_select);
}

void uniffi_ralteno_core_fn_method_core_move_account_to_top(uint64_t h, uint32_t id, RustCallStatus *st) {
    with_account(h, id, st, op_to_top);
}

RustBuffer uniffi_ralteno_core_fn_method_core_selected_account(uint64_t h, RustCallStatus *st) {
    W w = { 0 };
    lock();
    CORE_OR(c, h, st, (RustBuffer){ 0 });
    w_ou32(&w, c->selected);
    unlock();
    return w_done(&w);
}

uint64_t uniffi_ralteno_core_fn_method_core_nodes(uint64_t h) {
    (void)h;
    RustCallStatus st = { 0 };
    W w = { 0 };
    w_u32(&w, sizeof NODES / sizeof NODES[0]);
    for (size_t i = 0; i < sizeof NODES / sizeof NODES[0]; i++) w_str(&w, NODES[i]);
    return fut_ready(&st, 0, w_done(&w));
}

RustBuffer uniffi_ralteno_core_fn_method_core_wallet_tokens(uint64_t h, RustCallStatus *st) {
    (void)h; (void)st;
    W w = { 0 };
    w_u32(&w, (uint32_t)NTOKENS);
    for (size_t i = 0; i < NTOKENS; i++) w_token(&w, &TOKENS[i]);
    return w_done(&w);
}

uint64_t uniffi_ralteno_core_fn_method_core_max_attachment_size(uint64_t h, RustCallStatus *st) {
    (void)h; (void)st;
    return MAX_ATTACHMENT_SIZE;
}

/* Notifications of the incoming messages no event has reported yet, over all accounts. */
uint64_t uniffi_ralteno_core_fn_method_core_fetch_all(uint64_t h) {
    RustCallStatus st = { 0 };
    W w = { 0 }, list = { 0 };
    uint32_t n = 0;
    lock();
    Core *c = core_of(h);
    for (size_t i = 0; c && i < c->accounts.n; i++) n += fetch_collect(c->accounts.v[i], &list);
    unlock();
    w_u32(&w, n);
    w_u32(&w, n);
    w_bytes(&w, list.p, list.n);
    free(list.p);
    return fut_ready(&st, 0, w_done(&w));
}

/* ---- proxies ---- */

static int b64val(int ch) {
    if (ch >= 'A' && ch <= 'Z') return ch - 'A';
    if (ch >= 'a' && ch <= 'z') return ch - 'a' + 26;
    if (ch >= '0' && ch <= '9') return ch - '0' + 52;
    if (ch == '+' || ch == '-') return 62;
    if (ch == '/' || ch == '_') return 63;
    return -1;
}

/* Standard or URL-safe base64, padding optional; NULL if s is not base64. */
static char *b64decode(const char *s, size_t n) {
    W w = { 0 };
    uint32_t acc = 0;
    int bits = 0;
    while (n && s[n - 1] == '=') n--;
    for (size_t i = 0; i < n; i++) {
        int v = b64val((unsigned char)s[i]);
        if (v < 0) { free(w.p); return NULL; }
        acc = acc << 6 | (uint32_t)v;
        if ((bits += 6) >= 8) { bits -= 8; w_u8(&w, (uint8_t)(acc >> bits)); }
    }
    w_u8(&w, 0);
    return (char *)w.p;
}

/* "host:port" or "[v6]:port" in s[0..n) */
static bool parse_hostport(const char *s, size_t n, ProxyInfo *p) {
    size_t colon = n;
    while (colon > 0 && s[colon - 1] != ':' && s[colon - 1] != ']') colon--;
    if (colon == 0 || s[colon - 1] != ':' || colon == n || n - colon > 5) return false;
    unsigned long port = 0;
    for (size_t i = colon; i < n; i++) {
        if (!isdigit((unsigned char)s[i])) return false;
        port = port * 10 + (unsigned long)(s[i] - '0');
    }
    size_t start = 0, end = colon - 1;
    if (end > 1 && s[0] == '[' && s[end - 1] == ']') { start = 1; end--; }
    if (end <= start || port == 0 || port > 65535) return false;
    for (size_t i = start; i < end; i++)
        if (strchr("/?#@[] ", s[i])) return false;
    p->host = xrealloc(NULL, end - start + 1);
    memcpy(p->host, s + start, end - start);
    p->host[end - start] = 0;
    p->port = (uint16_t)port;
    return true;
}

static bool has_prefix(const char *s, const char *prefix) { return !strncasecmp(s, prefix, strlen(prefix)); }

/* Value of query parameter key in an URL, or NULL */
static char *query_param(const char *url, const char *key) {
    const char *q = strchr(url, '?');
    size_t kn = strlen(key);
    for (const char *p = q; p; p = strchr(p + 1, '&')) {
        if (!strncmp(p + 1, key, kn) && p[1 + kn] == '=') {
            const char *v = p + 2 + kn;
            size_t n = strcspn(v, "&#");
            char *out = xrealloc(NULL, n + 1);
            memcpy(out, v, n);
            out[n] = 0;
            return out;
        }
    }
    return NULL;
}

static bool parse_proxy(const char *link, ProxyInfo *p) {
    while (isspace((unsigned char)*link)) link++;
    size_t len = strlen(link);
    while (len && isspace((unsigned char)link[len - 1])) len--;
    char *url = xrealloc(NULL, len + 1);
    memcpy(url, link, len);
    url[len] = 0;
    *p = (ProxyInfo){ url, 0, NULL, 0 };
    bool ok = false;
    if (has_prefix(url, "ss://")) {
        const char *s = url + 5;
        size_t n = strcspn(s, "/?#");
        const char *at = memrchr(s, '@', n);
        char *dec = NULL;
        if (at) {
            /* SIP002: userinfo is base64(method:password) or plain method:password */
            size_t un = (size_t)(at - s);
            dec = memchr(s, ':', un) ? NULL : b64decode(s, un);
            ok = (memchr(s, ':', un) || (dec && strchr(dec, ':'))) && parse_hostport(at + 1, n - un - 1, p);
        } else if ((dec = b64decode(s, n)) != NULL) {
            /* legacy: base64(method:password@host:port) */
            char *a = strrchr(dec, '@');
            ok = a && memchr(dec, ':', (size_t)(a - dec)) && parse_hostport(a + 1, strlen(a + 1), p);
        }
        free(dec);
        p->kind = PK_SHADOWSOCKS;
    } else if (has_prefix(url, "socks5://") || has_prefix(url, "socks5h://")) {
        const char *s = strstr(url, "://") + 3;
        size_t n = strcspn(s, "/?#");
        const char *at = memrchr(s, '@', n);
        if (at) { n -= (size_t)(at + 1 - s); s = at + 1; }
        ok = parse_hostport(s, n, p);
        p->kind = PK_SOCKS5;
    } else if (has_prefix(url, "https://t.me/socks?") || has_prefix(url, "tg://socks?")) {
        char *server = query_param(url, "server"), *port = query_param(url, "port");
        if (server && port && *server) {
            W w = { 0 };
            bool v6 = strchr(server, ':') != NULL;
            w_bytes(&w, "socks5://", 9);
            if (v6) w_u8(&w, '[');
            w_bytes(&w, server, strlen(server));
            if (v6) w_u8(&w, ']');
            w_u8(&w, ':');
            w_bytes(&w, port, strlen(port));
            w_u8(&w, 0);
            ok = parse_hostport((char *)w.p + 9, w.n - 10, p);
            free(p->url);
            p->url = (char *)w.p;
        }
        free(server);
        free(port);
        p->kind = PK_SOCKS5;
    } else if (has_prefix(url, "http://") || has_prefix(url, "https://")) {
        p->kind = has_prefix(url, "https://") ? PK_HTTPS : PK_HTTP;
        const char *s = strstr(url, "://") + 3;
        size_t n = strcspn(s, "/?#");
        const char *at = memrchr(s, '@', n);
        if (at) { n -= (size_t)(at + 1 - s); s = at + 1; }
        ok = parse_hostport(s, n, p);
    }
    if (!ok) { free(p->url); free(p->host); *p = (ProxyInfo){ 0 }; }
    return ok;
}

static void proxy_free(ProxyInfo *p) { free(p->url); free(p->host); }

static ProxyInfo *find_proxy(Core *c, const char *url) {
    for (size_t i = 0; i < c->proxies.n; i++)
        if (!strcmp(c->proxies.v[i].url, url)) return &c->proxies.v[i];
    return NULL;
}

RustBuffer uniffi_ralteno_core_fn_method_core_parse_proxy(uint64_t h, RustBuffer link, RustCallStatus *st) {
    (void)h;
    char *s = arg_str(link);
    ProxyInfo p;
    W w = { 0 };
    if (parse_proxy(s, &p)) { w_proxy_info(&w, &p); proxy_free(&p); }
    else fail(st, "invalid-proxy");
    free(s);
    return st->code ? (RustBuffer){ 0 } : w_done(&w);
}

RustBuffer uniffi_ralteno_core_fn_method_core_proxy_settings(uint64_t h, RustCallStatus *st) {
    W w = { 0 };
    lock();
    CORE_OR(c, h, st, (RustBuffer){ 0 });
    w_proxy_settings(&w, c);
    unlock();
    return w_done(&w);
}

/* Proxy mutators: op changes c under the lock and returns an error code or NULL; the result is the
 * new ProxySettings. */
static RustBuffer proxy_op(uint64_t h, RustBuffer arg, RustCallStatus *st, const char *(*op)(Core *, const char *)) {
    char *s = arg_str(arg);
    W w = { 0 };
    lock();
    Core *c = core_of(h);
    const char *err = c ? op(c, s) : "unknown-core";
    if (!err) w_proxy_settings(&w, c);
    unlock();
    free(s);
    if (err) { fail(st, err); return (RustBuffer){ 0 }; }
    return w_done(&w);
}

/* Adding a link makes it the active proxy and turns proxies on. */
static const char *op_add_proxy(Core *c, const char *link) {
    ProxyInfo p;
    if (!parse_proxy(link, &p)) return "invalid-proxy";
    if (find_proxy(c, p.url)) proxy_free(&p);
    else VPUSH(c->proxies, p);
    set_str(&c->proxy_active, find_proxy(c, p.url) ? find_proxy(c, p.url)->url : NULL);
    c->proxy_enabled = true;
    return NULL;
}

static const char *op_select_proxy(Core *c, const char *url) {
    if (!find_proxy(c, url)) return "unknown-proxy";
    set_str(&c->proxy_active, url);
    return NULL;
}

/* Removing the active proxy activates the first one left; with none left, proxies are off. */
static const char *op_remove_proxy(Core *c, const char *url) {
    ProxyInfo *p = find_proxy(c, url);
    if (!p) return "unknown-proxy";
    bool was_active = c->proxy_active && !strcmp(c->proxy_active, url);
    proxy_free(p);
    VDEL(c->proxies, (size_t)(p - c->proxies.v));
    if (was_active) set_str(&c->proxy_active, c->proxies.n ? c->proxies.v[0].url : NULL);
    if (!c->proxies.n) c->proxy_enabled = false;
    return NULL;
}

RustBuffer uniffi_ralteno_core_fn_method_core_add_proxy(uint64_t h, RustBuffer link, RustCallStatus *st) {
    return proxy_op(h, link, st, op_add_proxy);
}

RustBuffer uniffi_ralteno_core_fn_method_core_select_proxy(uint64_t h, RustBuffer url, RustCallStatus *st) {
    return proxy_op(h, url, st, op_select_proxy);
}

RustBuffer uniffi_ralteno_core_fn_method_core_remove_proxy(uint64_t h, RustBuffer url, RustCallStatus *st) {
    return proxy_op(h, url, st, op_remove_proxy);
}

RustBuffer uniffi_ralteno_core_fn_method_core_set_proxy_enabled(uint64_t h, int8_t enabled, RustCallStatus *st) {
    W w = { 0 };
    lock();
    CORE_OR(c, h, st, (RustBuffer){ 0 });
    c->proxy_enabled = enabled != 0;
    if (enabled && !c->proxy_active && c->proxies.n) set_str(&c->proxy_active, c->proxies.v[0].url);
    w_proxy_settings(&w, c);
    unlock();
    return w_done(&w);
}

/* ---- backups ----
 * File: "RLTNBAK1", i32 protection, sha256("check:" + secret), then the account record
 * (mnemonic, node, name, Opt avatar, bio, tag, muted) XORed with a SHA-256 keystream of the secret.
 * The secret is the passphrase, or without one the account's own recovery phrase. */

static const char MAGIC[8] = "RLTNBAK1";

static void backup_crypt(uint8_t *p, size_t n, const char *secret) {
    uint8_t key[32], block[36], ks[32];
    tagged_hash("key:", secret, key);
    memcpy(block, key, 32);
    for (size_t i = 0; i < n; i++) {
        if (i % 32 == 0) {
            for (int b = 0; b < 4; b++) block[32 + b] = (uint8_t)((i / 32) >> (24 - 8 * b));
            sha256(block, sizeof block, ks);
        }
        p[i] ^= ks[i % 32];
    }
}

char *backup_write(Account *a, const char *dir, const char *passphrase) {
    const char *secret = passphrase ? passphrase : a->mnemonic;
    W w = { 0 }, body = { 0 };
    uint8_t check[32];
    w_bytes(&w, MAGIC, sizeof MAGIC);
    w_i32(&w, passphrase ? BP_PASSPHRASE : BP_RECOVERY_PHRASE);
    tagged_hash("check:", secret, check);
    w_bytes(&w, check, sizeof check);
    w_str(&body, a->mnemonic);
    w_str(&body, a->node);
    w_str(&body, a->name);
    w_ostr(&body, a->avatar);
    w_str(&body, a->bio);
    w_str(&body, a->tag);
    w_bool(&body, a->muted);
    backup_crypt(body.p, body.n, secret);
    w_bytes(&w, body.p, body.n);
    free(body.p);

    size_t n = strlen(dir) + 64;
    char *path = xrealloc(NULL, n);
    snprintf(path, n, "%s/ralteno-backup-%.8s.bak", dir, a->address + 2);
    FILE *f = fopen(path, "wb");
    bool ok = f && fwrite(w.p, 1, w.n, f) == w.n;
    if (f && fclose(f)) ok = false;
    free(w.p);
    if (!ok) { free(path); return NULL; }
    return path;
}

/* Reads a backup file; the protection, or 0 with an error code in *err. */
static int backup_read(const char *path, W *file, const char **err) {
    FILE *f = fopen(path, "rb");
    uint8_t buf[4096];
    size_t got;
    *err = "invalid-backup";
    if (!f) return 0;
    while ((got = fread(buf, 1, sizeof buf, f)) > 0) w_bytes(file, buf, got);
    fclose(f);
    if (file->n < 44 || memcmp(file->p, MAGIC, sizeof MAGIC)) return 0;
    R r = { file->p, file->n, 8, false };
    int protection = (int)r_u32(&r);
    if (protection != BP_PASSPHRASE && protection != BP_RECOVERY_PHRASE) return 0;
    *err = NULL;
    return protection;
}

RustBuffer uniffi_ralteno_core_fn_method_core_backup_protection(uint64_t h, RustBuffer path, RustCallStatus *st) {
    (void)h;
    char *p = arg_str(path);
    W file = { 0 };
    const char *err;
    int protection = backup_read(p, &file, &err);
    free(p);
    free(file.p);
    if (err) { fail(st, err); return (RustBuffer){ 0 }; }
    return rb_enum(protection);
}

uint64_t uniffi_ralteno_core_fn_method_core_import_backup(uint64_t h, RustBuffer path, RustBuffer secret) {
    RustCallStatus st = { 0 };
    char *p = arg_str(path), *s = arg_str(secret);
    W file = { 0 };
    const char *err;
    uint32_t id = 0;
    int protection = backup_read(p, &file, &err);
    if (protection == BP_RECOVERY_PHRASE) {
        char *m = mnemonic_normalize(s);
        free(s);
        s = m;
    }
    uint8_t check[32];
    tagged_hash("check:", s, check);
    if (!err && memcmp(file.p + 12, check, 32)) err = "wrong-secret";
    if (!err) {
        backup_crypt(file.p + 44, file.n - 44, s);
        R r = { file.p, file.n, 44, false };
        char *m = r_str(&r), *node = r_str(&r), *name = r_str(&r), *avatar = r_ostr(&r);
        char *bio = r_str(&r), *tag = r_str(&r);
        bool muted = r_u8(&r);
        if (r.bad || r.i != r.n || !mnemonic_valid(m)) err = "invalid-backup";
        lock();
        Core *c = core_of(h);
        if (!c && !err) err = "unknown-core";
        Account *a = err ? NULL : add_account(c, m, node, &st);
        if (a) {
            set_str(&a->name, name); set_str(&a->avatar, avatar); set_str(&a->bio, bio); set_str(&a->tag, tag);
            a->muted = muted;
            id = a->id;
        }
        unlock();
        free(m); free(node); free(name); free(avatar); free(bio); free(tag);
    }
    if (err) fail(&st, err);
    free(p);
    free(s);
    free(file.p);
    return fut_ready(&st, id, (RustBuffer){ 0 });
}
