/*
 * Stand-in for the native core library (the real engine cannot be had): the Account methods of
 * account start-up and of the account's own profile. Exported here, and nowhere else:
 *   start, stop, connectivity, set_relay_files_backend, relay_files_backend, info, set_profile,
 *   set_bio, set_account_muted, set_account_tag, mnemonic, saved_messages_chat,
 *   add_device_message, export_backup, and the six the bindings declare beyond ffi.md §6
 *   (backend_name, is_backend_alive, name, shutdown, stage_recovery_token, delete_recovery_token).
 * The other Account methods live in account_messaging.c and account_wallet.c.
 */
#include <unistd.h>
#include "stub.h"

#define M(name) uniffi_ralteno_core_fn_method_account_##name

void M(start)(uint64_t h, RustCallStatus *st) {
    lock();
    ACCT_OR(a, h, st, );
    if (!a->started) { a->started = true; ev_plain(a, EV_CONNECTIVITY); }
    unlock();
}

void M(stop)(uint64_t h, RustCallStatus *st) {
    lock();
    ACCT_OR(a, h, st, );
    if (a->started) { a->started = false; ev_plain(a, EV_CONNECTIVITY); }
    unlock();
}

RustBuffer M(connectivity)(uint64_t h, RustCallStatus *st) {
    lock();
    ACCT_OR(a, h, st, (RustBuffer){ 0 });
    int conn = a->started ? CONN_CONNECTED : CONN_NOT_CONNECTED;
    unlock();
    return rb_enum(conn);
}

void M(set_relay_files_backend)(uint64_t h, RustBuffer url, RustCallStatus *st) {
    char *s = arg_str(url);
    lock();
    Account *a = acct_of(h);
    if (a) set_str(&a->files_backend, s);
    unlock();
    free(s);
    if (!a) fail(st, "unknown-account");
}

RustBuffer M(relay_files_backend)(uint64_t h, RustCallStatus *st) {
    lock();
    ACCT_OR(a, h, st, (RustBuffer){ 0 });
    RustBuffer b = rb_str(a->files_backend);
    unlock();
    return b;
}

RustBuffer M(info)(uint64_t h, RustCallStatus *st) {
    W w = { 0 };
    lock();
    ACCT_OR(a, h, st, (RustBuffer){ 0 });
    w_account_info(&w, a);
    unlock();
    return w_done(&w);
}

RustBuffer M(mnemonic)(uint64_t h, RustCallStatus *st) {
    lock();
    ACCT_OR(a, h, st, (RustBuffer){ 0 });
    RustBuffer b = rb_str(a->mnemonic);
    unlock();
    return b;
}

uint64_t M(set_profile)(uint64_t h, RustBuffer name, RustBuffer avatar) {
    RustCallStatus st = { 0 };
    char *n = arg_str(name), *av = arg_ostr(avatar);
    lock();
    Account *a = acct_of(h);
    if (a) { set_str(&a->name, n); set_str(&a->avatar, av); ev_plain(a, EV_CHAT_LIST); }
    unlock();
    free(n);
    free(av);
    if (!a) fail(&st, "unknown-account");
    return fut_ready(&st, 0, (RustBuffer){ 0 });
}

uint64_t M(set_bio)(uint64_t h, RustBuffer bio) {
    RustCallStatus st = { 0 };
    char *b = arg_str(bio);
    lock();
    Account *a = acct_of(h);
    if (a) set_str(&a->bio, b);
    unlock();
    free(b);
    if (!a) fail(&st, "unknown-account");
    return fut_ready(&st, 0, (RustBuffer){ 0 });
}

void M(set_account_muted)(uint64_t h, int8_t muted, RustCallStatus *st) {
    lock();
    ACCT_OR(a, h, st, );
    a->muted = muted != 0;
    ev_plain(a, EV_CHAT_LIST);
    unlock();
}

void M(set_account_tag)(uint64_t h, RustBuffer tag, RustCallStatus *st) {
    char *t = arg_str(tag);
    lock();
    Account *a = acct_of(h);
    if (a) { set_str(&a->tag, t); ev_plain(a, EV_CHAT_LIST); }
    unlock();
    free(t);
    if (!a) panic_status(st, "unknown-account");
}

