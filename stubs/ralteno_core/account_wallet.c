/*
 * Stand-in for the native core library (the real engine and its chain cannot be had): the Account
 * methods of the wallet area, over a ledger of the stand-in's own. No chain or node is contacted.
 * Exported here, and nowhere else:
 *   balances, wallet_address, estimate_send, send_token, pending_sends, tx_status,
 *   estimate_transfer, send_transfer, estimate_packet, send_red_packet, packet_status,
 *   claim_packet, refund_packet, dapp_rpc, dapp_message, dapp_personal_sign, dapp_typed_data,
 *   dapp_sign_typed_data, dapp_check_tx, dapp_send_tx, shop_info, shop_open, shop_publish,
 *   shop_remove; and the hooks w_packet and wallet_free of stub.h.
 *
 * Ledger: one per core, a balance per (wallet address, token of TOKENS), kept in the token's
 * smallest unit and written as a decimal string ("1.5"). No address holds anything until it is
 * funded through the file
 *     <dataDir>/ledger-funds.txt     lines "<address> <token id or symbol> <amount>", e.g.
 *                                    "0x0123...cdef bnb 1.5" ('#' starts a comment line)
 * which every wallet method reads first: each valid line is credited once, then the file is
 * deleted. Red packets and transfers live for 24 hours, or for the number of seconds written in
 * <dataDir>/ledger-packet-ttl.txt when a packet is created.
 *
 * Fee rule: every transaction an account signs (sendToken, sendTransfer, sendRedPacket,
 * dappSendTx) costs 21000 gas at 5 gwei = 0.000105 of the chain's native coin (BNB, OKB), paid on top
 * of the amount. Claims, refunds and the shop's opening payment (0.01 BNB) carry no fee.
 * A confirmedFee other than this fee fails with fee-changed; a native send above balance - fee
 * and a token send above the token balance fail with insufficient-balance, a token send with less
 * native coin than the fee with insufficient-gas.
 * A send debits the sender at once and is pending: the first txStatus/pendingSends query that
 * meets it reports it pending, the next one (from any account) mines it: the block height grows,
 * the receiver is credited and the tx is confirmed.
 *
 * Packets: a red packet holds 1..100 shares of at least 0.0001 token each (else invalid-count,
 * amount-too-small); a transfer is a packet of one share. The amount goes to an escrow address.
 * Anyone in the chat but the creator may claim one share: the remaining amount divided equally
 * by the shares left, rounded down in the smallest unit, the last share taking the rest.
 * Claim errors, checked in this order: refunded, not-claimable (own packet), finished (no share
 * left), already-claimed, expired.
 * Once expired, the creator may refund the unclaimed rest (else not-refundable; twice: refunded).
 * The packet message is sent into the chat like any message (send_out of account_messaging.c);
 * a claim sends a PacketClaimed system message from the claimer into the chat.
 *
 * Signatures are the stand-in's own keyed digest, not ECDSA: key = SHA-256("ralteno-sign:" +
 * mnemonic), r = HMAC-SHA-256(key, "r" + message), s = HMAC-SHA-256(key, "s" + message), written
 * as "0x" + r + s + "1b". The same input always gives the same signature. personal_sign signs
 * "\x19Ethereum Signed Message:\n" + length + bytes; typed data signs
 * "typed-v<version>:<chainId>:" + the JSON text.
 * Dapp: dappRpc answers eth_chainId, net_version, eth_blockNumber, eth_gasPrice, eth_estimateGas,
 * eth_getBalance and eth_call balanceOf of a BEP-20 token from the ledger, anything else fails
 * with "unsupported-method: <method>". dappCheckTx reads a tx (value, BEP-20 transfer/approve)
 * and gives a ticket, a keyed digest of chain, tx and fee; dappSendTx with that ticket and fee
 * moves the value or the tokens like sendToken.
 * Other CoreException codes: unknown-account, unknown-token, unknown-chat (and send_check's),
 * unknown-message, not-a-packet, unsupported-chain, invalid-tx, invalid-message,
 * invalid-typed-data, unsupported-version, chain-mismatch, ticket-mismatch, shop-not-open,
 * invalid-product, unknown-product.
 */
#include <stdio.h>
#include <strings.h>
#include <unistd.h>
#include "stub.h"

#define M(name) uniffi_ralteno_core_fn_method_account_##name

typedef unsigned __int128 Amt;
#define FEE ((Amt)21000 * 5000000000u)    /* in the native coin's smallest unit (18 decimals) */
#define OPEN_COST ((Amt)10000000000000000u) /* 0.01 native coin */
#define MAX_COUNT 100
#define TTL_DEFAULT 86400
#define ESCROW "0x00000000000000000000000000000000000e5c00"
#define SHOP_REGISTRY "0x0000000000000000000000000000000000005409"
enum { TX_NOT_FOUND = 4, TX_PENDING = 1, TX_CONFIRMED = 2 };
enum { PK_RED = 1, PK_TRANSFER = 2 };
enum { PS_OPEN = 2, PS_FINISHED, PS_EXPIRED, PS_REFUNDED };

typedef struct { char addr[43]; const Token *t; Amt bal; } Entry;
typedef struct {
    char hash[67], from[43], to[43];
    const Token *t; Amt amount; int64_t created;
    bool dapp, seen, mined;
} Tx;
typedef struct { char addr[43]; Amt amount; } Claim;
struct Packet {
    int kind; char id[33], tx[67], creator[43];
    const Token *t; Amt amount; uint32_t count;
    char *text; int64_t expires; bool refunded;
    VEC(Claim) claims;
};
typedef struct { VEC(Entry) entries; VEC(Tx *) txs; VEC(Packet *) packets; uint64_t height, nonce; } Ledger;
typedef struct { char id[17]; char *desc; uint64_t orig, disc; VEC(char *) images; int64_t created; } Product;
struct WalletState { bool shop_open; VEC(Product) products; };

/* ---- amounts ---- */

static const Token *native(const Token *t) {
    for (size_t i = 0; i < NTOKENS; i++)
        if (TOKENS[i].chain_id == t->chain_id && !TOKENS[i].address) return &TOKENS[i];
    return t;
}

static const Token *chain_native(uint64_t chain) {
    for (size_t i = 0; i < NTOKENS; i++)
        if (TOKENS[i].chain_id == chain && !TOKENS[i].address) return &TOKENS[i];
    return NULL;
}

static Amt unit(const Token *t, int less) { Amt v = 1; for (int i = less; i < t->decimals; i++) v *= 10; return v; }

/* Non-negative decimal with at most the token's decimals and 18 integer digits. */
static bool parse_amt(const char *s, const Token *t, Amt *out) {
    Amt v = 0;
    int frac = -1, digits = 0;
    for (; *s; s++) {
        if (*s == '.' && frac < 0) { frac = 0; continue; }
        if (*s < '0' || *s > '9' || frac >= t->decimals || ++digits > 36) return false;
        v = v * 10 + (unsigned)(*s - '0');
        if (frac >= 0) frac++;
    }
    if (!digits || digits - (frac > 0 ? frac : 0) > 18) return false;
    *out = v * unit(t, frac > 0 ? frac : 0);
    return true;
}

