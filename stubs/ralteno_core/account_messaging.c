/*
 * Stand-in for the native core library (the real engine cannot be had): the Account methods of
 * messaging — contacts, chats, messages, groups, settings and fetchOnce — on the in-memory state
 * of stub.h. There is no network: a message to a contact that is another account of this core is
 * copied into that account at once (Sent → Delivered, Read once it is read there with read
 * receipts on), raising its IncomingMessage/Notification/MessagesChanged/ChatListChanged events;
 * a message to any other contact stays Sent. While an account is stopped its messages stay
 * Pending until sendPending. Reactions and group changes (as system messages) travel the same way.
 *
 * Invite link: https://i.invite.example/#a=<account>&n=<name>[&g=<group id>&gn=<group name>]&i=<token>
 * (values percent-encoded); resetInvite/resetGroupInvite change the token, which an inviter on
 * this core checks.
 * CoreException codes: unknown-chat, unknown-contact, unknown-message, cannot-send,
 * contact-blocked, not-a-group, not-a-member, not-admin, contact-in-use, invalid-name,
 * invalid-account, empty-message, cannot-forward, not-downloaded, download-failed, too-large,
 * upload-not-configured, io-error, invalid-invite, expired-invite, own-invite.
 */
#define _GNU_SOURCE /* asprintf, strcasestr */
#include <ctype.h>
#include <stdarg.h>
#include <stdio.h>
#include <strings.h>
#include <sys/stat.h>
#include "stub.h"

#define M(name) uniffi_ralteno_core_fn_method_account_##name

/* Runs expr (an error code or NULL) under the lock with Account *a of handle h; an error becomes
 * CoreException. QUIET is for methods without CoreException: unknown ids there are no-ops. */
#define RUN(st, expr) do { \
        lock(); \
        Account *a = acct_of(h); \
        const char *err_ = a ? (expr) : "unknown-account"; \
        unlock(); \
        if (err_) fail(st, err_); \
    } while (0)
#define QUIET(st, stmt) do { \
        lock(); \
        Account *a = acct_of(h); \
        if (a) { stmt; } \
        unlock(); \
        if (!a) panic_status(st, "unknown-account"); \
    } while (0)

static RustBuffer result(W *w, RustCallStatus *st) {
    if (st->code) { free(w->p); return (RustBuffer){ 0 }; }
    return w_done(w);
}

static uint64_t next_gid;

/* ---- helpers ---- */

static char *fmt(const char *f, ...) {
    char *s;
    va_list ap;
    va_start(ap, f);
    if (vasprintf(&s, f, ap) < 0) abort();
    va_end(ap);
    return s;
}

static char *token(void) {
    uint8_t r[8];
    char *s = xrealloc(NULL, 17);
    random_bytes(r, sizeof r);
    hex(r, sizeof r, s);
    return s;
}

static bool blank(const char *s) {
    for (; *s; s++)
        if (!isspace((unsigned char)*s)) return false;
    return true;
}

static bool is_out(const Message *m) { return m->kind != K_SYSTEM && m->state <= ST_FAILED; }

static bool muted_now(const Chat *ch) { return ch->muted && (!ch->muted_until || ch->muted_until > now_ms()); }

static Member *member(Chat *ch, uint32_t contact) {
    for (size_t i = 0; i < ch->members.n; i++)
        if (ch->members.v[i].contact == contact) return &ch->members.v[i];
    return NULL;
}

static void member_add(Chat *ch, uint32_t contact, bool admin) {
    Member m = { contact, admin };
    if (!member(ch, contact)) VPUSH(ch->members, m);
}

static void member_del(Chat *ch, uint32_t contact) {
    Member *m = member(ch, contact);
    if (m) VDEL(ch->members, (size_t)(m - ch->members.v));
}

static Contact *contact_by_account(Account *a, const char *account) {
    for (size_t i = 0; i < a->contacts.n; i++)
        if (!strcmp(a->contacts.v[i]->account, account)) return a->contacts.v[i];
    return NULL;
}

static Chat *chat_by_grpid(Account *a, const char *grpid) {
    for (size_t i = 0; i < a->chats.n; i++)
        if (a->chats.v[i]->grpid && !strcmp(a->chats.v[i]->grpid, grpid)) return a->chats.v[i];
    return NULL;
}

static Chat *chat_with(Account *a, uint32_t contact) {
    for (size_t i = 0; i < a->chats.n; i++)
        if (!a->chats.v[i]->is_group && a->chats.v[i]->contact == contact) return a->chats.v[i];
    return NULL;
}

static Message *msg_by_gid(Account *a, uint64_t gid) {
    for (size_t i = 0; gid && i < a->msgs.n; i++)
        if (a->msgs.v[i]->gid == gid) return a->msgs.v[i];
    return NULL;
}

/* `key:9f3c8a21041e2dd1:4246` → `9f3c8a21041e2dd1`, as the app's relayAddress */
static char *relay_label(const char *account) {
    const char *p = strncmp(account, "key:", 4) ? account : account + 4;
    size_t n = strlen(p);
    if (n > 5 && !strcmp(p + n - 5, ":4246")) n -= 5;
    return strndup(p, n);
}

/* The contact for a relay account, created on first use; NULL for a's own account. */
static Contact *contact_get(Account *a, const char *account, const char *name) {
    if (!strcmp(account, a->account)) return NULL;
    Contact *k = contact_by_account(a, account);
    if (k) return k;
    Account *local = core_account_by_relay(a->core, account);
    k = calloc(1, sizeof *k);
    k->id = a->next_contact++;
    k->account = xstrdup(account);
    k->address = xstrdup(local ? local->address : "");
    k->name = name && !blank(name) ? xstrdup(name) : relay_label(account);
    k->bio = xstrdup("");
    VPUSH(a->contacts, k);
    ev_plain(a, EV_CONTACTS);
    return k;
}

/* The 1:1 chat with k, created on first use (as a contact request when request is set). */
static Chat *chat_for(Account *a, Contact *k, bool request) {
    Chat *ch = chat_with(a, k->id);
    if (!ch) {
        ch = chat_new(a);
        ch->contact = k->id;
        ch->is_request = request;
        ev_plain(a, EV_CHAT_LIST);
    }
    return ch;
}

static Chat *self_chat(Account *a) {
    Chat *ch = a->self_chat ? find_chat(a, a->self_chat) : NULL;
    if (!ch) {
        ch = chat_new(a);
        ch->is_self = true;
        ch->name = xstrdup("Saved Messages");
        a->self_chat = ch->id;
        ev_plain(a, EV_CHAT_LIST);
    }
    return ch;
}

static void msg_del(Account *a, Message *m) {
    Message *o = m->original ? find_msg(a, m->original) : NULL;
    if (o) o->saved = false;
    for (size_t i = 0; i < a->msgs.n; i++)
        if (a->msgs.v[i] == m) { VDEL(a->msgs, i); break; }
    ev_chat(a, m->chat);
    msg_free(m);
}

static void clear_chat(Account *a, Chat *ch) {
    for (size_t i = a->msgs.n; i-- > 0;)
        if (i < a->msgs.n && a->msgs.v[i]->chat == ch->id) msg_del(a, a->msgs.v[i]);
    ev_plain(a, EV_CHAT_LIST);
}

static void chat_del(Account *a, Chat *ch) {
    clear_chat(a, ch);
    if (a->self_chat == ch->id) a->self_chat = 0;
    if (a->device_chat == ch->id) a->device_chat = 0;
    for (size_t i = 0; i < a->chats.n; i++)
        if (a->chats.v[i] == ch) { VDEL(a->chats, i); break; }
    chat_free(ch);
}

/* Drops disappearing messages past their time and, with deleteDeviceAfter, messages older than
 * that (Saved Messages are kept). */
static void purge(Account *a) {
    int64_t now = now_ms(), cut = a->delete_device_after ? now - a->delete_device_after * 1000LL : 0;
    bool changed = false;
    for (size_t i = a->msgs.n; i-- > 0;) {
        Message *m = a->msgs.v[i];
        if ((m->expires_at && m->expires_at <= now) || (cut && m->time < cut && m->chat != a->self_chat)) {
            msg_del(a, m);
            changed = true;
        }
    }
    if (changed) ev_plain(a, EV_CHAT_LIST);
}

