/*
 * Stand-in for the native core library (the real engine cannot be had): the UniFFI ABI runtime.
 * RustBuffers, call status and errors, the big-endian wire writer/reader, object handles, ready-born
 * futures, the EventListener vtable with the event queue, the global lock, and the contract
 * version/checksum functions.
 */
#include <pthread.h>
#include <stdio.h>
#include <time.h>
#include "stub.h"

/* ---- small utilities ---- */

void *xrealloc(void *p, size_t n) {
    p = realloc(p, n ? n : 1);
    if (!p) abort();
    return p;
}

char *xstrdup(const char *s) {
    if (!s) return NULL;
    size_t n = strlen(s) + 1;
    return memcpy(xrealloc(NULL, n), s, n);
}

void set_str(char **dst, const char *s) {
    char *copy = xstrdup(s);
    free(*dst);
    *dst = copy;
}

int64_t now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return (int64_t)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

void random_bytes(void *out, size_t n) {
    FILE *f = fopen("/dev/urandom", "rb");
    size_t got = f ? fread(out, 1, n, f) : 0;
    if (f) fclose(f);
    if (got != n) abort();
}

void hex(const uint8_t *in, size_t n, char *out) {
    static const char digits[] = "0123456789abcdef";
    for (size_t i = 0; i < n; i++) {
        out[2 * i] = digits[in[i] >> 4];
        out[2 * i + 1] = digits[in[i] & 15];
    }
    out[2 * n] = 0;
}

/* SHA-256 (FIPS 180-4) */
static const uint32_t K256[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2,
};
#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha256_block(uint32_t h[8], const uint8_t *p) {
    uint32_t w[64], s[8];
    for (int i = 0; i < 16; i++)
        w[i] = (uint32_t)p[4 * i] << 24 | (uint32_t)p[4 * i + 1] << 16 | (uint32_t)p[4 * i + 2] << 8 | p[4 * i + 3];
    for (int i = 16; i < 64; i++) {
        uint32_t s0 = ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ (w[i - 15] >> 3);
        uint32_t s1 = ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ (w[i - 2] >> 10);
        w[i] = w[i - 16] + s0 + w[i - 7] + s1;
    }
    memcpy(s, h, sizeof s);
    for (int i = 0; i < 64; i++) {
        uint32_t t1 = s[7] + (ROR(s[4], 6) ^ ROR(s[4], 11) ^ ROR(s[4], 25)) + ((s[4] & s[5]) ^ (~s[4] & s[6])) + K256[i] + w[i];
        uint32_t t2 = (ROR(s[0], 2) ^ ROR(s[0], 13) ^ ROR(s[0], 22)) + ((s[0] & s[1]) ^ (s[0] & s[2]) ^ (s[1] & s[2]));
        memmove(s + 1, s, 7 * sizeof *s);
        s[4] += t1;
        s[0] = t1 + t2;
    }
    for (int i = 0; i < 8; i++) h[i] += s[i];
}

void sha256(const void *data, size_t n, uint8_t out[32]) {
    uint32_t h[8] = { 0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19 };
    const uint8_t *p = data;
    uint8_t tail[128] = { 0 };
    size_t full = n & ~(size_t)63, rest = n - full;
    for (size_t i = 0; i < full; i += 64) sha256_block(h, p + i);
    memcpy(tail, p + full, rest);
    tail[rest] = 0x80;
    size_t tn = rest < 56 ? 64 : 128;
    uint64_t bits = (uint64_t)n * 8;
    for (int i = 0; i < 8; i++) tail[tn - 1 - i] = (uint8_t)(bits >> (8 * i));
    for (size_t i = 0; i < tn; i += 64) sha256_block(h, tail + i);
    for (int i = 0; i < 32; i++) out[i] = (uint8_t)(h[i / 4] >> (24 - 8 * (i % 4)));
}

/* ---- RustBuffer (ffi.md §2) ---- */

static RustBuffer rb_alloc(uint64_t size) {
    RustBuffer b = { size, size, xrealloc(NULL, size) };
    return b;
}

void rb_free(RustBuffer b) { free(b.data); }

RustBuffer ffi_ralteno_core_rustbuffer_alloc(uint64_t size, RustCallStatus *st) {
    (void)st;
    RustBuffer b = rb_alloc(size);
    memset(b.data, 0, size);
    return b;
}

void ffi_ralteno_core_rustbuffer_free(RustBuffer buf, RustCallStatus *st) {
    (void)st;
    rb_free(buf);
}

RustBuffer ffi_ralteno_core_rustbuffer_from_bytes(ForeignBytes bytes, RustCallStatus *st) {
    (void)st;
    RustBuffer b = rb_alloc(bytes.len > 0 ? (uint64_t)bytes.len : 0);
    if (bytes.len > 0) memcpy(b.data, bytes.data, (size_t)bytes.len);
    return b;
}