/* Decimal string; a ring of buffers, so a few can be alive at once (under the lock). */
static const char *amt_str(Amt v, const Token *t) {
    static char ring[8][64];
    static int next;
    char d[48], *out = ring[next++ & 7], *p = out;
    int n = 0, dec = t->decimals, last = 0;
    do { d[n++] = (char)('0' + (int)(v % 10)); v /= 10; } while (v);
    while (n <= dec) d[n++] = '0';
    for (int i = n - 1; i >= dec; i--) *p++ = d[i];
    while (last < dec && d[last] == '0') last++;
    if (last < dec) { *p++ = '.'; for (int i = dec - 1; i >= last; i--) *p++ = d[i]; }
    *p = 0;
    return out;
}

static void amt_hex(Amt v, char out[36]) {
    char d[34];
    int n = 0;
    do { d[n++] = "0123456789abcdef"[(int)(v & 15)]; v >>= 4; } while (v);
    out[0] = '0'; out[1] = 'x';
    for (int i = 0; i < n; i++) out[2 + i] = d[n - 1 - i];
    out[2 + n] = 0;
}

/* ---- ledger ---- */

static bool valid_addr(const char *s) {
    if (strncasecmp(s, "0x", 2) || strlen(s) != 42) return false;
    for (s += 2; *s; s++) if (!strchr("0123456789abcdefABCDEF", *s)) return false;
    return true;
}

static void lower(char *s) { for (; *s; s++) if (*s >= 'A' && *s <= 'Z') *s += 32; }

static Amt *bal(Ledger *l, const char *addr, const Token *t) {
    for (size_t i = 0; i < l->entries.n; i++)
        if (l->entries.v[i].t == t && !strcasecmp(l->entries.v[i].addr, addr)) return &l->entries.v[i].bal;
    Entry e = { .t = t };
    snprintf(e.addr, sizeof e.addr, "%s", addr);
    lower(e.addr);
    VPUSH(l->entries, e);
    return &l->entries.v[l->entries.n - 1].bal;
}

static const Token *token_named(const char *s) {
    for (size_t i = 0; i < NTOKENS; i++)
        if (!strcasecmp(TOKENS[i].id, s) || !strcasecmp(TOKENS[i].symbol, s)) return &TOKENS[i];
    return NULL;
}

static const Token *token_at(uint64_t chain, const char *addr) {
    for (size_t i = 0; addr && i < NTOKENS; i++)
        if (TOKENS[i].chain_id == chain && TOKENS[i].address && !strcasecmp(TOKENS[i].address, addr)) return &TOKENS[i];
    return NULL;
}

static char *data_file(Core *c, const char *name) {
    char *p = xrealloc(NULL, strlen(c->data_dir) + strlen(name) + 2);
    sprintf(p, "%s/%s", c->data_dir, name);
    return p;
}

/* The core's ledger, after crediting the funding file (see the top of this file). */
static Ledger *ledger(Core *c) {
    Ledger *l = c->wallet;
    if (!l) { l = c->wallet = calloc(1, sizeof *l); l->height = 1; }
    char *path = data_file(c, "ledger-funds.txt"), line[512];
    FILE *f = fopen(path, "r");
    while (f && fgets(line, sizeof line, f)) {
        char addr[64], tok[32], amount[80];
        const Token *t;
        Amt v;
        if (line[0] != '#' && sscanf(line, "%63s %31s %79s", addr, tok, amount) == 3 && valid_addr(addr)
                && (t = token_named(tok)) && parse_amt(amount, t, &v))
            *bal(l, addr, t) += v;
    }
    if (f) { fclose(f); unlink(path); }
    free(path);
    return l;
}

/* Debits amount of t and the fee (native coin) from a; the caller checked the funds. */
static void pay(Ledger *l, Account *a, const Token *t, Amt v, Amt fee) {
    *bal(l, a->address, t) -= v;
    *bal(l, a->address, native(t)) -= fee;
}

static Tx *tx_new(Ledger *l, const char *from, const char *to, const Token *t, Amt v, bool dapp) {
    Tx *x = calloc(1, sizeof *x);
    char seed[200];
    uint8_t h[32];
    snprintf(seed, sizeof seed, "%s|%s|%s|%s|%llu|%lld", from, to, t->id, amt_str(v, t),
             (unsigned long long)++l->nonce, (long long)now_ms());
    sha256(seed, strlen(seed), h);
    strcpy(x->hash, "0x");
    hex(h, 32, x->hash + 2);
    snprintf(x->from, sizeof x->from, "%s", from);
    snprintf(x->to, sizeof x->to, "%s", to);
    lower(x->to);
    x->t = t;
    x->amount = v;
    x->created = now_ms();
    x->dapp = dapp;
    VPUSH(l->txs, x);
    return x;
}

static void tx_mine(Ledger *l, Tx *x) {
    x->mined = true;
    l->height++;
    *bal(l, x->to, x->t) += x->amount;
}

/* One status query of a pending tx: pending the first time, mined the next. */
static void tx_query(Ledger *l, Tx *x) {
    if (x->mined) return;
    if (x->seen) tx_mine(l, x); else x->seen = true;
}

/* ---- checks shared by estimates and sends ---- */

static const char *funds(Ledger *l, Account *a, const Token *t, Amt v) {
    const Token *n = native(t);
    Amt nb = *bal(l, a->address, n);
    if (t == n) return v + FEE > nb ? "insufficient-balance" : NULL;
    if (v > *bal(l, a->address, t)) return "insufficient-balance";
    return FEE > nb ? "insufficient-gas" : NULL;
}

/* Amount (and for red packets the count) of a payment: error code or NULL. */
static const char *shape(const Token *t, const char *amount, uint32_t count, int kind, Amt *v) {
    if (!parse_amt(amount, t, v) || !*v) return "invalid-amount";
    if (kind == K_RED_PACKET && (count < 1 || count > MAX_COUNT)) return "invalid-count";
    if (kind == K_RED_PACKET && *v / count < unit(t, 4)) return "amount-too-small";
    return NULL;
}

static bool fee_changed(const char *confirmed, const Token *t) {
    Amt f;
    return confirmed && (!parse_amt(confirmed, native(t), &f) || f != FEE);
}

static void w_estimate(W *w, Ledger *l, Account *a, const Token *t, Amt v, const char *err) {
    const Token *n = native(t);
    Amt b = *bal(l, a->address, t), max = t != n ? b : b > FEE ? b - FEE : 0;
    w_str(w, amt_str(v, t));
    w_str(w, amt_str(FEE, n));
    w_str(w, n->symbol);
    w_str(w, amt_str(b, t));
    w_str(w, amt_str(max, t));
    w_ostr(w, err);
}

/* Account of handle h under the lock with its ledger, or NULL with the status failed. */
static Account *wacct(uint64_t h, RustCallStatus *st, Ledger **l) {
    Account *a = acct_of(h);
    if (!a) { fail(st, "unknown-account"); return NULL; }
    *l = ledger(a->core);
    return a;
}

static const Token *token_arg(const char *id, RustCallStatus *st) {
    const Token *t = token_by_id(id);
    if (!t) fail(st, "unknown-token");
    return t;
}