/* Saved Messages: the account's chat with itself, created on first use. */
uint32_t M(saved_messages_chat)(uint64_t h, RustCallStatus *st) {
    lock();
    Account *a = acct_of(h);
    if (a && !a->self_chat) {
        Chat *ch = chat_new(a);
        ch->is_self = true;
        ch->name = xstrdup("Saved Messages");
        a->self_chat = ch->id;
        ev_plain(a, EV_CHAT_LIST);
    }
    uint32_t id = a ? a->self_chat : 0;
    unlock();
    if (!a) fail(st, "unknown-account");
    return id;
}

/* A message from the device itself into the device chat (created on first use); it counts as
 * unread but raises no notification. */
uint32_t M(add_device_message)(uint64_t h, RustBuffer text, RustCallStatus *st) {
    char *t = arg_str(text);
    uint32_t id = 0;
    lock();
    Account *a = acct_of(h);
    if (a) {
        Chat *ch = a->device_chat ? find_chat(a, a->device_chat) : NULL;
        if (!ch) {
            ch = chat_new(a);
            ch->is_device = true;
            ch->name = xstrdup("Device Messages");
            a->device_chat = ch->id;
        }
        Message *m = msg_new(a, ch, K_TEXT, t);
        m->state = ST_INCOMING;
        m->notified = true;
        id = m->id;
        ev_chat(a, ch->id);
        ev_plain(a, EV_CHAT_LIST);
    }
    unlock();
    free(t);
    if (!a) fail(st, "unknown-account");
    return id;
}

/* Writes a backup file into destDir and returns its path (see backup_write in core.c). */
uint64_t M(export_backup)(uint64_t h, RustBuffer destDir, RustBuffer passphrase) {
    RustCallStatus st = { 0 };
    char *dir = arg_str(destDir), *pass = arg_str_or_ostr(passphrase), *path = NULL;
    lock();
    Account *a = acct_of(h);
    if (a) path = backup_write(a, dir, pass);
    unlock();
    if (!a) fail(&st, "unknown-account");
    else if (!path) fail(&st, "io-error");
    RustBuffer b = path ? rb_str(path) : (RustBuffer){ 0 };
    free(dir);
    free(pass);
    free(path);
    return fut_ready(&st, 0, b);
}

/* ---- declared by the bindings, called by nothing in the app ---- */

RustBuffer M(backend_name)(uint64_t h, RustCallStatus *st) {
    lock();
    ACCT_OR(a, h, st, (RustBuffer){ 0 });
    RustBuffer b = rb_str(a->node);
    unlock();
    return b;
}

int8_t M(is_backend_alive)(uint64_t h, RustCallStatus *st) {
    lock();
    ACCT_OR(a, h, st, 0);
    int8_t alive = a->started;
    unlock();
    return alive;
}

RustBuffer M(name)(uint64_t h, RustCallStatus *st) {
    W w = { 0 };
    lock();
    ACCT_OR(a, h, st, (RustBuffer){ 0 });
    w_ostr(&w, a->name[0] ? a->name : NULL);
    unlock();
    return w_done(&w);
}

void M(shutdown)(uint64_t h, RustCallStatus *st) { M(stop)(h, st); }

/* A fresh 16-byte token id, hex. */
RustBuffer M(stage_recovery_token)(uint64_t h, RustCallStatus *st) {
    uint8_t id[16];
    char out[33];
    lock();
    Account *a = acct_of(h);
    unlock();
    if (!a) { fail(st, "unknown-account"); return (RustBuffer){ 0 }; }
    random_bytes(id, sizeof id);
    hex(id, sizeof id, out);
    return rb_str(out);
}

void M(delete_recovery_token)(uint64_t h, RustBuffer path, RustCallStatus *st) {
    (void)h;
    char *p = arg_str(path);
    if (unlink(p)) fail(st, "io-error");
    free(p);
}
