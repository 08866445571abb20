/*
 * Stand-in for the native core library (the real engine cannot be had): the in-memory state model.
 * Creating and freeing accounts, lookups, chat/message helpers, events and notifications, and the
 * writers of the records several methods share (ffi.md §5.7).
 */
#include "stub.h"

const Token TOKENS[] = {
    { "bnb", 56, "BNB Smart Chain", "BNB", NULL, 18, true },
    { "usdt", 56, "BNB Smart Chain", "USDT", "0x5a1e000000000000000000000000000000005d70", 18, true },
    { "okb", 196, "X Layer", "OKB", NULL, 18, false },
};
const size_t NTOKENS = sizeof TOKENS / sizeof TOKENS[0];

const Token *token_by_id(const char *id) {
    for (size_t i = 0; i < NTOKENS; i++)
        if (!strcmp(TOKENS[i].id, id)) return &TOKENS[i];
    return NULL;
}

/* ---- accounts ---- */

Account *account_new(Core *c, const char *mnemonic, const char *node) {
    Account *a = calloc(1, sizeof *a);
    char address[43], account[30], invite[17];
    uint8_t rnd[8];
    derive_identity(mnemonic, address, account);
    random_bytes(rnd, sizeof rnd);
    hex(rnd, sizeof rnd, invite);
    a->id = c->next_account++;
    a->core = c;
    a->handle = handle_new(a, true);
    a->mnemonic = xstrdup(mnemonic);
    a->address = xstrdup(address);
    a->account = xstrdup(account);
    a->name = xstrdup("");
    a->bio = xstrdup("");
    a->tag = xstrdup("");
    a->node = xstrdup(node);
    a->invite = xstrdup(invite);
    a->read_receipts = a->mentions = true;
    a->media_quality = MQ_BALANCED;
    a->auto_download = AD_ALL;
    a->next_contact = a->next_chat = a->next_msg = 1;
    VPUSH(c->accounts, a);
    return a;
}

void chat_free(Chat *ch) {
    free(ch->name); free(ch->avatar); free(ch->draft); free(ch->members.v);
    free(ch->grpid); free(ch->invite); free(ch);
}

void msg_free(Message *m) {
    free(m->text); free(m->error); free(m->file_path); free(m->file_name); free(m->mime);
    free(m->vc_name); free(m->vc_account); free(m->vc_address);
    for (size_t i = 0; i < m->reactions.n; i++) free(m->reactions.v[i].emoji);
    for (size_t i = 0; i < m->deliveries.n; i++) free(m->deliveries.v[i].error);
    free(m->reactions.v); free(m->deliveries.v);
    if (m->sys) { free(m->sys->name); free(m->sys->old_name); free(m->sys); }
    free(m);
}

/* Removes a from its core and releases its state; its handle stops resolving. */
void account_free(Account *a) {
    Core *c = a->core;
    for (size_t i = 0; i < c->accounts.n; i++)
        if (c->accounts.v[i] == a) { VDEL(c->accounts, i); break; }
    if (c->selected == a->id) c->selected = 0;
    handle_drop(a->handle);
    if (wallet_free) wallet_free(a);
    for (size_t i = 0; i < a->contacts.n; i++) {
        Contact *k = a->contacts.v[i];
        free(k->account); free(k->address); free(k->name); free(k->avatar); free(k->bio); free(k);
    }
    for (size_t i = 0; i < a->chats.n; i++) chat_free(a->chats.v[i]);
    for (size_t i = 0; i < a->msgs.n; i++) msg_free(a->msgs.v[i]);
    free(a->contacts.v); free(a->chats.v); free(a->msgs.v);
    free(a->mnemonic); free(a->address); free(a->account); free(a->name); free(a->avatar);
    free(a->bio); free(a->tag); free(a->node); free(a->files_backend); free(a->invite);
    free(a);
}

Account *core_account_by_id(Core *c, uint32_t id) {
    for (size_t i = 0; i < c->accounts.n; i++)
        if (c->accounts.v[i]->id == id) return c->accounts.v[i];
    return NULL;
}

Account *core_account_by_relay(Core *c, const char *account) {
    for (size_t i = 0; i < c->accounts.n; i++)
        if (!strcmp(c->accounts.v[i]->account, account)) return c->accounts.v[i];
    return NULL;
}