/* ---- balances, address, sends ---- */

uint64_t M(balances)(uint64_t h) {
    RustCallStatus st = { 0 };
    W w = { 0 };
    lock();
    Account *a = acct_of(h);
    if (a) {
        Ledger *l = ledger(a->core);
        w_u32(&w, (uint32_t)NTOKENS);
        for (size_t i = 0; i < NTOKENS; i++) {
            w_str(&w, TOKENS[i].id);
            w_ostr(&w, amt_str(*bal(l, a->address, &TOKENS[i]), &TOKENS[i]));
        }
    } else panic_status(&st, "unknown-account"); /* null error handler */
    unlock();
    return fut_ready(&st, 0, w_done(&w));
}

RustBuffer M(wallet_address)(uint64_t h, RustCallStatus *st) {
    lock();
    ACCT_OR(a, h, st, (RustBuffer){ 0 });
    RustBuffer b = rb_str(a->address);
    unlock();
    return b;
}

uint64_t M(estimate_send)(uint64_t h, RustBuffer tokenId, RustBuffer to, RustBuffer amount) {
    RustCallStatus st = { 0 };
    W w = { 0 };
    char *tid = arg_str(tokenId), *dst = arg_str(to), *amt = arg_str(amount);
    Ledger *l;
    lock();
    Account *a = wacct(h, &st, &l);
    const Token *t = a ? token_arg(tid, &st) : NULL;
    if (t) {
        Amt v = 0;
        const char *err = !valid_addr(dst) ? "invalid-address" : shape(t, amt, 1, 0, &v);
        w_estimate(&w, l, a, t, v, err ? err : funds(l, a, t, v));
    }
    unlock();
    free(tid); free(dst); free(amt);
    return fut_ready(&st, 0, w_done(&w));
}

uint64_t M(send_token)(uint64_t h, RustBuffer tokenId, RustBuffer to, RustBuffer amount, RustBuffer confirmedFee) {
    RustCallStatus st = { 0 };
    char *tid = arg_str(tokenId), *dst = arg_str(to), *amt = arg_str(amount), *fee = arg_str_or_ostr(confirmedFee);
    RustBuffer hash = { 0 };
    Ledger *l;
    lock();
    Account *a = wacct(h, &st, &l);
    const Token *t = a ? token_arg(tid, &st) : NULL;
    if (t) {
        Amt v = 0;
        const char *err = !valid_addr(dst) ? "invalid-address" : shape(t, amt, 1, 0, &v);
        if (!err && fee_changed(fee, t)) err = "fee-changed";
        if (!err) err = funds(l, a, t, v);
        if (err) fail(&st, err);
        else {
            pay(l, a, t, v, FEE);
            hash = rb_str(tx_new(l, a->address, dst, t, v, false)->hash);
        }
    }
    unlock();
    free(tid); free(dst); free(amt); free(fee);
    return fut_ready(&st, 0, hash);
}

static void w_wallet_tx(W *w, const Tx *x) {
    w_u64(w, x->t->chain_id);
    w_str(w, x->t->id);
    w_str(w, x->to);
    w_str(w, amt_str(x->amount, x->t));
    w_str(w, x->hash);
    w_i64(w, x->created);
    w_bool(w, x->dapp);
}

/* The account's unmined sends; counts as a status query of each (see tx_query). */
RustBuffer M(pending_sends)(uint64_t h, RustCallStatus *st) {
    W w = { 0 }, list = { 0 };
    uint32_t n = 0;
    Ledger *l;
    lock();
    Account *a = wacct(h, st, &l);
    for (size_t i = 0; a && i < l->txs.n; i++) {
        Tx *x = l->txs.v[i];
        if (x->mined || strcmp(x->from, a->address)) continue;
        tx_query(l, x);
        if (!x->mined) { w_wallet_tx(&list, x); n++; }
    }
    unlock();
    w_u32(&w, n);
    w_bytes(&w, list.p, list.n);
    free(list.p);
    if (st->code) { free(w.p); return (RustBuffer){ 0 }; }
    return w_done(&w);
}

uint64_t M(tx_status)(uint64_t h, uint64_t chainId, RustBuffer txHash) {
    RustCallStatus st = { 0 };
    char *hash = arg_str(txHash);
    int status = TX_NOT_FOUND;
    Ledger *l;
    lock();
    Account *a = wacct(h, &st, &l);
    for (size_t i = 0; a && i < l->txs.n; i++) {
        Tx *x = l->txs.v[i];
        if (x->t->chain_id != chainId || strcasecmp(x->hash, hash)) continue;
        tx_query(l, x);
        status = x->mined ? TX_CONFIRMED : TX_PENDING;
    }
    unlock();
    free(hash);
    return fut_ready(&st, 0, rb_enum(status));
}

/* ---- packets ---- */

static int p_state(const Packet *p) {
    return p->refunded ? PS_REFUNDED : p->claims.n == p->count ? PS_FINISHED
         : now_ms() >= p->expires ? PS_EXPIRED : PS_OPEN;
}

static Amt p_claimed(const Packet *p) {
    Amt s = 0;
    for (size_t i = 0; i < p->claims.n; i++) s += p->claims.v[i].amount;
    return s;
}

static const Claim *p_claim_of(const Packet *p, const char *addr) {
    for (size_t i = 0; i < p->claims.n; i++)
        if (!strcasecmp(p->claims.v[i].addr, addr)) return &p->claims.v[i];
    return NULL;
}

static uint32_t contact_by_addr(Account *a, const char *addr) {
    for (size_t i = 0; i < a->contacts.n; i++)
        if (a->contacts.v[i]->address && !strcasecmp(a->contacts.v[i]->address, addr)) return a->contacts.v[i]->id;
    return 0;
}

static void w_status(W *w, Account *v, Packet *p) {
    int state = p_state(p);
    bool mine = !strcasecmp(p->creator, v->address);
    const Claim *own = p_claim_of(p, v->address);
    w_i32(w, state);
    w_u32(w, (uint32_t)p->claims.n);
    w_u32(w, p->count);
    w_str(w, amt_str(p_claimed(p), p->t));
    w_ostr(w, own ? amt_str(own->amount, p->t) : NULL);
    w_bool(w, state == PS_OPEN && !mine && !own);
    w_bool(w, state == PS_EXPIRED && mine);
    w_oi64(w, p->expires);
    w_u32(w, (uint32_t)p->claims.n);
    for (size_t i = 0; i < p->claims.n; i++) {
        bool me = !strcasecmp(p->claims.v[i].addr, v->address);
        w_str(w, p->claims.v[i].addr);
        w_str(w, amt_str(p->claims.v[i].amount, p->t));
        w_ou32(w, me ? 0 : contact_by_addr(v, p->claims.v[i].addr));
        w_bool(w, me);
    }
    w_i64(w, now_ms());
}