static void set_reaction(Message *m, uint32_t contact, const char *emoji) {
    for (size_t i = 0; i < m->reactions.n; i++)
        if (m->reactions.v[i].contact == contact) { free(m->reactions.v[i].emoji); VDEL(m->reactions, i); break; }
    React r = { contact, xstrdup(emoji) };
    if (*emoji) VPUSH(m->reactions, r);
}

/* File, vcard and packet of src, without the file path */
static void copy_content(Message *dst, const Message *src) {
    dst->file_name = xstrdup(src->file_name);
    dst->mime = xstrdup(src->mime);
    dst->has_size = src->has_size;
    dst->size = src->size;
    dst->width = src->width;
    dst->height = src->height;
    dst->duration_ms = src->duration_ms;
    dst->vc_name = xstrdup(src->vc_name);
    dst->vc_account = xstrdup(src->vc_account);
    dst->vc_address = xstrdup(src->vc_address);
    dst->packet = src->packet;
}

/* ---- files ---- */

static void mkdirs(char *path) {
    for (char *p = path + 1; *p; p++)
        if (*p == '/') { *p = 0; mkdir(path, 0700); *p = '/'; }
    mkdir(path, 0700);
}

/* Copies src into the account's blob folder (<dataDir>/accounts/<id>/blobs, the folder the app's
 * file provider serves) as "<msg id>-<file name>"; the new path or NULL. With progress, it raises
 * TransferProgress events for m. */
static char *blob_copy(Account *a, Message *m, const char *src, bool progress) {
    char *dir = fmt("%s/accounts/%u/blobs", a->core->data_dir, a->id);
    mkdirs(dir);
    char *path = fmt("%s/%u-%s", dir, m->id, m->file_name);
    free(dir);
    FILE *in = fopen(src, "rb"), *out = in ? fopen(path, "wb") : NULL;
    bool ok = out != NULL;
    uint64_t done = 0;
    char *buf = xrealloc(NULL, 65536);
    for (size_t n; ok && (n = fread(buf, 1, 65536, in)) > 0;) {
        ok = fwrite(buf, 1, n, out) == n;
        done += n;
        if (progress) ev_progress(a, m->id, done, m->size);
    }
    free(buf);
    if (in) { ok = ok && !ferror(in); fclose(in); }
    if (out && fclose(out)) ok = false;
    if (!ok) { remove(path); free(path); return NULL; }
    return path;
}

static const char *mime_of(const char *name) {
    static const char *const MIMES[][2] = {
        { "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" }, { "png", "image/png" }, { "gif", "image/gif" },
        { "webp", "image/webp" }, { "mp4", "video/mp4" }, { "webm", "video/webm" }, { "3gp", "video/3gpp" },
        { "ogg", "audio/ogg" }, { "opus", "audio/ogg" }, { "m4a", "audio/mp4" }, { "aac", "audio/aac" },
        { "mp3", "audio/mpeg" }, { "wav", "audio/wav" }, { "pdf", "application/pdf" }, { "txt", "text/plain" },
        { "zip", "application/zip" }, { "vcf", "text/vcard" },
    };
    const char *ext = strrchr(name, '.');
    for (size_t i = 0; ext && i < sizeof MIMES / sizeof MIMES[0]; i++)
        if (!strcasecmp(ext + 1, MIMES[i][0])) return MIMES[i][1];
    return "application/octet-stream";
}

/* Pixel size from a PNG, GIF or JPEG header */
static void image_size(const char *path, uint32_t *w, uint32_t *h) {
    uint8_t *b = xrealloc(NULL, 65536);
    FILE *f = fopen(path, "rb");
    size_t n = f ? fread(b, 1, 65536, f) : 0;
    if (f) fclose(f);
    if (n >= 24 && !memcmp(b, "\x89PNG", 4)) {
        *w = (uint32_t)b[16] << 24 | (uint32_t)b[17] << 16 | b[18] << 8 | b[19];
        *h = (uint32_t)b[20] << 24 | (uint32_t)b[21] << 16 | b[22] << 8 | b[23];
    } else if (n >= 10 && !memcmp(b, "GIF8", 4)) {
        *w = b[6] | b[7] << 8;
        *h = b[8] | b[9] << 8;
    } else if (n >= 4 && b[0] == 0xff && b[1] == 0xd8) {
        for (size_t i = 2; i + 9 < n && b[i] == 0xff; i += 2 + (size_t)(b[i + 2] << 8 | b[i + 3])) {
            uint8_t mk = b[i + 1];
            if (mk >= 0xc0 && mk <= 0xcf && mk != 0xc4 && mk != 0xc8 && mk != 0xcc) {
                *h = b[i + 5] << 8 | b[i + 6];
                *w = b[i + 7] << 8 | b[i + 8];
                break;
            }
        }
    }
    free(b);
}

static uint64_t auto_download_limit(int ad) {
    switch (ad) {
    case AD_KIB160: return 163840;
    case AD_KIB640: return 655360;
    case AD_MIB5: return 5242880;
    case AD_MIB25: return 26214400;
    default: return UINT64_MAX;
    }
}

/* ---- delivery between the accounts of this core ---- */

/* Contact id in b (0 = b itself) of the person that contact c (0 = a itself) of a is. */
static uint32_t map_contact(Account *a, Account *b, uint32_t c) {
    Contact *k = c ? find_contact(a, c) : NULL;
    if (c && !k) return 0;
    Contact *kb = contact_get(b, k ? k->account : a->account, k ? k->name : a->name);
    return kb ? kb->id : 0;
}

/* b's copy of group ch of a, members mapped into b's contacts */
static Chat *group_copy(Account *b, Account *a, Chat *ch) {
    Chat *g = chat_new(b);
    g->is_group = true;
    g->name = xstrdup(ch->name);
    g->avatar = xstrdup(ch->avatar);
    g->grpid = xstrdup(ch->grpid);
    g->invite = token();
    g->ephemeral = ch->ephemeral;
    for (size_t i = 0; i < ch->members.n; i++) {
        Member mb = ch->members.v[i];
        if (!mb.contact || find_contact(a, mb.contact)) member_add(g, map_contact(a, b, mb.contact), mb.admin);
    }
    ev_plain(b, EV_CHAT_LIST);
    return g;
}

/* A system message of a arriving in b's chat bch: b's view of it, and its change applied. */
static SysMsg *apply_sys(Account *a, Account *b, Chat *ch, Chat *bch, Contact *from, const SysMsg *s) {
    SysMsg *t = xrealloc(NULL, sizeof *t);
    *t = *s;
    t->name = xstrdup(s->name);
    t->old_name = xstrdup(s->old_name);
    if (s->tag == SYS_MEMBER_ADDED || s->tag == SYS_MEMBER_REMOVED) t->contact = map_contact(a, b, s->contact);
    if (s->tag == SYS_PACKET_CLAIMED) {
        Message *p = s->packet_msg ? find_msg(a, s->packet_msg) : NULL, *bp = p ? msg_by_gid(b, p->gid) : NULL;
        t->claimer = s->claimer ? map_contact(a, b, s->claimer) : from->id;
        t->owner = s->owner ? map_contact(a, b, s->owner) : from->id;
        t->packet_msg = bp ? bp->id : 0;
    }
    switch (s->tag) {
    case SYS_TIMER: bch->ephemeral = s->seconds; break;
    case SYS_GROUP_NAME: set_str(&bch->name, s->name); break;
    case SYS_GROUP_AVATAR: set_str(&bch->avatar, ch->avatar); break;
    case SYS_MEMBER_ADDED: member_add(bch, t->contact, false); break;
    case SYS_MEMBER_REMOVED: member_del(bch, t->contact); break;
    case SYS_MEMBER_LEFT: member_del(bch, from->id); break;
    default: break;
    }
    return t;
}