/* ---- lookups and chat/message helpers ---- */

Contact *find_contact(Account *a, uint32_t id) {
    for (size_t i = 0; i < a->contacts.n; i++)
        if (a->contacts.v[i]->id == id) return a->contacts.v[i];
    return NULL;
}

Chat *find_chat(Account *a, uint32_t id) {
    for (size_t i = 0; i < a->chats.n; i++)
        if (a->chats.v[i]->id == id) return a->chats.v[i];
    return NULL;
}

Message *find_msg(Account *a, uint32_t id) {
    for (size_t i = 0; i < a->msgs.n; i++)
        if (a->msgs.v[i]->id == id) return a->msgs.v[i];
    return NULL;
}

Chat *chat_new(Account *a) {
    Chat *ch = calloc(1, sizeof *ch);
    ch->id = a->next_chat++;
    ch->created = now_ms();
    VPUSH(a->chats, ch);
    return ch;
}

Message *msg_new(Account *a, Chat *ch, int kind, const char *text) {
    Message *m = calloc(1, sizeof *m);
    m->id = a->next_msg++;
    m->chat = ch->id;
    m->kind = kind;
    m->text = xstrdup(text ? text : "");
    m->time = now_ms();
    m->state = ST_PENDING;
    VPUSH(a->msgs, m);
    return m;
}

static bool outgoing(const Message *m) { return m->state <= ST_FAILED; }

static bool chat_muted(const Chat *ch) {
    return ch->muted && (!ch->muted_until || ch->muted_until > now_ms());
}

uint32_t chat_unread(Account *a, Chat *ch) {
    uint32_t n = 0;
    for (size_t i = 0; i < a->msgs.n; i++)
        n += a->msgs.v[i]->chat == ch->id && a->msgs.v[i]->state == ST_INCOMING;
    return n;
}

const char *chat_name(Account *a, Chat *ch) {
    Contact *k = ch->contact ? find_contact(a, ch->contact) : NULL;
    return k ? k->name : ch->name;
}

const char *sender_name(Account *a, Message *m) {
    Contact *k = m->from ? find_contact(a, m->from) : NULL;
    if (k) return k->name;
    if (outgoing(m)) return a->name;
    Chat *ch = find_chat(a, m->chat);
    return ch ? chat_name(a, ch) : "";
}

Message *chat_last_msg(Account *a, Chat *ch) {
    for (size_t i = a->msgs.n; i-- > 0;)
        if (a->msgs.v[i]->chat == ch->id) return a->msgs.v[i];
    return NULL;
}

static const char *msg_preview(const Message *m) {
    return !m->text[0] && m->file_name ? m->file_name : m->text;
}

/* ---- events ---- */

void ev_plain(Account *a, int tag) { W w = { 0 }; w_i32(&w, tag); emit(a, &w); }

void ev_chat(Account *a, uint32_t chat) {
    W w = { 0 };
    w_i32(&w, EV_MESSAGES);
    w_u32(&w, chat);
    emit(a, &w);
}

void ev_msg(Account *a, int tag, uint32_t chat, uint32_t msg) {
    W w = { 0 };
    w_i32(&w, tag);
    w_u32(&w, chat);
    w_u32(&w, msg);
    emit(a, &w);
}

void ev_error(Account *a, const char *text) {
    W w = { 0 };
    w_i32(&w, EV_ERROR);
    w_str(&w, text);
    emit(a, &w);
}

void ev_progress(Account *a, uint32_t msg, uint64_t done, uint64_t total) {
    W w = { 0 };
    w_i32(&w, EV_PROGRESS);
    w_u32(&w, msg);
    w_u64(&w, done);
    w_u64(&w, total);
    emit(a, &w);
}

void notify_incoming(Account *a, Message *m, const char *reaction) {
    if (!a->started) return;
    ev_msg(a, reaction ? EV_REACTION : EV_INCOMING, m->chat, m->id);
    W w = { 0 };
    w_i32(&w, EV_NOTIFICATION);
    w_notification(&w, a, m, reaction);
    emit(a, &w);
    if (!reaction) m->notified = true;
}