RustBuffer ffi_ralteno_core_rustbuffer_reserve(RustBuffer buf, uint64_t additional, RustCallStatus *st) {
    (void)st;
    if (buf.capacity - buf.len < additional) {
        buf.capacity = buf.len + additional;
        buf.data = xrealloc(buf.data, buf.capacity);
    }
    return buf;
}

/* ---- writer ---- */

void w_bytes(W *w, const void *b, size_t n) {
    if (w->n + n > w->cap) {
        w->cap = (w->n + n) * 2 + 64;
        w->p = xrealloc(w->p, w->cap);
    }
    if (n) memcpy(w->p + w->n, b, n);
    w->n += n;
}

void w_u8(W *w, uint8_t v) { w_bytes(w, &v, 1); }
void w_u16(W *w, uint16_t v) { uint8_t b[2] = { v >> 8, (uint8_t)v }; w_bytes(w, b, 2); }
void w_u32(W *w, uint32_t v) { w_u16(w, v >> 16); w_u16(w, (uint16_t)v); }
void w_u64(W *w, uint64_t v) { w_u32(w, v >> 32); w_u32(w, (uint32_t)v); }

void w_str(W *w, const char *s) {
    size_t n = s ? strlen(s) : 0;
    w_u32(w, (uint32_t)n);
    w_bytes(w, s, n);
}

void w_ostr(W *w, const char *s) { w_bool(w, s); if (s) w_str(w, s); }
void w_ou32(W *w, uint32_t v) { w_bool(w, v); if (v) w_u32(w, v); }
void w_oi64(W *w, int64_t v) { w_bool(w, v); if (v) w_i64(w, v); }
void w_oenum(W *w, int v) { w_bool(w, v); if (v) w_i32(w, v); }

RustBuffer w_done(W *w) {
    if (!w->p) w->p = xrealloc(NULL, 1); /* data must never be NULL */
    RustBuffer b = { w->cap ? w->cap : 1, w->n, w->p };
    *w = (W){ 0 };
    return b;
}

RustBuffer rb_str(const char *s) {
    W w = { 0 };
    w_bytes(&w, s, s ? strlen(s) : 0);
    return w_done(&w);
}

RustBuffer rb_enum(int v) {
    W w = { 0 };
    w_i32(&w, v);
    return w_done(&w);
}

/* ---- reader ---- */

R r_open(RustBuffer b) { return (R){ b.data, (size_t)b.len, 0, false }; }

static const uint8_t *r_take(R *r, size_t n) {
    if (r->bad || r->n - r->i < n) { r->bad = true; return NULL; }
    r->i += n;
    return r->p + r->i - n;
}

uint8_t r_u8(R *r) { const uint8_t *p = r_take(r, 1); return p ? p[0] : 0; }

uint32_t r_u32(R *r) {
    const uint8_t *p = r_take(r, 4);
    return p ? (uint32_t)p[0] << 24 | (uint32_t)p[1] << 16 | (uint32_t)p[2] << 8 | p[3] : 0;
}

uint64_t r_u64(R *r) { uint64_t hi = r_u32(r); return hi << 32 | r_u32(r); }

static char *cstr(const uint8_t *p, size_t n) {
    char *s = xrealloc(NULL, n + 1);
    if (n) memcpy(s, p, n);
    s[n] = 0;
    return s;
}

char *r_str(R *r) {
    uint32_t n = r_u32(r);
    const uint8_t *p = r_take(r, n);
    return cstr(p, p ? n : 0);
}

char *r_ostr(R *r) { return r_u8(r) ? r_str(r) : NULL; }
uint32_t r_ou32(R *r) { return r_u8(r) ? r_u32(r) : 0; }

char *arg_str(RustBuffer b) {
    char *s = cstr(b.data, (size_t)b.len);
    rb_free(b);
    return s;
}

char *arg_ostr(RustBuffer b) {
    R r = r_open(b);
    char *s = r_ostr(&r);
    rb_free(b);
    return s;
}

char *arg_str_or_ostr(RustBuffer b) {
    if (b.len == 1 && b.data[0] == 0) { rb_free(b); return NULL; }
    if (b.len >= 5 && b.data[0] == 1) {
        R r = r_open(b);
        r.i = 1;
        if (r_u32(&r) == b.len - 5) return arg_ostr(b);
    }
    return arg_str(b);
}

uint32_t arg_ou32(RustBuffer b) {
    R r = r_open(b);
    uint32_t v = r_ou32(&r);
    rb_free(b);
    return v;
}

U32s arg_u32s(RustBuffer b) {
    R r = r_open(b);
    U32s out = { 0 };
    for (uint32_t i = 0, n = r_u32(&r); i < n && !r.bad; i++) {
        uint32_t v = r_u32(&r);
        if (!r.bad) VPUSH(out, v);
    }
    rb_free(b);
    return out;
}