/* Copies m, just sent by a in ch, into account b; NULL if b has blocked a. */
static Message *receive(Account *b, Account *a, Chat *ch, Message *m) {
    Contact *ka = contact_get(b, a->account, a->name);
    if (!ka || ka->blocked) return NULL;
    Chat *bch = !ch->is_group ? chat_for(b, ka, true) : chat_by_grpid(b, ch->grpid);
    if (!bch) bch = group_copy(b, a, ch);
    Message *cp = msg_new(b, bch, m->kind, m->text), *q = m->reply_to ? find_msg(a, m->reply_to) : NULL;
    Message *bq = q ? msg_by_gid(b, q->gid) : NULL;
    cp->gid = m->gid;
    cp->from = ka->id;
    cp->time = m->time;
    cp->state = m->kind == K_SYSTEM ? ST_SEEN : ST_INCOMING;
    cp->reply_to = bq ? bq->id : 0;
    cp->forwarded = m->forwarded;
    cp->expires_at = m->expires_at;
    copy_content(cp, m);
    if (m->file_path && m->size <= auto_download_limit(b->auto_download)) {
        cp->file_path = blob_copy(b, cp, m->file_path, false);
        if (!cp->file_path) cp->download = DL_FAILED;
    } else if (m->file_name) {
        cp->download = DL_AVAILABLE;
    }
    if (m->sys) cp->sys = apply_sys(a, b, ch, bch, ka, m->sys);
    ka->last_seen = now_ms();
    if (bch->archived && !muted_now(bch)) bch->archived = false;
    if (m->kind != K_SYSTEM) notify_incoming(b, cp, NULL);
    ev_chat(b, bch->id);
    ev_plain(b, EV_CHAT_LIST);
    return cp;
}

/* Outgoing state: the lowest over the recipients (Sent < Delivered < Read). */
static void recompute(Message *m) {
    if (!m->deliveries.n || m->state == ST_PENDING || m->state == ST_FAILED) return;
    int s = ST_READ;
    for (size_t i = 0; i < m->deliveries.n; i++)
        if (m->deliveries.v[i].state < s) s = m->deliveries.v[i].state;
    m->state = s;
}

/* Sends m of a to the recipients of ch; recipients that already hold a copy are skipped. */
static void deliver(Account *a, Chat *ch, Message *m) {
    bool sys = m->kind == K_SYSTEM;
    U32s to = { 0 };
    if (ch->is_group) {
        for (size_t i = 0; i < ch->members.n; i++)
            if (ch->members.v[i].contact) VPUSH(to, ch->members.v[i].contact);
    } else if (ch->contact) {
        VPUSH(to, ch->contact);
    }
    if (!sys) m->state = ST_SENT;
    for (size_t i = 0; i < to.n; i++) {
        Contact *k = find_contact(a, to.v[i]);
        if (!k) continue;
        size_t d = 0;
        while (d < m->deliveries.n && m->deliveries.v[d].contact != k->id) d++;
        if (!sys && d == m->deliveries.n) {
            Delivery dl = { k->id, ST_SENT, NULL };
            VPUSH(m->deliveries, dl);
        }
        Account *b = core_account_by_relay(a->core, k->account);
        if (!b || b == a) continue;
        Message *cp = msg_by_gid(b, m->gid);
        if (!cp) cp = receive(b, a, ch, m);
        if (cp && !sys && m->deliveries.v[d].state < ST_DELIVERED) m->deliveries.v[d].state = ST_DELIVERED;
    }
    free(to.v);
    if (!sys) {
        recompute(m);
        ev_msg(a, EV_MSG_STATE, ch->id, m->id);
    }
}

const char *send_check(Account *a, Chat *ch) {
    if (!ch) return "unknown-chat";
    Contact *k = ch->contact ? find_contact(a, ch->contact) : NULL;
    if (ch->is_device || ch->is_request) return "cannot-send";
    if (k && k->blocked) return "contact-blocked";
    if (ch->is_group && !member(ch, 0)) return "not-a-member";
    return NULL;
}

void send_out(Account *a, Chat *ch, Message *m) {
    if (!m->gid) m->gid = ++next_gid;
    if (ch->ephemeral && m->kind != K_SYSTEM) m->expires_at = m->time + ch->ephemeral * 1000LL;
    m->state = m->kind == K_SYSTEM ? ST_SEEN : ST_PENDING;
    ev_chat(a, ch->id);
    ev_plain(a, EV_CHAT_LIST);
    if (a->started || m->kind == K_SYSTEM) deliver(a, ch, m);
}

/* A read incoming message: its sender, if an account of this core, sees Read. */
static void receipt(Account *a, Message *m) {
    Contact *k = m->from ? find_contact(a, m->from) : NULL;
    Account *s = k ? core_account_by_relay(a->core, k->account) : NULL;
    Message *o = s ? msg_by_gid(s, m->gid) : NULL;
    Contact *ka = o && is_out(o) ? contact_by_account(s, a->account) : NULL;
    if (!ka) return;
    for (size_t i = 0; i < o->deliveries.n; i++)
        if (o->deliveries.v[i].contact == ka->id) o->deliveries.v[i].state = ST_READ;
    recompute(o);
    ev_msg(s, EV_MSG_STATE, o->chat, o->id);
}

static void mark_read(Account *a, Chat *ch) {
    bool any = false;
    for (size_t i = 0; i < a->msgs.n; i++) {
        Message *m = a->msgs.v[i];
        if (m->chat != ch->id || m->state != ST_INCOMING) continue;
        m->state = ST_SEEN;
        any = true;
        if (a->read_receipts) receipt(a, m);
    }
    if (any) { ev_chat(a, ch->id); ev_plain(a, EV_CHAT_LIST); }
}

/* ---- invite links ---- */

static const char INVITE_PREFIX[] = "https://i.invite.example/#";

static void w_enc(W *w, const char *s) {
    for (; *s; s++) {
        unsigned char c = (unsigned char)*s;
        char e[4];
        if (isalnum(c) || strchr("-._~:@", c)) w_u8(w, c);
        else { snprintf(e, sizeof e, "%%%02X", c); w_bytes(w, e, 3); }
    }
}

static void w_param(W *w, const char *key, const char *value) {
    w_bytes(w, key, strlen(key));
    w_enc(w, value);
}

static char *invite_link(Account *a, Chat *group) {
    W w = { 0 };
    w_bytes(&w, INVITE_PREFIX, strlen(INVITE_PREFIX));
    w_param(&w, "a=", a->account);
    w_param(&w, "&n=", a->name);
    if (group) { w_param(&w, "&g=", group->grpid); w_param(&w, "&gn=", group->name); }
    w_param(&w, "&i=", group ? group->invite : a->invite);
    w_u8(&w, 0);
    return (char *)w.p;
}

static int hexval(int c) { return isdigit(c) ? c - '0' : isxdigit(c) ? (tolower(c) - 'a' + 10) : -1; }

/* Percent-decoded value of key in a fragment "k=v&k=v" (the last one counts), or NULL */
static char *frag_param(const char *frag, const char *key) {
    char *val = NULL;
    size_t kn = strlen(key);
    for (const char *p = frag;; p++) {
        size_t n = strcspn(p, "&");
        if (n > kn && !strncmp(p, key, kn) && p[kn] == '=') {
            W w = { 0 };
            for (size_t i = kn + 1; i < n; i++) {
                int hi = i + 2 < n ? hexval((unsigned char)p[i + 1]) : -1, lo = hi >= 0 ? hexval((unsigned char)p[i + 2]) : -1;
                if (p[i] == '%' && lo >= 0) { w_u8(&w, (uint8_t)(hi << 4 | lo)); i += 2; }
                else w_u8(&w, (uint8_t)p[i]);
            }
            w_u8(&w, 0);
            free(val);
            val = (char *)w.p;
        }
        p += n;
        if (!*p) return val;
    }
}

/* Joins group g through inviter account acc; the chat id in *out. */
static const char *join_group(Account *a, const char *acc, const char *name, const char *g, const char *gn,
                              const char *tok, uint32_t *out) {
    Account *b = core_account_by_relay(a->core, acc);
    Chat *mine = chat_by_grpid(a, g);
    if (b) {
        /* the inviter, on this core, checks the token and adds a to the group */
        Chat *bg = chat_by_grpid(b, g);
        if (!bg || !tok || strcmp(tok, bg->invite) || !member(bg, 0)) return "expired-invite";
        Contact *kb = contact_get(b, a->account, a->name);
        if (!member(bg, kb->id)) {
            member_add(bg, kb->id, false);
            Message *m = msg_new(b, bg, K_SYSTEM, NULL);
            free(m->text);
            m->text = fmt("%s added %s.", b->name, kb->name);
            m->sys = calloc(1, sizeof *m->sys);
            *m->sys = (SysMsg){ .tag = SYS_MEMBER_ADDED, .contact = kb->id, .name = xstrdup(kb->name) };
            send_out(b, bg, m);
        }
        mine = chat_by_grpid(a, g);
        if (!mine) return "contact-blocked";
    } else if (!mine) {
        Contact *k = contact_get(a, acc, name);
        mine = chat_new(a);
        mine->is_group = true;
        mine->name = xstrdup(gn);
        mine->grpid = xstrdup(g);
        mine->invite = token();
        member_add(mine, 0, false);
        member_add(mine, k->id, true);
        ev_plain(a, EV_CHAT_LIST);
    }
    *out = mine->id;
    return NULL;
}