uint32_t fetch_collect(Account *a, W *notifications) {
    uint32_t n = 0;
    for (size_t i = 0; i < a->msgs.n; i++) {
        Message *m = a->msgs.v[i];
        if (m->state != ST_INCOMING || m->notified) continue;
        w_notification(notifications, a, m, NULL);
        m->notified = true;
        n++;
    }
    return n;
}

/* ---- record writers ---- */

void w_account_info(W *w, Account *a) {
    uint32_t unread = 0;
    for (size_t i = 0; i < a->chats.n; i++) {
        Chat *ch = a->chats.v[i];
        if (!ch->archived && !ch->is_request && !chat_muted(ch)) unread += chat_unread(a, ch);
    }
    w_u32(w, a->id);
    w_str(w, a->address);
    w_str(w, a->account);
    w_str(w, a->name);
    w_ostr(w, a->avatar);
    w_str(w, a->node);
    w_str(w, a->bio);
    w_bool(w, a->muted);
    w_str(w, a->tag);
    w_u32(w, unread);
}

void w_contact(W *w, Contact *c) {
    w_u32(w, c->id);
    w_str(w, c->account);
    w_str(w, c->address);
    w_str(w, c->name);
    w_ostr(w, c->avatar);
    w_bool(w, c->verified);
    w_str(w, c->bio);
    w_oi64(w, c->last_seen);
    w_bool(w, c->blocked);
}

static bool is_member(const Chat *ch) {
    for (size_t i = 0; i < ch->members.n; i++)
        if (!ch->members.v[i].contact) return true;
    return false;
}

void w_chat(W *w, Account *a, Chat *ch) {
    Contact *k = ch->contact ? find_contact(a, ch->contact) : NULL;
    bool blocked = k && k->blocked, muted = chat_muted(ch);
    w_u32(w, ch->id);
    w_str(w, chat_name(a, ch));
    w_ostr(w, k ? k->avatar : ch->avatar);
    w_bool(w, ch->is_group);
    w_ou32(w, ch->contact);
    w_bool(w, k && k->verified);
    w_bool(w, ch->is_self);
    w_bool(w, ch->is_device);
    w_bool(w, ch->is_request);
    w_bool(w, !ch->is_device && !ch->is_request && !blocked && (!ch->is_group || is_member(ch)));
    w_bool(w, ch->archived);
    w_bool(w, ch->pinned);
    w_bool(w, muted);
    w_oi64(w, muted ? ch->muted_until : 0);
    w_u32(w, ch->ephemeral);
    w_bool(w, blocked);
    w_u32(w, ch->is_group ? (uint32_t)ch->members.n : k ? 2 : 1);
}

void w_chat_summary(W *w, Account *a, Chat *ch) {
    Contact *k = ch->contact ? find_contact(a, ch->contact) : NULL;
    Message *m = chat_last_msg(a, ch);
    bool from_me = m && !m->from && outgoing(m);
    w_u32(w, ch->id);
    w_str(w, chat_name(a, ch));
    w_ostr(w, k ? k->avatar : ch->avatar);
    w_bool(w, ch->is_group);
    w_ostr(w, m ? msg_preview(m) : NULL);
    w_i64(w, m ? m->time : 0);
    w_oenum(w, m ? m->state : 0);
    w_u32(w, chat_unread(a, ch));
    w_bool(w, ch->pinned);
    w_bool(w, chat_muted(ch));
    w_ostr(w, ch->draft);
    w_bool(w, ch->archived);
    w_bool(w, ch->is_self);
    w_bool(w, ch->is_device);
    w_bool(w, ch->is_request);
    w_oenum(w, m ? m->kind : 0);
    w_bool(w, from_me);
    w_oi64(w, k ? k->last_seen : 0);
    w_ostr(w, ch->is_group && m && m->from ? sender_name(a, m) : NULL);
}

static void w_sysmsg(W *w, const SysMsg *s) {
    w_i32(w, s->tag);
    switch (s->tag) {
    case SYS_TIMER: w_u32(w, s->seconds); break;
    case SYS_GROUP_CREATED: w_str(w, s->name); break;
    case SYS_GROUP_NAME: w_str(w, s->name); w_str(w, s->old_name); break;
    case SYS_MEMBER_ADDED: case SYS_MEMBER_REMOVED: w_ou32(w, s->contact); w_str(w, s->name); break;
    case SYS_PACKET_CLAIMED: w_ou32(w, s->claimer); w_ou32(w, s->owner); w_ou32(w, s->packet_msg); break;
    default: break; /* GroupAvatarChanged, MemberLeft carry no fields */
    }
}