void w_packet(W *w, Account *viewer, Packet *p) {
    w_i32(w, p->kind);
    w_str(w, p->id);
    w_u64(w, p->t->chain_id);
    w_ostr(w, p->t->id);
    w_str(w, p->t->symbol);
    w_str(w, amt_str(p->amount, p->t));
    w_u32(w, p->count);
    w_str(w, p->text);
    w_str(w, p->tx);
    w_str(w, p->creator);
    w_bool(w, !strcasecmp(p->creator, viewer->address));
    w_status(w, viewer, p);
}

static Message *packet_msg(Account *a, Packet *p) {
    for (size_t i = 0; i < a->msgs.n; i++)
        if (a->msgs.v[i]->packet == p) return a->msgs.v[i];
    return NULL;
}

/* After a claim or a refund: MessagesChanged wherever the packet shows. */
static void packet_changed(Core *c, Packet *p) {
    for (size_t i = 0; i < c->accounts.n; i++) {
        Message *pm = packet_msg(c->accounts.v[i], p);
        if (pm) ev_chat(c->accounts.v[i], pm->chat);
    }
}

static int64_t packet_ttl_ms(Core *c) {
    char *path = data_file(c, "ledger-packet-ttl.txt");
    FILE *f = fopen(path, "r");
    long long s = TTL_DEFAULT;
    if (f) { if (fscanf(f, "%lld", &s) != 1 || s < 0) s = TTL_DEFAULT; fclose(f); }
    free(path);
    return s * 1000;
}

/* estimate_transfer (in chat chatId) and estimate_packet (of count shares). */
static uint64_t estimate_chat(uint64_t h, uint32_t chatId, bool need_chat, RustBuffer tokenId, RustBuffer amount,
                                uint32_t count, int kind) {
    RustCallStatus st = { 0 };
    W w = { 0 };
    char *tid = arg_str(tokenId), *amt = arg_str(amount);
    Ledger *l;
    lock();
    Account *a = wacct(h, &st, &l);
    const Token *t = a ? token_arg(tid, &st) : NULL;
    if (t && need_chat && !find_chat(a, chatId)) { fail(&st, "unknown-chat"); t = NULL; }
    if (t) {
        Amt v = 0;
        const char *err = shape(t, amt, count, kind, &v);
        w_estimate(&w, l, a, t, v, err ? err : funds(l, a, t, v));
    }
    unlock();
    free(tid); free(amt);
    return fut_ready(&st, 0, w_done(&w));
}

uint64_t M(estimate_transfer)(uint64_t h, uint32_t chatId, RustBuffer tokenId, RustBuffer amount) {
    return estimate_chat(h, chatId, true, tokenId, amount, 1, K_TRANSFER);
}

uint64_t M(estimate_packet)(uint64_t h, RustBuffer tokenId, RustBuffer amount, uint32_t count) {
    return estimate_chat(h, 0, false, tokenId, amount, count, K_RED_PACKET);
}

static uint64_t send_packet(uint64_t h, uint32_t chatId, RustBuffer tokenId, RustBuffer amount, uint32_t count,
                            RustBuffer text, RustBuffer confirmedFee, int kind) {
    RustCallStatus st = { 0 };
    char *tid = arg_str(tokenId), *amt = arg_str(amount), *txt = arg_str(text),
         *fee = arg_str_or_ostr(confirmedFee);
    uint32_t id = 0;
    Ledger *l;
    lock();
    Account *a = wacct(h, &st, &l);
    const Token *t = a ? token_arg(tid, &st) : NULL;
    Chat *ch = t ? find_chat(a, chatId) : NULL;
    const char *cannot = t ? send_check(a, ch) : NULL;
    if (cannot) fail(&st, cannot);
    else if (t) {
        Amt v = 0;
        const char *err = shape(t, amt, count, kind, &v);
        if (!err && fee_changed(fee, t)) err = "fee-changed";
        if (!err) err = funds(l, a, t, v);
        if (err) fail(&st, err);
        else {
            Packet *p = calloc(1, sizeof *p);
            uint8_t hsh[32];
            pay(l, a, t, v, FEE);
            Tx *x = tx_new(l, a->address, ESCROW, t, v, false);
            tx_mine(l, x);
            sha256(x->hash, strlen(x->hash), hsh);
            hex(hsh, 16, p->id);
            strcpy(p->tx, x->hash);
            strcpy(p->creator, a->address);
            p->kind = kind == K_RED_PACKET ? PK_RED : PK_TRANSFER;
            p->t = t;
            p->amount = v;
            p->count = kind == K_RED_PACKET ? count : 1;
            p->text = xstrdup(txt ? txt : "");
            p->expires = now_ms() + packet_ttl_ms(a->core);
            VPUSH(l->packets, p);
            Message *m = msg_new(a, ch, kind, p->text);
            m->packet = p;
            send_out(a, ch, m);
            id = m->id;
        }
    }
    unlock();
    free(tid); free(amt); free(txt); free(fee);
    return fut_ready(&st, id, (RustBuffer){ 0 });
}

uint64_t M(send_transfer)(uint64_t h, uint32_t chatId, RustBuffer tokenId, RustBuffer amount, RustBuffer note,
                          RustBuffer confirmedFee) {
    return send_packet(h, chatId, tokenId, amount, 1, note, confirmedFee, K_TRANSFER);
}

uint64_t M(send_red_packet)(uint64_t h, uint32_t chatId, RustBuffer tokenId, RustBuffer amount, uint32_t count,
                            RustBuffer greeting, RustBuffer confirmedFee) {
    return send_packet(h, chatId, tokenId, amount, count, greeting, confirmedFee, K_RED_PACKET);
}

static Packet *packet_arg(Account *a, uint32_t msgId, RustCallStatus *st) {
    Message *m = find_msg(a, msgId);
    if (!m) fail(st, "unknown-message");
    else if (!m->packet) fail(st, "not-a-packet");
    return m ? m->packet : NULL;
}

uint64_t M(packet_status)(uint64_t h, uint32_t msgId) {
    RustCallStatus st = { 0 };
    W w = { 0 };
    Ledger *l;
    lock();
    Account *a = wacct(h, &st, &l);
    Packet *p = a ? packet_arg(a, msgId, &st) : NULL;
    if (p) w_status(&w, a, p);
    unlock();
    return fut_ready(&st, 0, w_done(&w));
}

uint64_t M(claim_packet)(uint64_t h, uint32_t msgId) {
    RustCallStatus st = { 0 };
    RustBuffer out = { 0 };
    Ledger *l;
    lock();
    Account *a = wacct(h, &st, &l);
    Packet *p = a ? packet_arg(a, msgId, &st) : NULL;
    if (p) {
        int state = p_state(p);
        const char *err = state == PS_REFUNDED ? "refunded"
            : !strcasecmp(p->creator, a->address) ? "not-claimable"
            : state == PS_FINISHED ? "finished" : p_claim_of(p, a->address) ? "already-claimed"
            : state == PS_EXPIRED ? "expired" : NULL;
        if (err) fail(&st, err);
        else {
            Amt rest = p->amount - p_claimed(p), share = rest / (p->count - p->claims.n);
            if (p->claims.n + 1 == p->count) share = rest;
            Claim cl = { .amount = share };
            strcpy(cl.addr, a->address);
            VPUSH(p->claims, cl);
            *bal(l, ESCROW, p->t) -= share;
            *bal(l, a->address, p->t) += share;
            out = rb_str(amt_str(share, p->t));
            /* PacketClaimed, from the claimer to the chat; owner = the packet message's sender */
            Message *pm = find_msg(a, msgId), *m = msg_new(a, find_chat(a, pm->chat), K_SYSTEM, NULL);
            m->sys = calloc(1, sizeof *m->sys);
            m->sys->tag = SYS_PACKET_CLAIMED;
            m->sys->owner = pm->from;
            m->sys->packet_msg = pm->id;
            send_out(a, find_chat(a, pm->chat), m);
            packet_changed(a->core, p);
        }
    }
    unlock();
    return fut_ready(&st, 0, out);
}