/* Opens the 1:1 chat with inviter acc; an inviter on this core checks the token and gets the chat too. */
static const char *join_contact(Account *a, const char *acc, const char *name, const char *tok, uint32_t *out) {
    Account *b = core_account_by_relay(a->core, acc);
    if (b && (!tok || strcmp(tok, b->invite))) return "expired-invite";
    Contact *k = contact_get(a, acc, name);
    Chat *ch = chat_for(a, k, false);
    k->blocked = ch->is_request = false;
    if (b) {
        Contact *kb = contact_get(b, a->account, a->name);
        Chat *bch = chat_for(b, kb, false);
        k->verified = kb->verified = true;
        kb->blocked = bch->is_request = false;
        ev_plain(b, EV_CONTACTS);
        ev_plain(b, EV_CHAT_LIST);
    }
    ev_plain(a, EV_CONTACTS);
    ev_plain(a, EV_CHAT_LIST);
    *out = ch->id;
    return NULL;
}

static const char *op_accept_invite(Account *a, const char *link, uint32_t *out) {
    while (isspace((unsigned char)*link)) link++;
    const char *host = strncasecmp(link, "https://", 8) ? NULL : link + 8, *frag = strchr(link, '#');
    size_t hn = host ? strcspn(host, "/?#") : 0;
    if (!host || hn != 16 || strncasecmp(host, "i.invite.example", hn) || !frag) return "invalid-invite";
    char *end = strndup(frag + 1, strcspn(frag + 1, " \t\r\n"));
    char *acc = frag_param(end, "a"), *name = frag_param(end, "n"), *g = frag_param(end, "g");
    char *gn = frag_param(end, "gn"), *tok = frag_param(end, "i");
    const char *err;
    if (!acc || blank(acc) || strchr(acc, ' ')) err = "invalid-invite";
    else if (!strcmp(acc, a->account)) err = "own-invite";
    else if (g) err = *g ? join_group(a, acc, name, g, gn ? gn : "", tok, out) : "invalid-invite";
    else err = join_contact(a, acc, name, tok, out);
    free(end); free(acc); free(name); free(g); free(gn); free(tok);
    return err;
}

/* ---- contacts ---- */

static int by_name(const void *x, const void *y) {
    return strcasecmp((*(Contact *const *)x)->name, (*(Contact *const *)y)->name);
}

static void w_contacts(W *w, Account *a, bool blocked) {
    VEC(Contact *) list = { 0 };
    for (size_t i = 0; i < a->contacts.n; i++)
        if (a->contacts.v[i]->blocked == blocked) VPUSH(list, a->contacts.v[i]);
    if (list.n) qsort(list.v, list.n, sizeof *list.v, by_name);
    w_u32(w, (uint32_t)list.n);
    for (size_t i = 0; i < list.n; i++) w_contact(w, list.v[i]);
    free(list.v);
}

RustBuffer M(contacts)(uint64_t h, RustCallStatus *st) {
    W w = { 0 };
    QUIET(st, w_contacts(&w, a, false));
    return result(&w, st);
}

RustBuffer M(blocked_contacts)(uint64_t h, RustCallStatus *st) {
    W w = { 0 };
    QUIET(st, w_contacts(&w, a, true));
    return result(&w, st);
}

static const char *op_contact(Account *a, uint32_t id, W *w) {
    Contact *k = find_contact(a, id);
    if (!k) return "unknown-contact";
    w_contact(w, k);
    return NULL;
}

RustBuffer M(contact)(uint64_t h, uint32_t id, RustCallStatus *st) {
    W w = { 0 };
    RUN(st, op_contact(a, id, &w));
    return result(&w, st);
}

static const char *op_chat_for_contact(Account *a, uint32_t id, uint32_t *out) {
    Contact *k = find_contact(a, id);
    if (!k) return "unknown-contact";
    Chat *ch = chat_for(a, k, false);
    if (ch->is_request) { ch->is_request = false; ev_plain(a, EV_CHAT_LIST); }
    *out = ch->id;
    return NULL;
}

uint32_t M(chat_for_contact)(uint64_t h, uint32_t id, RustCallStatus *st) {
    uint32_t out = 0;
    RUN(st, op_chat_for_contact(a, id, &out));
    return out;
}

static const char *op_create_chat(Account *a, const char *account, const char *name, uint32_t *out) {
    if (blank(account) || strpbrk(account, " \t\r\n")) return "invalid-account";
    Contact *k = contact_get(a, account, name);
    if (!k) { *out = self_chat(a)->id; return NULL; }
    return op_chat_for_contact(a, k->id, out);
}

uint32_t M(create_chat)(uint64_t h, RustBuffer account, RustBuffer name, RustCallStatus *st) {
    char *acc = arg_str(account), *n = arg_str(name);
    uint32_t out = 0;
    RUN(st, op_create_chat(a, acc, n, &out));
    free(acc);
    free(n);
    return out;
}

static const char *op_contact_name(Account *a, uint32_t id, const char *name) {
    Contact *k = find_contact(a, id);
    if (!k) return "unknown-contact";
    if (blank(name)) { free(k->name); k->name = relay_label(k->account); }
    else set_str(&k->name, name);
    ev_plain(a, EV_CONTACTS);
    ev_plain(a, EV_CHAT_LIST);
    return NULL;
}

void M(set_contact_name)(uint64_t h, uint32_t id, RustBuffer name, RustCallStatus *st) {
    char *n = arg_str(name);
    RUN(st, op_contact_name(a, id, n));
    free(n);
}

static const char *op_block(Account *a, uint32_t id, bool blocked) {
    Contact *k = find_contact(a, id);
    if (!k) return "unknown-contact";
    k->blocked = blocked;
    ev_plain(a, EV_CONTACTS);
    ev_plain(a, EV_CHAT_LIST);
    return NULL;
}

void M(block_contact)(uint64_t h, uint32_t id, RustCallStatus *st) { RUN(st, op_block(a, id, true)); }
void M(unblock_contact)(uint64_t h, uint32_t id, RustCallStatus *st) { RUN(st, op_block(a, id, false)); }

/* Deletes the contact and its 1:1 chat; refused while it is in a group. */
static const char *op_delete_contact(Account *a, uint32_t id) {
    Contact *k = find_contact(a, id);
    if (!k) return "unknown-contact";
    for (size_t i = 0; i < a->chats.n; i++)
        if (a->chats.v[i]->is_group && member(a->chats.v[i], id)) return "contact-in-use";
    Chat *ch = chat_with(a, id);
    if (ch) chat_del(a, ch);
    for (size_t i = 0; i < a->contacts.n; i++)
        if (a->contacts.v[i] == k) { VDEL(a->contacts, i); break; }
    free(k->account); free(k->address); free(k->name); free(k->avatar); free(k->bio); free(k);
    ev_plain(a, EV_CONTACTS);
    return NULL;
}

void M(delete_contact)(uint64_t h, uint32_t id, RustCallStatus *st) { RUN(st, op_delete_contact(a, id)); }

RustBuffer M(invite_link)(uint64_t h, RustCallStatus *st) {
    char *link = NULL;
    QUIET(st, link = invite_link(a, NULL));
    RustBuffer b = link ? rb_str(link) : (RustBuffer){ 0 };
    free(link);
    return b;
}

void M(reset_invite)(uint64_t h, RustCallStatus *st) {
    QUIET(st, free(a->invite); a->invite = token());
}

uint64_t M(accept_invite)(uint64_t h, RustBuffer link) {
    RustCallStatus st = { 0 };
    char *l = arg_str(link);
    uint32_t out = 0;
    RUN(&st, op_accept_invite(a, l, &out));
    free(l);
    return fut_ready(&st, out, (RustBuffer){ 0 });
}