void w_message(W *w, Account *a, Message *m) {
    w_u32(w, m->id);
    w_u32(w, m->chat);
    w_ou32(w, m->from);
    w_str(w, sender_name(a, m));
    w_str(w, m->text);
    w_i64(w, m->time);
    w_i32(w, m->state);
    w_ostr(w, m->error);
    w_ou32(w, m->reply_to);
    w_i32(w, m->kind);
    w_ostr(w, m->file_path);
    w_ostr(w, m->file_name);
    w_ostr(w, m->mime);
    w_bool(w, m->has_size);
    if (m->has_size) w_u64(w, m->size);
    w_ou32(w, m->width);
    w_ou32(w, m->height);
    w_ou32(w, m->duration_ms);
    w_bool(w, m->vc_name);
    if (m->vc_name) { w_str(w, m->vc_name); w_str(w, m->vc_account); w_str(w, m->vc_address); }
    /* reactions grouped by emoji, in order of first appearance */
    W list = { 0 };
    uint32_t groups = 0;
    for (size_t i = 0; i < m->reactions.n; i++) {
        const char *e = m->reactions.v[i].emoji;
        bool seen = false, mine = false;
        uint32_t count = 0;
        for (size_t j = 0; j < m->reactions.n; j++) {
            if (strcmp(m->reactions.v[j].emoji, e)) continue;
            if (j < i) seen = true;
            count++;
            mine |= !m->reactions.v[j].contact;
        }
        if (seen) continue;
        w_str(&list, e);
        w_u32(&list, count);
        w_bool(&list, mine);
        groups++;
    }
    w_u32(w, groups);
    w_bytes(w, list.p, list.n);
    free(list.p);
    w_bool(w, m->forwarded);
    w_bool(w, m->saved);
    w_ou32(w, m->original);
    w_oi64(w, m->expires_at);
    w_bool(w, m->sys);
    if (m->sys) w_sysmsg(w, m->sys);
    bool packet = m->packet && w_packet;
    w_bool(w, packet);
    if (packet) w_packet(w, a, m->packet);
    w_oenum(w, m->download);
}

void w_notification(W *w, Account *a, Message *m, const char *reaction) {
    Chat *ch = find_chat(a, m->chat);
    const char *text = msg_preview(m);
    bool mention = false;
    if (ch && ch->is_group && a->name[0]) {
        size_t n = strlen(a->name);
        for (const char *p = strchr(text, '@'); p && !mention; p = strchr(p + 1, '@'))
            mention = !strncmp(p + 1, a->name, n);
    }
    w_u32(w, a->id);
    w_u32(w, m->chat);
    w_u32(w, m->id);
    w_str(w, ch ? chat_name(a, ch) : "");
    w_str(w, sender_name(a, m));
    w_bool(w, ch && ch->is_group);
    w_i32(w, m->kind);
    w_str(w, text);
    w_ostr(w, reaction);
    w_bool(w, a->muted || (ch && chat_muted(ch)));
    w_bool(w, mention);
}

void w_token(W *w, const Token *t) {
    w_str(w, t->id);
    w_u64(w, t->chain_id);
    w_str(w, t->chain_name);
    w_str(w, t->symbol);
    w_ostr(w, t->address);
    w_u8(w, t->decimals);
    w_bool(w, t->packets);
}

void w_proxy_info(W *w, const ProxyInfo *p) {
    w_str(w, p->url);
    w_i32(w, p->kind);
    w_str(w, p->host);
    w_u16(w, p->port);
}

void w_proxy_settings(W *w, Core *c) {
    w_bool(w, c->proxy_enabled);
    w_ostr(w, c->proxy_active);
    w_u32(w, (uint32_t)c->proxies.n);
    for (size_t i = 0; i < c->proxies.n; i++) w_proxy_info(w, &c->proxies.v[i]);
}