uint64_t M(refund_packet)(uint64_t h, uint32_t msgId) {
    RustCallStatus st = { 0 };
    RustBuffer out = { 0 };
    Ledger *l;
    lock();
    Account *a = wacct(h, &st, &l);
    Packet *p = a ? packet_arg(a, msgId, &st) : NULL;
    if (p) {
        int state = p_state(p);
        if (state == PS_REFUNDED) fail(&st, "refunded");
        else if (state != PS_EXPIRED || strcasecmp(p->creator, a->address)) fail(&st, "not-refundable");
        else {
            Amt rest = p->amount - p_claimed(p);
            p->refunded = true;
            *bal(l, ESCROW, p->t) -= rest;
            *bal(l, a->address, p->t) += rest;
            out = rb_str(amt_str(rest, p->t));
            packet_changed(a->core, p);
        }
    }
    unlock();
    return fut_ready(&st, 0, out);
}

/* ---- JSON, just enough for the dapp requests ---- */

static const char *js_ws(const char *p) {
    while (p && (*p == ' ' || *p == '\n' || *p == '\r' || *p == '\t')) p++;
    return p;
}

/* End of the value at p, or NULL if it is malformed. */
static const char *js_skip(const char *p) {
    p = js_ws(p);
    if (!p || !*p) return NULL;
    if (*p == '"') {
        for (p++; *p && *p != '"'; p++)
            if (*p == '\\' && !*++p) return NULL;
        return *p ? p + 1 : NULL;
    }
    if (*p == '{' || *p == '[') {
        char close = *p == '{' ? '}' : ']';
        p = js_ws(p + 1);
        if (*p == close) return p + 1;
        for (;;) {
            if (close == '}') {
                p = js_ws(js_skip(p));
                if (!p || *p != ':') return NULL;
                p++;
            }
            p = js_ws(js_skip(p));
            if (!p) return NULL;
            if (*p == close) return p + 1;
            if (*p++ != ',') return NULL;
        }
    }
    const char *s = p;
    while (*p && !strchr(",}]: \n\r\t\"", *p)) p++;
    return p > s ? p : NULL;
}

/* Next member of an object: *pp at its '{' or at the ',' after the previous value. */
static bool js_member(const char **pp, const char **key, size_t *klen, const char **val) {
    const char *p = js_ws(*pp), *e;
    if (!p || (*p != '{' && *p != ',')) return false;
    p = js_ws(p + 1);
    if (*p != '"' || !(e = js_skip(p))) return false;
    *key = p + 1;
    *klen = (size_t)(e - p - 2);
    p = js_ws(e);
    if (*p != ':') return false;
    *val = js_ws(p + 1);
    *pp = js_ws(js_skip(*val));
    return *pp != NULL;
}

static const char *js_get(const char *obj, const char *name) {
    const char *key, *val;
    size_t n;
    while (obj && js_member(&obj, &key, &n, &val))
        if (n == strlen(name) && !strncmp(key, name, n)) return val;
    return NULL;
}

static const char *js_at(const char *arr, int i) {
    const char *p = js_ws(arr);
    if (!p || *p != '[' || *(p = js_ws(p + 1)) == ']') return NULL;
    for (; i > 0; i--) {
        p = js_ws(js_skip(p));
        if (!p || *p != ',') return NULL;
        p = js_ws(p + 1);
    }
    return p;
}

/* A string value unescaped, any other value as its JSON text; NULL if absent or malformed. */
static char *js_text(const char *v) {
    const char *e = js_skip(v);
    if (!e) return NULL;
    v = js_ws(v);
    if (*v != '"') return strndup(v, (size_t)(e - v));
    W w = { 0 };
    for (const char *p = v + 1; p < e - 1; p++) {
        unsigned ch = (unsigned char)*p;
        if (ch == '\\') {
            ch = (unsigned char)*++p;
            if (ch == 'u') {
                unsigned u = '?';
                if (e - 1 - p > 4) sscanf(p + 1, "%4x", &u);
                p += 4;
                if (u >= 0xd800 && u < 0xe000) u = '?';
                if (u < 0x80) w_u8(&w, (uint8_t)u);
                else if (u < 0x800) { w_u8(&w, (uint8_t)(0xc0 | u >> 6)); w_u8(&w, (uint8_t)(0x80 | (u & 63))); }
                else { w_u8(&w, (uint8_t)(0xe0 | u >> 12)); w_u8(&w, (uint8_t)(0x80 | (u >> 6 & 63))); w_u8(&w, (uint8_t)(0x80 | (u & 63))); }
                continue;
            }
            ch = ch == 'n' ? '\n' : ch == 't' ? '\t' : ch == 'r' ? '\r' : ch == 'b' ? '\b' : ch == 'f' ? '\f' : ch;
        }
        w_u8(&w, (uint8_t)ch);
    }
    w_u8(&w, 0);
    return (char *)w.p;
}

static char *js_field(const char *obj, const char *name) { return js_text(js_get(obj, name)); }

/* "0x" + hex digits into bytes (w); false if not such a string. */
static bool unhex(const char *s, W *w) {
    if (!s || strncasecmp(s, "0x", 2) || strlen(s) % 2) return false;
    for (s += 2; *s; s += 2) {
        unsigned b;
        if (!strchr("0123456789abcdefABCDEF", s[0]) || !strchr("0123456789abcdefABCDEF", s[1])
                || sscanf(s, "%2x", &b) != 1) return false;
        w_u8(w, (uint8_t)b);
    }
    return true;
}

/* A quantity: "0x" hex or decimal, at most 128 bits. NULL or "" is 0. */
static bool parse_qty(const char *s, Amt *v) {
    *v = 0;
    if (!s || !*s) return true;
    bool hx = !strncasecmp(s, "0x", 2);
    if (hx) s += 2;
    for (int n = 0; *s; s++, n++) {
        const char *d = strchr("0123456789abcdef", *s >= 'A' && *s <= 'F' ? *s + 32 : *s);
        int digit = d ? (int)(d - "0123456789abcdef") : 99;
        if (digit >= (hx ? 16 : 10) || n >= (hx ? 32 : 38)) return false;
        *v = *v * (hx ? 16 : 10) + (unsigned)digit;
    }
    return true;
}

/* ---- signatures (see the top of this file) ---- */