static const char *op_encryption_info(Account *a, uint32_t id, W *w) {
    Chat *ch = find_chat(a, id);
    if (!ch) return "unknown-chat";
    if (ch->is_device) { w_bytes(w, "No encryption.", 14); return NULL; }
    const char *head = "End-to-end encryption is on.\n\nFingerprints:";
    w_bytes(w, head, strlen(head));
    for (size_t i = 0; i <= a->contacts.n; i++) {
        Contact *k = i ? a->contacts.v[i - 1] : NULL;
        if (k && !(ch->is_group ? member(ch, k->id) != NULL : ch->contact == k->id)) continue;
        const char *acc = k ? k->account : a->account;
        uint8_t fp[32];
        char hx[65], *line = fmt("\n\n%s (%s):\n", k ? k->name : a->name[0] ? a->name : "Me", acc);
        char *seed = fmt("fingerprint:%s", acc);
        sha256(seed, strlen(seed), fp);
        hex(fp, 20, hx);
        w_bytes(w, line, strlen(line));
        for (int j = 0; j < 40; j += 4) {
            if (j) w_u8(w, j == 20 ? '\n' : ' ');
            for (int c = 0; c < 4; c++) w_u8(w, (uint8_t)toupper((unsigned char)hx[j + c]));
        }
        free(line);
        free(seed);
    }
    return NULL;
}

RustBuffer M(encryption_info)(uint64_t h, uint32_t id, RustCallStatus *st) {
    W w = { 0 };
    RUN(st, op_encryption_info(a, id, &w));
    return result(&w, st);
}

/* ---- chats ---- */

typedef struct { Chat *ch; int64_t t; } Ranked;

static int by_rank(const void *x, const void *y) {
    const Ranked *p = x, *q = y;
    if (p->ch->pinned != q->ch->pinned) return p->ch->pinned ? -1 : 1;
    if (p->t != q->t) return p->t > q->t ? -1 : 1;
    return p->ch->id > q->ch->id ? -1 : 1;
}

enum { LIST_MAIN, LIST_ARCHIVED, LIST_SHARED };

/* Chat summaries, pinned first, then by the latest activity. */
static void w_chat_list(W *w, Account *a, int which, const char *query, uint32_t contact) {
    VEC(Ranked) list = { 0 };
    purge(a);
    for (size_t i = 0; i < a->chats.n; i++) {
        Chat *ch = a->chats.v[i];
        Contact *k = ch->contact ? find_contact(a, ch->contact) : NULL;
        Message *m = chat_last_msg(a, ch);
        bool q = query && *query;
        bool take = which == LIST_SHARED ? ch->is_group && member(ch, contact)
                  : which == LIST_ARCHIVED ? ch->archived && !(k && k->blocked)
                  : (!ch->archived || q) && !(k && k->blocked) && (!q || strcasestr(chat_name(a, ch), query));
        Ranked r = { ch, m ? m->time : ch->created };
        if (take) VPUSH(list, r);
    }
    if (list.n) qsort(list.v, list.n, sizeof *list.v, by_rank);
    w_u32(w, (uint32_t)list.n);
    for (size_t i = 0; i < list.n; i++) w_chat_summary(w, a, list.v[i].ch);
    free(list.v);
}

RustBuffer M(chats)(uint64_t h, RustBuffer query, RustCallStatus *st) {
    char *q = arg_ostr(query);
    W w = { 0 };
    QUIET(st, w_chat_list(&w, a, LIST_MAIN, q, 0));
    free(q);
    return result(&w, st);
}

RustBuffer M(archived_chats)(uint64_t h, RustCallStatus *st) {
    W w = { 0 };
    QUIET(st, w_chat_list(&w, a, LIST_ARCHIVED, NULL, 0));
    return result(&w, st);
}

RustBuffer M(shared_chats)(uint64_t h, uint32_t contact, RustCallStatus *st) {
    W w = { 0 };
    QUIET(st, w_chat_list(&w, a, LIST_SHARED, NULL, contact));
    return result(&w, st);
}

static const char *op_chat(Account *a, uint32_t id, W *w) {
    Chat *ch = find_chat(a, id);
    if (!ch) return "unknown-chat";
    w_chat(w, a, ch);
    return NULL;
}

RustBuffer M(chat)(uint64_t h, uint32_t id, RustCallStatus *st) {
    W w = { 0 };
    RUN(st, op_chat(a, id, &w));
    return result(&w, st);
}

enum { SET_PINNED, SET_ARCHIVED, SET_MUTED, SET_ACCEPTED, SET_CLEARED, SET_DELETED };

/* Chat flags; pinning and archiving exclude each other. */
static const char *op_chat_set(Account *a, uint32_t id, int what, bool on, int64_t until) {
    Chat *ch = find_chat(a, id);
    if (!ch) return "unknown-chat";
    switch (what) {
    case SET_PINNED: ch->pinned = on; if (on) ch->archived = false; break;
    case SET_ARCHIVED: ch->archived = on; if (on) ch->pinned = false; break;
    case SET_MUTED: ch->muted = on; ch->muted_until = on ? until : 0; break;
    case SET_ACCEPTED: ch->is_request = false; break;
    case SET_CLEARED: clear_chat(a, ch); break;
    case SET_DELETED: chat_del(a, ch); ev_plain(a, EV_CHAT_LIST); return NULL;
    }
    ev_chat(a, id);
    ev_plain(a, EV_CHAT_LIST);
    return NULL;
}

void M(set_pinned)(uint64_t h, uint32_t id, int8_t on, RustCallStatus *st) { RUN(st, op_chat_set(a, id, SET_PINNED, on, 0)); }
void M(set_archived)(uint64_t h, uint32_t id, int8_t on, RustCallStatus *st) { RUN(st, op_chat_set(a, id, SET_ARCHIVED, on, 0)); }
void M(unmute)(uint64_t h, uint32_t id, RustCallStatus *st) { RUN(st, op_chat_set(a, id, SET_MUTED, false, 0)); }
void M(accept_chat)(uint64_t h, uint32_t id, RustCallStatus *st) { RUN(st, op_chat_set(a, id, SET_ACCEPTED, true, 0)); }
void M(clear_chat)(uint64_t h, uint32_t id, RustCallStatus *st) { RUN(st, op_chat_set(a, id, SET_CLEARED, true, 0)); }
void M(delete_chat)(uint64_t h, uint32_t id, RustCallStatus *st) { RUN(st, op_chat_set(a, id, SET_DELETED, true, 0)); }

/* until: epoch ms, None = for ever */
void M(mute)(uint64_t h, uint32_t id, RustBuffer until, RustCallStatus *st) {
    R r = r_open(until);
    int64_t t = r_u8(&r) ? (int64_t)r_u64(&r) : 0;
    rb_free(until);
    RUN(st, op_chat_set(a, id, SET_MUTED, true, t));
}

void M(set_draft)(uint64_t h, uint32_t id, RustBuffer text, RustCallStatus *st) {
    char *t = arg_ostr(text);
    Chat *ch = NULL;
    QUIET(st, if ((ch = find_chat(a, id))) { set_str(&ch->draft, t && *t ? t : NULL); ev_plain(a, EV_CHAT_LIST); });
    free(t);
}

void M(mark_read)(uint64_t h, uint32_t id, RustCallStatus *st) {
    Chat *ch = NULL;
    QUIET(st, if ((ch = find_chat(a, id))) mark_read(a, ch));
}

void M(mark_all_read)(uint64_t h, int8_t archived, RustCallStatus *st) {
    QUIET(st, for (size_t i = 0; i < a->chats.n; i++) if (a->chats.v[i]->archived == (archived != 0)) mark_read(a, a->chats.v[i]));
}

static const char *op_disappearing(Account *a, uint32_t id, uint32_t seconds) {
    Chat *ch = find_chat(a, id);
    const char *err = send_check(a, ch);
    if (err || ch->ephemeral == seconds) return err;
    ch->ephemeral = seconds;
    Message *m = msg_new(a, ch, K_SYSTEM, NULL);
    free(m->text);
    m->text = seconds ? fmt("Message timer set to %u s.", seconds) : xstrdup("Message timer disabled.");
    m->sys = calloc(1, sizeof *m->sys);
    *m->sys = (SysMsg){ .tag = SYS_TIMER, .seconds = seconds };
    send_out(a, ch, m);
    return NULL;
}

uint64_t M(set_disappearing)(uint64_t h, uint32_t id, uint32_t seconds) {
    RustCallStatus st = { 0 };
    RUN(&st, op_disappearing(a, id, seconds));
    return fut_ready(&st, 0, (RustBuffer){ 0 });
}

/* ---- groups ---- */