/* ---- errors ---- */

void fail(RustCallStatus *st, const char *code) {
    W w = { 0 };
    w_i32(&w, 1); /* CoreError::Failed */
    w_str(&w, code);
    st->code = 1;
    st->error_buf = w_done(&w);
}

void panic_status(RustCallStatus *st, const char *msg) {
    st->code = 2;
    st->error_buf = rb_str(msg);
}

/* ---- lock, listener vtable, event queue (ffi.md §4) ---- */

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static UniffiVTableCallbackInterfaceEventListener vtable;
typedef struct { uint64_t listener; uint32_t account; RustBuffer event; } Queued;
static VEC(Queued) queue;

void uniffi_ralteno_core_fn_init_callback_vtable_eventlistener(const UniffiVTableCallbackInterfaceEventListener *vt) {
    pthread_mutex_lock(&mu);
    vtable = *vt;
    pthread_mutex_unlock(&mu);
}

void lock(void) { pthread_mutex_lock(&mu); }

void unlock(void) {
    for (;;) {
        Queued q = { 0 };
        bool have = queue.n > 0;
        if (have) { q = queue.v[0]; VDEL(queue, 0); }
        UniffiCallbackInterfaceEventListenerMethod0 on_event = vtable.on_event;
        pthread_mutex_unlock(&mu);
        if (!have) return;
        if (on_event && q.listener) {
            uint64_t out = 0;
            RustCallStatus st = { 0 };
            on_event(q.listener, q.account, q.event, &out, &st);
            if (st.code) rb_free(st.error_buf); /* the listener threw; nothing to do with it */
        } else {
            rb_free(q.event);
        }
        pthread_mutex_lock(&mu);
    }
}

void emit(Account *a, W *ev) {
    Queued q = { a->core->listener, a->id, w_done(ev) };
    VPUSH(queue, q);
}

/* ---- futures (ffi.md §3): the result is computed by the method call, so poll is READY at once ---- */

typedef struct { RustCallStatus st; uint64_t v; RustBuffer rb; } Future;

uint64_t fut_ready(const RustCallStatus *st, uint64_t value, RustBuffer rb) {
    Future *f = xrealloc(NULL, sizeof *f);
    *f = (Future){ *st, value, rb };
    if (st->code) { rb_free(rb); f->rb = (RustBuffer){ 0 }; }
    return (uint64_t)(uintptr_t)f;
}

static Future *fut_complete(uint64_t h, RustCallStatus *out) {
    Future *f = (Future *)(uintptr_t)h;
    if (f->st.code) { *out = f->st; f->st = (RustCallStatus){ 0 }; }
    return f;
}

static RustBuffer fut_take_rb(Future *f) {
    RustBuffer b = f->rb;
    f->rb = (RustBuffer){ 0 };
    return b;
}

static void fut_free(uint64_t h) {
    Future *f = (Future *)(uintptr_t)h;
    rb_free(f->rb);
    rb_free(f->st.error_buf);
    free(f);
}

#define FUTURE_COMMON(T) \
    void ffi_ralteno_core_rust_future_poll_##T(uint64_t h, UniffiRustFutureContinuationCallback cb, uint64_t data) { \
        (void)h; cb(data, 0); } \
    void ffi_ralteno_core_rust_future_cancel_##T(uint64_t h) { (void)h; } \
    void ffi_ralteno_core_rust_future_free_##T(uint64_t h) { fut_free(h); }
#define FUTURE_SCALAR(T, ctype) FUTURE_COMMON(T) \
    ctype ffi_ralteno_core_rust_future_complete_##T(uint64_t h, RustCallStatus *st) { \
        return (ctype)fut_complete(h, st)->v; }

FUTURE_SCALAR(i8, int8_t)
FUTURE_SCALAR(i16, int16_t)
FUTURE_SCALAR(i32, int32_t)
FUTURE_SCALAR(i64, int64_t)
FUTURE_SCALAR(u8, uint32_t)  /* declared as Int in UniffiLib */
FUTURE_SCALAR(u16, uint32_t) /* declared as Int in UniffiLib */
FUTURE_SCALAR(u32, uint32_t)
FUTURE_SCALAR(u64, uint64_t)
FUTURE_SCALAR(f32, float)
FUTURE_SCALAR(f64, double)
FUTURE_COMMON(void)
void ffi_ralteno_core_rust_future_complete_void(uint64_t h, RustCallStatus *st) { fut_complete(h, st); }
FUTURE_COMMON(rust_buffer)
RustBuffer ffi_ralteno_core_rust_future_complete_rust_buffer(uint64_t h, RustCallStatus *st) {
    return fut_take_rb(fut_complete(h, st));
}