static void hmac(const uint8_t key[32], const void *msg, size_t n, uint8_t out[32]) {
    uint8_t pad[64], inner[32];
    W w = { 0 };
    for (int i = 0; i < 64; i++) pad[i] = (uint8_t)((i < 32 ? key[i] : 0) ^ 0x36);
    w_bytes(&w, pad, 64);
    w_bytes(&w, msg, n);
    sha256(w.p, w.n, inner);
    w.n = 0;
    for (int i = 0; i < 64; i++) pad[i] ^= 0x36 ^ 0x5c;
    w_bytes(&w, pad, 64);
    w_bytes(&w, inner, 32);
    sha256(w.p, w.n, out);
    free(w.p);
}

static void sign_key(Account *a, uint8_t key[32]) {
    W w = { 0 };
    w_bytes(&w, "ralteno-sign:", 13);
    w_bytes(&w, a->mnemonic, strlen(a->mnemonic));
    sha256(w.p, w.n, key);
    free(w.p);
}

static RustBuffer signature(Account *a, const void *msg, size_t n) {
    uint8_t key[32], rs[64];
    char out[2 + 128 + 3] = "0x";
    W w = { 0 };
    sign_key(a, key);
    w_u8(&w, 'r');
    w_bytes(&w, msg, n);
    hmac(key, w.p, w.n, rs);
    w.p[0] = 's';
    hmac(key, w.p, w.n, rs + 32);
    free(w.p);
    hex(rs, 64, out + 2);
    strcat(out, "1b");
    return rb_str(out);
}

/* ---- dapp ---- */

static bool utf8_text(const uint8_t *p, size_t n) {
    for (size_t i = 0; i < n; i++) {
        int more = p[i] < 0x80 ? 0 : (p[i] & 0xe0) == 0xc0 ? 1 : (p[i] & 0xf0) == 0xe0 ? 2 : (p[i] & 0xf8) == 0xf0 ? 3 : -1;
        if (more < 0 || (p[i] < 0x20 && !strchr("\n\r\t", p[i])) || p[i] == 0x7f) return false;
        for (; more > 0; more--) if (++i >= n || (p[i] & 0xc0) != 0x80) return false;
    }
    return true;
}

/* A message to sign: hex payload, its text, blind when it is not readable text, and the site a
 * sign-in message (EIP-4361 "<domain> wants you to sign in") names when that is not origin's. */
RustBuffer M(dapp_message)(uint64_t h, RustBuffer origin, RustBuffer raw, RustCallStatus *st) {
    char *o = arg_str(origin), *r = arg_str(raw), *site = NULL;
    W bytes = { 0 }, w = { 0 };
    lock();
    Account *a = acct_of(h);
    unlock();
    if (!a) { panic_status(st, "unknown-account"); free(o); free(r); return (RustBuffer){ 0 }; }
    if (!unhex(r, &bytes)) { bytes.n = 0; w_bytes(&bytes, r, strlen(r)); }
    char *hx = xrealloc(NULL, 2 * bytes.n + 3);
    strcpy(hx, "0x");
    hex(bytes.p ? bytes.p : (uint8_t *)"", bytes.n, hx + 2);
    bool blind = !utf8_text(bytes.p, bytes.n);
    w_u8(&bytes, 0);
    const char *text = (char *)bytes.p, *claim = blind ? NULL : strstr(text, " wants you to sign in");
    if (claim && !memchr(text, '\n', (size_t)(claim - text))) {
        const char *host = strstr(o, "://") ? strstr(o, "://") + 3 : o;
        size_t hn = strcspn(host, "/");
        if ((size_t)(claim - text) != hn || strncasecmp(text, host, hn)) site = strndup(text, (size_t)(claim - text));
    }
    w_str(&w, hx);
    w_str(&w, blind ? hx : text);
    w_bool(&w, blind);
    w_ostr(&w, site);
    free(o); free(r); free(hx); free(site); free(bytes.p);
    return w_done(&w);
}

RustBuffer M(dapp_personal_sign)(uint64_t h, RustBuffer messageHex, RustCallStatus *st) {
    char *m = arg_str(messageHex), prefix[48];
    W bytes = { 0 }, msg = { 0 };
    RustBuffer out = { 0 };
    lock();
    Account *a = acct_of(h);
    if (!a) fail(st, "unknown-account");
    else if (!unhex(m, &bytes)) fail(st, "invalid-message");
    else {
        snprintf(prefix, sizeof prefix, "\x19" "Ethereum Signed Message:\n%zu", bytes.n);
        w_bytes(&msg, prefix, strlen(prefix));
        w_bytes(&msg, bytes.p, bytes.n);
        out = signature(a, msg.p, msg.n);
    }
    unlock();
    free(m); free(bytes.p); free(msg.p);
    return out;
}

/* Summary of EIP-712 typed data (v3/v4): "invalid-typed-data" or "chain-mismatch" on failure. */
static const char *typed_data(uint64_t chain, const char *json, uint32_t version, W *w) {
    const char *domain = js_get(json, "domain"), *message = js_get(json, "message"), *key, *val;
    char *primary = js_field(json, "primaryType"), *dchain = js_field(domain, "chainId");
    const char *err = NULL;
    Amt c = 0;
    if (version != 3 && version != 4) err = "unsupported-version";
    else if (!domain || *domain != '{' || !message || *message != '{' || !primary || !js_skip(json)) err = "invalid-typed-data";
    else if (dchain && (!parse_qty(dchain, &c) || c != chain)) err = "chain-mismatch";
    if (!err && w) {
        char *name = js_field(domain, "name"), *contract = js_field(domain, "verifyingContract");
        char *spender = js_field(message, "spender"), *op = js_field(message, "operator");
        W fields = { 0 };
        size_t n;
        for (const char *p = message; js_member(&p, &key, &n, &val);) {
            char *v = js_text(val);
            if (fields.n) w_u8(&fields, '\n');
            w_bytes(&fields, key, n);
            w_bytes(&fields, ": ", 2);
            w_bytes(&fields, v, v ? strlen(v) : 0);
            free(v);
        }
        w_u8(&fields, 0);
        w_str(w, name ? name : "");
        w_str(w, contract ? contract : "");
        w_str(w, dchain ? dchain : "");
        w_str(w, primary);
        w_str(w, (char *)fields.p);
        w_bool(w, strstr(primary, "Permit") || spender || op);
        w_ostr(w, spender ? spender : op);
        free(name); free(contract); free(spender); free(op); free(fields.p);
    }
    free(primary); free(dchain);
    return err;
}

RustBuffer M(dapp_typed_data)(uint64_t h, uint64_t chainId, RustBuffer json, uint32_t version, RustCallStatus *st) {
    char *j = arg_str(json);
    W w = { 0 };
    lock();
    Account *a = acct_of(h);
    unlock();
    const char *err = a ? typed_data(chainId, j, version, &w) : "unknown-account";
    free(j);
    if (err) { fail(st, err); free(w.p); return (RustBuffer){ 0 }; }
    return w_done(&w);
}