static const char *group_check(Chat *ch) {
    if (!ch) return "unknown-chat";
    if (!ch->is_group) return "not-a-group";
    return member(ch, 0) ? NULL : "not-a-member";
}

/* A system message of a in group ch (text and change as given), sent to the members */
static void group_event(Account *a, Chat *ch, SysMsg s, char *text) {
    Message *m = msg_new(a, ch, K_SYSTEM, NULL);
    free(m->text);
    m->text = text;
    m->sys = calloc(1, sizeof *m->sys);
    *m->sys = s;
    send_out(a, ch, m);
}

static const char *op_create_group(Account *a, const char *name, const char *avatar, U32s ids, uint32_t *out) {
    if (blank(name)) return "invalid-name";
    for (size_t i = 0; i < ids.n; i++)
        if (!find_contact(a, ids.v[i])) return "unknown-contact";
    Chat *ch = chat_new(a);
    ch->is_group = true;
    ch->name = xstrdup(name);
    ch->avatar = avatar && *avatar ? xstrdup(avatar) : NULL;
    ch->grpid = token();
    ch->invite = token();
    member_add(ch, 0, true);
    for (size_t i = 0; i < ids.n; i++) member_add(ch, ids.v[i], false);
    group_event(a, ch, (SysMsg){ .tag = SYS_GROUP_CREATED, .name = xstrdup(name) }, fmt("Group \"%s\" created.", name));
    *out = ch->id;
    return NULL;
}

uint64_t M(create_group)(uint64_t h, RustBuffer name, RustBuffer avatar, RustBuffer members) {
    RustCallStatus st = { 0 };
    char *n = arg_str(name), *av = arg_ostr(avatar);
    U32s ids = arg_u32s(members);
    uint32_t out = 0;
    RUN(&st, op_create_group(a, n, av, ids, &out));
    free(n);
    free(av);
    free(ids.v);
    return fut_ready(&st, out, (RustBuffer){ 0 });
}

static const char *op_group_info(Account *a, uint32_t id, W *w) {
    Chat *ch = find_chat(a, id);
    if (!ch) return "unknown-chat";
    if (!ch->is_group) return "not-a-group";
    Member *me = member(ch, 0);
    w_u32(w, ch->id);
    w_str(w, ch->name);
    w_ostr(w, ch->avatar);
    w_u32(w, (uint32_t)ch->members.n);
    for (size_t i = 0; i < ch->members.n; i++) {
        Contact *k = ch->members.v[i].contact ? find_contact(a, ch->members.v[i].contact) : NULL;
        w_ou32(w, k ? k->id : 0);
        w_str(w, k ? k->name : a->name);
        w_str(w, k ? k->account : a->account);
        w_str(w, k ? k->address : a->address);
        w_ostr(w, k ? k->avatar : a->avatar);
        w_bool(w, ch->members.v[i].admin);
    }
    w_bool(w, me);
    w_bool(w, me && me->admin);
    return NULL;
}

RustBuffer M(group_info)(uint64_t h, uint32_t id, RustCallStatus *st) {
    W w = { 0 };
    RUN(st, op_group_info(a, id, &w));
    return result(&w, st);
}

static const char *op_group_name(Account *a, uint32_t id, const char *name) {
    Chat *ch = find_chat(a, id);
    const char *err = group_check(ch);
    if (err || blank(name)) return err ? err : "invalid-name";
    if (!strcmp(ch->name, name)) return NULL;
    char *old = ch->name;
    ch->name = xstrdup(name);
    group_event(a, ch, (SysMsg){ .tag = SYS_GROUP_NAME, .name = xstrdup(name), .old_name = old },
                fmt("Group name changed from \"%s\" to \"%s\".", old, name));
    return NULL;
}

uint64_t M(set_group_name)(uint64_t h, uint32_t id, RustBuffer name) {
    RustCallStatus st = { 0 };
    char *n = arg_str(name);
    RUN(&st, op_group_name(a, id, n));
    free(n);
    return fut_ready(&st, 0, (RustBuffer){ 0 });
}

static const char *op_group_avatar(Account *a, uint32_t id, const char *path) {
    Chat *ch = find_chat(a, id);
    const char *err = group_check(ch);
    if (err) return err;
    set_str(&ch->avatar, path && *path ? path : NULL);
    group_event(a, ch, (SysMsg){ .tag = SYS_GROUP_AVATAR }, xstrdup(path && *path ? "Group image changed." : "Group image deleted."));
    return NULL;
}

uint64_t M(set_group_avatar)(uint64_t h, uint32_t id, RustBuffer avatar) {
    RustCallStatus st = { 0 };
    char *p = arg_ostr(avatar);
    RUN(&st, op_group_avatar(a, id, p));
    free(p);
    return fut_ready(&st, 0, (RustBuffer){ 0 });
}

static const char *op_add_members(Account *a, uint32_t id, U32s ids) {
    Chat *ch = find_chat(a, id);
    const char *err = group_check(ch);
    for (size_t i = 0; !err && i < ids.n; i++)
        if (!find_contact(a, ids.v[i])) err = "unknown-contact";
    for (size_t i = 0; !err && i < ids.n; i++) {
        Contact *k = find_contact(a, ids.v[i]);
        if (member(ch, k->id)) continue;
        member_add(ch, k->id, false);
        group_event(a, ch, (SysMsg){ .tag = SYS_MEMBER_ADDED, .contact = k->id, .name = xstrdup(k->name) },
                    fmt("Member %s added.", k->name));
    }
    return err;
}

uint64_t M(add_group_members)(uint64_t h, uint32_t id, RustBuffer contacts) {
    RustCallStatus st = { 0 };
    U32s ids = arg_u32s(contacts);
    RUN(&st, op_add_members(a, id, ids));
    free(ids.v);
    return fut_ready(&st, 0, (RustBuffer){ 0 });
}

/* Removing is for admins; the removed member still gets the message. */
static const char *op_remove_member(Account *a, uint32_t id, uint32_t contact) {
    Chat *ch = find_chat(a, id);
    const char *err = group_check(ch);
    Contact *k = find_contact(a, contact);
    if (err) return err;
    if (!k || !member(ch, contact)) return "unknown-contact";
    if (!member(ch, 0)->admin) return "not-admin";
    group_event(a, ch, (SysMsg){ .tag = SYS_MEMBER_REMOVED, .contact = k->id, .name = xstrdup(k->name) },
                fmt("Member %s removed.", k->name));
    member_del(ch, contact);
    return NULL;
}

uint64_t M(remove_group_member)(uint64_t h, uint32_t id, uint32_t contact) {
    RustCallStatus st = { 0 };
    RUN(&st, op_remove_member(a, id, contact));
    return fut_ready(&st, 0, (RustBuffer){ 0 });
}

static const char *op_leave(Account *a, uint32_t id) {
    Chat *ch = find_chat(a, id);
    const char *err = group_check(ch);
    if (err) return err;
    group_event(a, ch, (SysMsg){ .tag = SYS_MEMBER_LEFT }, fmt("%s left the group.", a->name));
    member_del(ch, 0);
    ev_chat(a, ch->id);
    return NULL;
}

uint64_t M(leave_group)(uint64_t h, uint32_t id) {
    RustCallStatus st = { 0 };
    RUN(&st, op_leave(a, id));
    return fut_ready(&st, 0, (RustBuffer){ 0 });
}

static const char *op_group_link(Account *a, uint32_t id, char **link, bool reset) {
    Chat *ch = find_chat(a, id);
    const char *err = group_check(ch);
    if (err) return err;
    if (reset) { free(ch->invite); ch->invite = token(); }
    else *link = invite_link(a, ch);
    return NULL;
}

RustBuffer M(group_invite_link)(uint64_t h, uint32_t id, RustCallStatus *st) {
    char *link = NULL;
    RUN(st, op_group_link(a, id, &link, false));
    RustBuffer b = link ? rb_str(link) : (RustBuffer){ 0 };
    free(link);
    return b;
}

void M(reset_group_invite)(uint64_t h, uint32_t id, RustCallStatus *st) {
    RUN(st, op_group_link(a, id, NULL, true));
}

/* ---- messages ---- */

static const char *op_message(Account *a, uint32_t id, W *w) {
    Message *m;
    purge(a);
    if (!(m = find_msg(a, id))) return "unknown-message";
    w_message(w, a, m);
    return NULL;
}