/* ---- handles (ffi.md §2): stable non-zero ids; clone returns the same id, free keeps it ---- */

typedef struct { void *obj; bool is_account; } Slot;
static VEC(Slot) slots;

uint64_t handle_new(void *obj, bool is_account) {
    Slot s = { obj, is_account };
    VPUSH(slots, s);
    return slots.n;
}

void handle_drop(uint64_t h) {
    if (h && h <= slots.n) slots.v[h - 1].obj = NULL;
}

static void *slot_obj(uint64_t h, bool is_account) {
    return h && h <= slots.n && slots.v[h - 1].is_account == is_account ? slots.v[h - 1].obj : NULL;
}

Core *core_of(uint64_t h) { return slot_obj(h, false); }
Account *acct_of(uint64_t h) { return slot_obj(h, true); }

uint64_t uniffi_ralteno_core_fn_clone_core(uint64_t h, RustCallStatus *st) { (void)st; return h; }
uint64_t uniffi_ralteno_core_fn_clone_account(uint64_t h, RustCallStatus *st) { (void)st; return h; }
/* A Core lives as long as the process (its accounts may still be referenced); an Account's
 * state goes with removeAccount, not with its Kotlin wrapper. */
void uniffi_ralteno_core_fn_free_core(uint64_t h, RustCallStatus *st) { (void)h; (void)st; }
void uniffi_ralteno_core_fn_free_account(uint64_t h, RustCallStatus *st) { (void)h; (void)st; }

/* ---- contract version and checksums (ffi.md §1) ----
 * Only bound if IntegrityCheckingUniffiLib is ever initialised. The contract version is the one of
 * UniFFI 0.30 bindings; the tree holds no expected checksum values, so each checksum is a 16-bit
 * FNV-1a hash of the item's name. */

int32_t ffi_ralteno_core_uniffi_contract_version(void) { return 30; }

static uint32_t checksum(const char *name) {
    uint32_t h = 2166136261u;
    for (; *name; name++) h = (h ^ (uint8_t)*name) * 16777619u;
    return (h ^ (h >> 16)) & 0xffff;
}

#define CHECKSUM(item) uint32_t uniffi_ralteno_core_checksum_##item(void) { return checksum(#item); }
CHECKSUM(constructor_core_new)
CHECKSUM(method_eventlistener_on_event)
#define A(m) CHECKSUM(method_account_##m)
A(accept_chat) A(accept_invite) A(add_device_message) A(add_group_members) A(archived_chats)
A(balances) A(block_contact) A(blocked_contacts) A(chat) A(chat_for_contact) A(chats) A(claim_packet)
A(clear_chat) A(connectivity) A(contact) A(contacts) A(count_messages_older_than) A(create_chat)
A(create_group) A(dapp_check_tx) A(dapp_message) A(dapp_personal_sign) A(dapp_rpc) A(dapp_send_tx)
A(dapp_sign_typed_data) A(dapp_typed_data) A(delete_chat) A(delete_contact) A(delete_messages)
A(download) A(encryption_info) A(estimate_packet) A(estimate_send) A(estimate_transfer)
A(export_backup) A(fetch_once) A(forward) A(group_info) A(group_invite_link) A(info) A(invite_link)
A(leave_group) A(mark_all_read) A(mark_read) A(max_attachment_size) A(media_messages) A(message)
A(message_deliveries) A(message_reactions) A(messages) A(mnemonic) A(mute) A(packet_status)
A(pending_sends) A(react) A(refund_packet) A(relay_files_backend) A(remove_group_member) A(resend)
A(reset_group_invite) A(reset_invite) A(saved_messages_chat) A(search_messages) A(send_media)
A(send_pending) A(send_red_packet) A(send_text) A(send_token) A(send_transfer) A(send_vcard)
A(set_account_muted) A(set_account_tag) A(set_archived) A(set_bio) A(set_contact_name)
A(set_disappearing) A(set_draft) A(set_group_avatar) A(set_group_name) A(set_pinned) A(set_profile)
A(set_relay_files_backend) A(set_saved) A(set_settings) A(settings) A(shared_chats) A(shop_info)
A(shop_open) A(shop_publish) A(shop_remove) A(start) A(stop) A(tx_status) A(unblock_contact)
A(unmute) A(wallet_address)
#define C(m) CHECKSUM(method_core_##m)
C(account) C(accounts) C(add_account) C(add_proxy) C(address_for_mnemonic) C(backup_protection)
C(fetch_all) C(generate_mnemonic) C(import_backup) C(max_attachment_size) C(move_account_to_top)
C(nodes) C(parse_proxy) C(proxy_settings) C(remove_account) C(remove_proxy) C(select_account)
C(select_proxy) C(selected_account) C(set_proxy_enabled) C(wallet_tokens)