RustBuffer M(dapp_sign_typed_data)(uint64_t h, uint64_t chainId, RustBuffer json, uint32_t version, RustCallStatus *st) {
    char *j = arg_str(json), prefix[48];
    RustBuffer out = { 0 };
    lock();
    Account *a = acct_of(h);
    const char *err = a ? typed_data(chainId, j, version, NULL) : "unknown-account";
    if (err) fail(st, err);
    else {
        W msg = { 0 };
        snprintf(prefix, sizeof prefix, "typed-v%u:%llu:", version, (unsigned long long)chainId);
        w_bytes(&msg, prefix, strlen(prefix));
        w_bytes(&msg, j, strlen(j));
        out = signature(a, msg.p, msg.n);
        free(msg.p);
    }
    unlock();
    free(j);
    return out;
}

/* Read-only JSON-RPC answered from the ledger; the result is JSON text. */
uint64_t M(dapp_rpc)(uint64_t h, uint64_t chainId, RustBuffer origin, RustBuffer method, RustBuffer paramsJson) {
    RustCallStatus st = { 0 };
    char *o = arg_str(origin), *m = arg_str(method), *params = arg_str(paramsJson), q[40], out[80];
    char *p0 = js_text(js_at(params, 0));
    const Token *n = chain_native(chainId);
    RustBuffer res = { 0 };
    Ledger *l;
    lock();
    Account *a = wacct(h, &st, &l);
    out[0] = 0;
    if (!a) {}
    else if (!n) fail(&st, "unsupported-chain");
    else if (!strcmp(m, "eth_chainId")) { amt_hex(chainId, q); sprintf(out, "\"%s\"", q); }
    else if (!strcmp(m, "net_version")) sprintf(out, "\"%llu\"", (unsigned long long)chainId);
    else if (!strcmp(m, "eth_blockNumber")) { amt_hex(l->height, q); sprintf(out, "\"%s\"", q); }
    else if (!strcmp(m, "eth_gasPrice")) { amt_hex(FEE / 21000, q); sprintf(out, "\"%s\"", q); }
    else if (!strcmp(m, "eth_estimateGas")) { amt_hex(21000, q); sprintf(out, "\"%s\"", q); }
    else if (!strcmp(m, "eth_getBalance") && p0 && valid_addr(p0)) { amt_hex(*bal(l, p0, n), q); sprintf(out, "\"%s\"", q); }
    else if (!strcmp(m, "eth_call")) {
        /* balanceOf(address) of a BEP-20 token of the ledger */
        char *to = js_field(js_at(params, 0), "to"), *data = js_field(js_at(params, 0), "data");
        const Token *t = token_at(chainId, to);
        if (t && data && strlen(data) == 74 && !strncasecmp(data, "0x70a08231", 10)) {
            char addr[43] = "0x";
            strcpy(addr + 2, data + 34);
            Amt v = valid_addr(addr) ? *bal(l, addr, t) : 0;
            amt_hex(v, q);
            sprintf(out, "\"0x%64s\"", q + 2);
            for (char *c = out + 3; *c == ' '; c++) *c = '0';
        } else fail(&st, "unsupported-method: eth_call");
        free(to); free(data);
    } else {
        snprintf(out, sizeof out, "unsupported-method: %.40s", m);
        fail(&st, out);
    }
    if (!st.code) res = rb_str(out);
    unlock();
    free(o); free(m); free(params); free(p0);
    return fut_ready(&st, 0, res);
}

/* A dapp transaction as the ledger reads it. */
typedef struct {
    const Token *native, *token; /* token: a BEP-20 transfer or approve call */
    char to[43], counterparty[43], sel[11], ticket[33];
    Amt value, tamount;
    uint32_t data_len;
    const char *action, *error;
    bool unlimited, raw, extra, danger;
    char *from;
} DTx;

static bool check_tx(Account *a, Ledger *l, uint64_t chain, const char *json, const char *fee, DTx *d) {
    char *to = js_field(json, "to"), *value = js_field(json, "value"), *data = js_field(json, "data");
    W bytes = { 0 };
    uint8_t key[32], mac[32];
    *d = (DTx){ .native = chain_native(chain), .from = js_field(json, "from") };
    if (!data) data = js_field(json, "input");
    if (d->native && to && valid_addr(to)) { strcpy(d->to, to); lower(d->to); }
    if (!d->native) d->error = "unsupported-chain";
    else if (!js_skip(json) || *js_ws(json) != '{' || (data && !unhex(data, &bytes))) d->error = "invalid-tx";
    else if (!d->to[0]) d->error = "invalid-address";
    else if (!parse_qty(value, &d->value)) d->error = "invalid-amount";
    d->data_len = (uint32_t)bytes.n;
    if (bytes.n >= 4) sprintf(d->sel, "0x%02x%02x%02x%02x", bytes.p[0], bytes.p[1], bytes.p[2], bytes.p[3]);
    const Token *t = d->error ? NULL : token_at(chain, d->to);
    bool transfer = !strcmp(d->sel, "0xa9059cbb"), approve = !strcmp(d->sel, "0x095ea7b3");
    if (t && (transfer || approve) && bytes.n >= 68) {
        const uint8_t *w1 = bytes.p + 4, *w2 = bytes.p + 36;
        d->token = t;
        d->action = transfer ? "transfer" : "approve";
        strcpy(d->counterparty, "0x");
        hex(w1 + 12, 20, d->counterparty + 2);
        d->raw = false;
        for (int i = 0; i < 16; i++) d->raw |= w2[i] != 0;
        for (int i = 16; i < 32; i++) d->tamount = d->tamount << 8 | w2[i];
        d->unlimited = approve && w2[0] >= 0x80;
        d->extra = bytes.n > 68;
        if (transfer && (d->raw || d->value)) d->error = "invalid-amount";
    }
    d->danger = d->unlimited || (bytes.n && !t);
    if (!d->error) d->error = funds(l, a, d->native, d->value);
    if (!d->error && d->token && d->action[0] == 't' && d->tamount > *bal(l, a->address, d->token))
        d->error = "insufficient-balance";
    /* the ticket binds the send to this check: keyed digest of chain, tx and fee */
    W m = { 0 };
    char head[32];
    snprintf(head, sizeof head, "ticket:%llu:%s:", (unsigned long long)chain, fee);
    w_bytes(&m, head, strlen(head));
    w_bytes(&m, json, strlen(json));
    sign_key(a, key);
    hmac(key, m.p, m.n, mac);
    hex(mac, 16, d->ticket);
    free(m.p); free(to); free(value); free(data); free(bytes.p);
    return !d->error;
}