RustBuffer M(message)(uint64_t h, uint32_t id, RustCallStatus *st) {
    W w = { 0 };
    RUN(st, op_message(a, id, &w));
    return result(&w, st);
}

/* The last `limit` messages of the chat before message id `before` (if given), oldest first. */
static void w_messages(W *w, Account *a, uint32_t chat, uint32_t before, uint32_t limit) {
    size_t n = 0, first = a->msgs.n;
    purge(a);
    for (size_t i = a->msgs.n; i-- > 0 && n < limit;)
        if (a->msgs.v[i]->chat == chat && (!before || a->msgs.v[i]->id < before)) { n++; first = i; }
    w_u32(w, (uint32_t)n);
    for (size_t i = first; n && i < a->msgs.n; i++)
        if (a->msgs.v[i]->chat == chat && (!before || a->msgs.v[i]->id < before)) w_message(w, a, a->msgs.v[i]);
}

RustBuffer M(messages)(uint64_t h, uint32_t chat, RustBuffer before, uint32_t limit, RustCallStatus *st) {
    uint32_t b = arg_ou32(before);
    W w = { 0 };
    QUIET(st, w_messages(&w, a, chat, b, limit));
    return result(&w, st);
}

/* Messages matching: query (text or file name, any case) or kinds; chat 0 = all chats. */
static void w_found(W *w, Account *a, uint32_t chat, const char *query, U32s *kinds) {
    W list = { 0 };
    uint32_t n = 0;
    purge(a);
    for (size_t i = 0; i < a->msgs.n; i++) {
        Message *m = a->msgs.v[i];
        bool take = (!chat || m->chat == chat) && m->kind != K_SYSTEM;
        if (take && query) take = *query && (strcasestr(m->text, query) || (m->file_name && strcasestr(m->file_name, query)));
        for (size_t k = 0; take && kinds && k <= kinds->n; k++)
            if (k == kinds->n) take = false;
            else if (kinds->v[k] == (uint32_t)m->kind) break;
        if (take) { w_message(&list, a, m); n++; }
    }
    w_u32(w, n);
    w_bytes(w, list.p, list.n);
    free(list.p);
}

RustBuffer M(search_messages)(uint64_t h, RustBuffer chat, RustBuffer query, RustCallStatus *st) {
    uint32_t c = arg_ou32(chat);
    char *q = arg_str(query);
    W w = { 0 };
    QUIET(st, w_found(&w, a, c, q, NULL));
    free(q);
    return result(&w, st);
}

RustBuffer M(media_messages)(uint64_t h, uint32_t chat, RustBuffer kinds, RustCallStatus *st) {
    U32s k = arg_u32s(kinds);
    W w = { 0 };
    QUIET(st, w_found(&w, a, chat, NULL, &k));
    free(k.v);
    return result(&w, st);
}

uint32_t M(count_messages_older_than)(uint64_t h, uint32_t seconds, RustCallStatus *st) {
    uint32_t n = 0;
    int64_t cut = now_ms() - seconds * 1000LL;
    QUIET(st, for (size_t i = 0; i < a->msgs.n; i++) n += a->msgs.v[i]->time < cut && a->msgs.v[i]->chat != a->self_chat);
    return n;
}

uint64_t M(max_attachment_size)(uint64_t h, RustCallStatus *st) { (void)h; (void)st; return MAX_ATTACHMENT_SIZE; }

static const char *op_send_text(Account *a, uint32_t id, const char *text, uint32_t reply, uint32_t *out) {
    Chat *ch = find_chat(a, id);
    const char *err = send_check(a, ch);
    if (err) return err;
    if (blank(text)) return "empty-message";
    if (reply && !find_msg(a, reply)) return "unknown-message";
    Message *m = msg_new(a, ch, K_TEXT, text);
    m->reply_to = reply;
    send_out(a, ch, m);
    *out = m->id;
    return NULL;
}

uint64_t M(send_text)(uint64_t h, uint32_t chat, RustBuffer text, RustBuffer reply) {
    RustCallStatus st = { 0 };
    char *t = arg_str(text);
    uint32_t r = arg_ou32(reply), out = 0;
    RUN(&st, op_send_text(a, chat, t, r, &out));
    free(t);
    return fut_ready(&st, out, (RustBuffer){ 0 });
}

/* kind: MediaKind 1..7 (IMAGE..FILE), which is MessageKind IMAGE..FILE less 2 */
static const char *op_send_media(Account *a, uint32_t id, int kind, const char *path, const char *text,
                                 uint32_t reply, uint32_t duration, uint32_t *out) {
    Chat *ch = find_chat(a, id);
    const char *err = send_check(a, ch);
    struct stat sb;
    if (err) return err;
    if (kind < 1 || kind > 7) return "io-error";
    if (reply && !find_msg(a, reply)) return "unknown-message";
    if (!a->files_backend) return "upload-not-configured";
    if (stat(path, &sb) || !S_ISREG(sb.st_mode)) return "io-error";
    if ((uint64_t)sb.st_size > MAX_ATTACHMENT_SIZE) return "too-large";
    const char *base = strrchr(path, '/') ? strrchr(path, '/') + 1 : path;
    Message *m = msg_new(a, ch, kind + 2, text);
    m->file_name = xstrdup(base);
    m->mime = xstrdup(mime_of(base));
    m->has_size = true;
    m->size = (uint64_t)sb.st_size;
    m->duration_ms = duration;
    m->reply_to = reply;
    if (!(m->file_path = blob_copy(a, m, path, false))) { msg_del(a, m); return "io-error"; }
    if (m->kind == K_IMAGE || m->kind == K_GIF || m->kind == K_STICKER) image_size(m->file_path, &m->width, &m->height);
    send_out(a, ch, m);
    *out = m->id;
    return NULL;
}

uint64_t M(send_media)(uint64_t h, uint32_t chat, RustBuffer kind, RustBuffer path, RustBuffer text,
                       RustBuffer reply, RustBuffer duration) {
    RustCallStatus st = { 0 };
    R r = r_open(kind);
    int k = (int)r_u32(&r);
    rb_free(kind);
    char *p = arg_str(path), *t = arg_ostr(text);
    uint32_t re = arg_ou32(reply), d = arg_ou32(duration), out = 0;
    RUN(&st, op_send_media(a, chat, k, p, t ? t : "", re, d, &out));
    free(p);
    free(t);
    return fut_ready(&st, out, (RustBuffer){ 0 });
}

static const char *op_send_vcard(Account *a, uint32_t id, uint32_t contact, uint32_t *out) {
    Chat *ch = find_chat(a, id);
    const char *err = send_check(a, ch);
    Contact *k = find_contact(a, contact);
    if (err || !k) return err ? err : "unknown-contact";
    Message *m = msg_new(a, ch, K_VCARD, NULL);
    m->vc_name = xstrdup(k->name);
    m->vc_account = xstrdup(k->account);
    m->vc_address = xstrdup(k->address);
    send_out(a, ch, m);
    *out = m->id;
    return NULL;
}

uint64_t M(send_vcard)(uint64_t h, uint32_t chat, uint32_t contact) {
    RustCallStatus st = { 0 };
    uint32_t out = 0;
    RUN(&st, op_send_vcard(a, chat, contact, &out));
    return fut_ready(&st, out, (RustBuffer){ 0 });
}

static const char *op_forward(Account *a, U32s ids, uint32_t to, W *w) {
    Chat *ch = find_chat(a, to);
    const char *err = send_check(a, ch);
    for (size_t i = 0; !err && i < ids.n; i++) {
        Message *m = find_msg(a, ids.v[i]);
        err = !m ? "unknown-message" : m->kind == K_SYSTEM || m->packet ? "cannot-forward" : m->download ? "not-downloaded" : NULL;
    }
    if (err) return err;
    w_u32(w, (uint32_t)ids.n);
    for (size_t i = 0; i < ids.n; i++) {
        Message *m = find_msg(a, ids.v[i]), *f = msg_new(a, ch, m->kind, m->text);
        copy_content(f, m);
        f->file_path = xstrdup(m->file_path);
        f->forwarded = true;
        send_out(a, ch, f);
        w_u32(w, f->id);
    }
    return NULL;
}

uint64_t M(forward)(uint64_t h, RustBuffer msgs, uint32_t to) {
    RustCallStatus st = { 0 };
    U32s ids = arg_u32s(msgs);
    W w = { 0 };
    RUN(&st, op_forward(a, ids, to, &w));
    free(ids.v);
    return fut_ready(&st, 0, result(&w, &st));
}