uint64_t M(dapp_check_tx)(uint64_t h, uint64_t chainId, RustBuffer origin, RustBuffer txJson) {
    RustCallStatus st = { 0 };
    char *o = arg_str(origin), *json = arg_str(txJson);
    W w = { 0 };
    DTx d;
    Ledger *l;
    lock();
    Account *a = wacct(h, &st, &l);
    if (a) {
        const Token *n = chain_native(chainId) ? chain_native(chainId) : &TOKENS[0];
        check_tx(a, l, chainId, json, amt_str(FEE, n), &d);
        w_u64(&w, chainId);
        w_str(&w, d.native ? n->chain_name : "");
        w_str(&w, d.to);
        w_bool(&w, d.token != NULL);
        w_str(&w, amt_str(d.value, n));
        w_str(&w, n->symbol);
        w_u32(&w, d.data_len);
        w_ostr(&w, d.sel[0] ? d.sel : NULL);
        w_ostr(&w, d.action);
        w_ostr(&w, d.counterparty[0] ? d.counterparty : NULL);
        w_ostr(&w, d.from);
        w_ostr(&w, d.token ? d.token->address : NULL);
        w_ostr(&w, d.token && !d.raw && !d.unlimited ? amt_str(d.tamount, d.token) : NULL);
        w_ostr(&w, d.token ? d.token->symbol : NULL);
        w_bool(&w, d.token != NULL);
        w_bool(&w, d.unlimited);
        w_ostr(&w, NULL);
        w_bool(&w, false);
        w_bool(&w, d.raw);
        w_bool(&w, d.extra);
        w_bool(&w, d.danger);
        w_str(&w, "21000");
        w_str(&w, amt_str(FEE, n));
        w_str(&w, amt_str(*bal(l, a->address, n), n));
        w_str(&w, d.ticket);
        w_ostr(&w, d.error);
        free(d.from);
    }
    unlock();
    free(o); free(json);
    return fut_ready(&st, 0, w_done(&w));
}

uint64_t M(dapp_send_tx)(uint64_t h, uint64_t chainId, RustBuffer txJson, RustBuffer confirmedFee, RustBuffer ticketIn) {
    RustCallStatus st = { 0 };
    char *json = arg_str(txJson), *fee = arg_str_or_ostr(confirmedFee), *ticket = arg_str(ticketIn);
    RustBuffer hash = { 0 };
    DTx d;
    Ledger *l;
    lock();
    Account *a = wacct(h, &st, &l);
    if (a) {
        bool ok = check_tx(a, l, chainId, json, fee ? fee : "", &d);
        if (!ok) fail(&st, d.error);
        else if (strcmp(ticket, d.ticket)) fail(&st, "ticket-mismatch");
        else if (fee_changed(fee ? fee : "", d.native)) fail(&st, "fee-changed");
        else {
            bool moves_token = d.token && d.action[0] == 't';
            const Token *t = moves_token ? d.token : d.native;
            pay(l, a, t, moves_token ? d.tamount : d.value, FEE);
            hash = rb_str(tx_new(l, a->address, moves_token ? d.counterparty : d.to, t,
                                 moves_token ? d.tamount : d.value, true)->hash);
        }
        free(d.from);
    }
    unlock();
    free(json); free(fee); free(ticket);
    return fut_ready(&st, 0, hash);
}

/* ---- shop: opened by paying OPEN_COST from the wallet; products kept per account ---- */

static WalletState *wallet(Account *a) {
    if (!a->wallet) a->wallet = calloc(1, sizeof *a->wallet);
    return a->wallet;
}

void wallet_free(Account *a) {
    WalletState *ws = a->wallet;
    if (!ws) return;
    for (size_t i = 0; i < ws->products.n; i++) {
        Product *p = &ws->products.v[i];
        for (size_t j = 0; j < p->images.n; j++) free(p->images.v[j]);
        free(p->images.v);
        free(p->desc);
    }
    free(ws->products.v);
    free(ws);
    a->wallet = NULL;
}

static void w_shop_info(W *w, Ledger *l, Account *a) {
    const Token *n = native(&TOKENS[0]);
    bool open = wallet(a)->shop_open;
    char app[80], share[80];
    snprintf(app, sizeof app, "https://%.16s-open.shop.example/", a->address + 2);
    snprintf(share, sizeof share, "https://%.16s.shop.example/", a->address + 2);
    w_str(w, a->address);
    w_str(w, amt_str(*bal(l, a->address, n), n));
    w_str(w, amt_str(OPEN_COST, n));
    w_bool(w, open);
    w_ostr(w, open && a->name[0] ? a->name : NULL);
    w_ostr(w, open ? app : NULL);
    w_ostr(w, open ? share : NULL);
}

static uint64_t shop(uint64_t h, bool open) {
    RustCallStatus st = { 0 };
    W w = { 0 };
    Ledger *l;
    lock();
    Account *a = wacct(h, &st, &l);
    if (a && open && !wallet(a)->shop_open) {
        const Token *n = native(&TOKENS[0]);
        if (*bal(l, a->address, n) < OPEN_COST) fail(&st, "insufficient-balance");
        else {
            pay(l, a, n, OPEN_COST, 0);
            tx_mine(l, tx_new(l, a->address, SHOP_REGISTRY, n, OPEN_COST, false));
            wallet(a)->shop_open = true;
        }
    }
    if (a && !st.code) w_shop_info(&w, l, a);
    unlock();
    return fut_ready(&st, 0, w_done(&w));
}

uint64_t M(shop_info)(uint64_t h) { return shop(h, false); }
uint64_t M(shop_open)(uint64_t h) { return shop(h, true); }

uint64_t M(shop_publish)(uint64_t h, RustBuffer input) {
    RustCallStatus st = { 0 };
    W w = { 0 };
    R r = r_open(input);
    Product p = { .desc = r_str(&r) };
    p.orig = r_u64(&r);
    p.disc = r_u64(&r);
    for (uint32_t i = 0, n = r_u32(&r); i < n && !r.bad; i++) { char *s = r_str(&r); VPUSH(p.images, s); }
    bool bad = r.bad;
    rb_free(input);
    Ledger *l;
    lock();
    Account *a = wacct(h, &st, &l);
    if (a && bad) fail(&st, "invalid-product");
    else if (a && !wallet(a)->shop_open) fail(&st, "shop-not-open");
    else if (a) {
        uint8_t id[8];
        random_bytes(id, sizeof id);
        hex(id, sizeof id, p.id);
        p.created = now_ms();
        VPUSH(a->wallet->products, p);
        w_str(&w, p.id);
        w_str(&w, p.desc);
        w_u64(&w, p.orig);
        w_u64(&w, p.disc);
        w_u32(&w, (uint32_t)p.images.n);
        for (size_t i = 0; i < p.images.n; i++) w_str(&w, p.images.v[i]);
        w_i64(&w, p.created);
    }
    unlock();
    if (st.code) {
        for (size_t i = 0; i < p.images.n; i++) free(p.images.v[i]);
        free(p.images.v);
        free(p.desc);
    }
    return fut_ready(&st, 0, w_done(&w));
}

uint64_t M(shop_remove)(uint64_t h, RustBuffer productId) {
    RustCallStatus st = { 0 };
    char *id = arg_str(productId);
    Ledger *l;
    lock();
    Account *a = wacct(h, &st, &l);
    WalletState *ws = a ? wallet(a) : NULL;
    size_t i = 0;
    while (ws && i < ws->products.n && strcmp(ws->products.v[i].id, id)) i++;
    if (ws && i == ws->products.n) fail(&st, "unknown-product");
    else if (ws) {
        Product *p = &ws->products.v[i];
        for (size_t j = 0; j < p->images.n; j++) free(p->images.v[j]);
        free(p->images.v);
        free(p->desc);
        VDEL(ws->products, i);
    }
    unlock();
    free(id);
    return fut_ready(&st, 0, (RustBuffer){ 0 });
}