/* Delivers the outgoing messages again (each recipient gets one copy). */
static const char *op_resend(Account *a, U32s ids) {
    for (size_t i = 0; i < ids.n; i++)
        if (!find_msg(a, ids.v[i])) return "unknown-message";
    for (size_t i = 0; i < ids.n; i++) {
        Message *m = find_msg(a, ids.v[i]);
        Chat *ch = find_chat(a, m->chat);
        if (ch && is_out(m)) deliver(a, ch, m);
    }
    return NULL;
}

uint64_t M(resend)(uint64_t h, RustBuffer msgs) {
    RustCallStatus st = { 0 };
    U32s ids = arg_u32s(msgs);
    RUN(&st, op_resend(a, ids));
    free(ids.v);
    return fut_ready(&st, 0, (RustBuffer){ 0 });
}

static const char *op_send_pending(Account *a) {
    for (size_t i = 0; i < a->msgs.n; i++) {
        Message *m = a->msgs.v[i];
        Chat *ch = m->state == ST_PENDING && is_out(m) ? find_chat(a, m->chat) : NULL;
        if (ch) deliver(a, ch, m);
    }
    return NULL;
}

uint64_t M(send_pending)(uint64_t h) {
    RustCallStatus st = { 0 };
    RUN(&st, op_send_pending(a));
    return fut_ready(&st, 0, (RustBuffer){ 0 });
}

void M(delete_messages)(uint64_t h, RustBuffer msgs, RustCallStatus *st) {
    U32s ids = arg_u32s(msgs);
    Message *m;
    QUIET(st, for (size_t i = 0; i < ids.n; i++) if ((m = find_msg(a, ids.v[i]))) msg_del(a, m); ev_plain(a, EV_CHAT_LIST));
    free(ids.v);
}

/* One reaction per person; "" takes it back. It reaches the copies in the other accounts, and
 * the author of the message is notified. */
static const char *op_react(Account *a, uint32_t id, const char *emoji) {
    Message *m = find_msg(a, id);
    if (!m) return "unknown-message";
    set_reaction(m, 0, emoji);
    ev_chat(a, m->chat);
    for (size_t i = 0; i < a->core->accounts.n; i++) {
        Account *b = a->core->accounts.v[i];
        Message *cp = b != a ? msg_by_gid(b, m->gid) : NULL;
        Contact *ka = cp ? contact_by_account(b, a->account) : NULL;
        if (!ka || ka->blocked) continue;
        set_reaction(cp, ka->id, emoji);
        if (*emoji && is_out(cp)) notify_incoming(b, cp, emoji);
        ev_chat(b, cp->chat);
    }
    return NULL;
}

uint64_t M(react)(uint64_t h, uint32_t id, RustBuffer emoji) {
    RustCallStatus st = { 0 };
    char *e = arg_str(emoji);
    RUN(&st, op_react(a, id, e));
    free(e);
    return fut_ready(&st, 0, (RustBuffer){ 0 });
}

static void w_reactions(W *w, Account *a, uint32_t id) {
    Message *m = find_msg(a, id);
    size_t n = m ? m->reactions.n : 0;
    w_u32(w, (uint32_t)n);
    for (size_t i = 0; i < n; i++) {
        Contact *k = m->reactions.v[i].contact ? find_contact(a, m->reactions.v[i].contact) : NULL;
        w_ou32(w, k ? k->id : 0);
        w_str(w, k ? k->name : a->name);
        w_str(w, m->reactions.v[i].emoji);
    }
}

RustBuffer M(message_reactions)(uint64_t h, uint32_t id, RustCallStatus *st) {
    W w = { 0 };
    QUIET(st, w_reactions(&w, a, id));
    return result(&w, st);
}

static void w_deliveries(W *w, Account *a, uint32_t id) {
    Message *m = find_msg(a, id);
    size_t n = m ? m->deliveries.n : 0;
    w_u32(w, (uint32_t)n);
    for (size_t i = 0; i < n; i++) {
        Delivery *d = &m->deliveries.v[i];
        Contact *k = find_contact(a, d->contact);
        w_u32(w, d->contact);
        w_str(w, k ? k->name : "");
        w_i32(w, d->state);
        w_ostr(w, d->error);
    }
}

RustBuffer M(message_deliveries)(uint64_t h, uint32_t id, RustCallStatus *st) {
    W w = { 0 };
    QUIET(st, w_deliveries(&w, a, id));
    return result(&w, st);
}

/* Saving copies the message into Saved Messages (originalId = the message); unsaving deletes the copy. */
static const char *op_set_saved(Account *a, uint32_t id, bool saved) {
    Message *m = find_msg(a, id), *o = m && m->original ? find_msg(a, m->original) : NULL;
    if (!m) return "unknown-message";
    if (o && !saved) { msg_del(a, m); return NULL; }
    if (m->saved == saved) return NULL;
    m->saved = saved;
    ev_chat(a, m->chat);
    if (saved) {
        Chat *self = self_chat(a);
        Message *c = msg_new(a, self, m->kind, m->text);
        copy_content(c, m);
        c->file_path = xstrdup(m->file_path);
        c->from = m->from;
        c->state = is_out(m) ? ST_SENT : ST_SEEN;
        c->original = m->id;
        ev_chat(a, self->id);
    } else {
        for (size_t i = a->msgs.n; i-- > 0;)
            if (a->msgs.v[i]->original == m->id && a->msgs.v[i]->chat == a->self_chat) msg_del(a, a->msgs.v[i]);
    }
    ev_plain(a, EV_CHAT_LIST);
    return NULL;
}

void M(set_saved)(uint64_t h, uint32_t id, int8_t saved, RustCallStatus *st) { RUN(st, op_set_saved(a, id, saved != 0)); }

/* Fetches the file of a message that was not downloaded automatically from the sender's copy. */
static const char *op_download(Account *a, uint32_t id) {
    Message *m = find_msg(a, id);
    if (!m) return "unknown-message";
    if (!m->download) return NULL;
    Contact *k = m->from ? find_contact(a, m->from) : NULL;
    Account *s = k ? core_account_by_relay(a->core, k->account) : NULL;
    Message *o = s ? msg_by_gid(s, m->gid) : NULL;
    m->download = DL_DOWNLOADING;
    char *path = o && o->file_path ? blob_copy(a, m, o->file_path, true) : NULL;
    m->download = path ? 0 : DL_FAILED;
    set_str(&m->file_path, path);
    free(path);
    ev_msg(a, EV_MSG_STATE, m->chat, m->id);
    ev_chat(a, m->chat);
    return m->download ? "download-failed" : NULL;
}

void M(download)(uint64_t h, uint32_t id, RustCallStatus *st) { RUN(st, op_download(a, id)); }

static const char *op_fetch(Account *a, W *w) {
    W list = { 0 };
    uint32_t n = fetch_collect(a, &list);
    w_u32(w, n);
    w_u32(w, n);
    w_bytes(w, list.p, list.n);
    free(list.p);
    return NULL;
}

uint64_t M(fetch_once)(uint64_t h) {
    RustCallStatus st = { 0 };
    W w = { 0 };
    RUN(&st, op_fetch(a, &w));
    return fut_ready(&st, 0, result(&w, &st));
}

/* ---- settings ---- */

RustBuffer M(settings)(uint64_t h, RustCallStatus *st) {
    W w = { 0 };
    QUIET(st, w_bool(&w, a->read_receipts); w_i32(&w, a->media_quality); w_i32(&w, a->auto_download);
          w_ou32(&w, a->delete_device_after); w_bool(&w, a->mentions));
    return result(&w, st);
}

void M(set_settings)(uint64_t h, RustBuffer settings, RustCallStatus *st) {
    R r = r_open(settings);
    bool receipts = r_u8(&r);
    int quality = (int)r_u32(&r), download = (int)r_u32(&r);
    uint32_t after = r_ou32(&r);
    bool mentions = r_u8(&r), ok = !r.bad && quality >= MQ_BALANCED && quality <= MQ_WORSE &&
                                   download >= AD_ALL && download <= AD_MIB25;
    rb_free(settings);
    QUIET(st, if (ok) {
        a->read_receipts = receipts;
        a->media_quality = quality;
        a->auto_download = download;
        a->delete_device_after = after;
        a->mentions = mentions;
        purge(a);
    });
}
