/*
 * Stand-in for the native core library libralteno_core.so (the real messaging and wallet engine
 * cannot be had). It implements the C contract the UniFFI bindings in uniffi/ralteno_core call
 * through JNA (see ../shared/gaps/ffi.md) with plain in-memory state. Shared declarations:
 * ABI structs, wire writer/reader, handles, futures, events, errors and the state model.
 *
 * Files: runtime.c (ABI, futures, handles, events), model.c (state helpers, record writers),
 * core.c (Core methods), account.c (account start-up methods). account_messaging.c and
 * account_wallet.c add the other Account methods; account.c lists the ones it exports.
 */
#ifndef RALTENO_STUB_H
#define RALTENO_STUB_H

#include <stdbool.h>
#include <stddef.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* ---- ABI (ffi.md §2-§4) ---- */
typedef struct RustBuffer { uint64_t capacity; uint64_t len; uint8_t *data; } RustBuffer;
typedef struct ForeignBytes { int32_t len; const uint8_t *data; } ForeignBytes;
typedef struct RustCallStatus { int8_t code; RustBuffer error_buf; } RustCallStatus;
typedef void (*UniffiRustFutureContinuationCallback)(uint64_t data, int8_t poll_result);
typedef void (*UniffiCallbackInterfaceFree)(uint64_t handle);
typedef uint64_t (*UniffiCallbackInterfaceClone)(uint64_t handle);
typedef void (*UniffiCallbackInterfaceEventListenerMethod0)(uint64_t uniffi_handle, uint32_t account_id,
        RustBuffer event, void *uniffi_out_return, RustCallStatus *uniffi_call_status);
typedef struct UniffiVTableCallbackInterfaceEventListener {
    UniffiCallbackInterfaceFree uniffi_free;
    UniffiCallbackInterfaceClone uniffi_clone;
    UniffiCallbackInterfaceEventListenerMethod0 on_event;
} UniffiVTableCallbackInterfaceEventListener;

/* Everything below is internal to the library: hidden, so it neither clashes with nor is
 * interposed by symbols of other libraries loaded into the process. */
#pragma GCC visibility push(hidden)

/* ---- growable arrays ---- */
#define VEC(T) struct { T *v; size_t n, cap; }
#define VPUSH(vec, x) do { \
        if ((vec).n == (vec).cap) { \
            (vec).cap = (vec).cap ? 2 * (vec).cap : 8; \
            (vec).v = xrealloc((vec).v, (vec).cap * sizeof *(vec).v); \
        } \
        (vec).v[(vec).n++] = (x); \
    } while (0)
#define VDEL(vec, i) do { \
        memmove(&(vec).v[i], &(vec).v[(i) + 1], ((vec).n - (i) - 1) * sizeof *(vec).v); \
        (vec).n--; \
    } while (0)

void *xrealloc(void *p, size_t n);
char *xstrdup(const char *s);      /* NULL stays NULL */
void set_str(char **dst, const char *s); /* frees the old value, copies s (NULL allowed) */
int64_t now_ms(void);
void random_bytes(void *out, size_t n);
void sha256(const void *data, size_t n, uint8_t out[32]);
void hex(const uint8_t *in, size_t n, char *out); /* lowercase, NUL-terminated */

/* ---- wire writer (big-endian, ffi.md §5) ---- */
typedef struct { uint8_t *p; size_t n, cap; } W;
void w_bytes(W *w, const void *b, size_t n);
void w_u8(W *w, uint8_t v);
void w_u16(W *w, uint16_t v);
void w_u32(W *w, uint32_t v);
void w_u64(W *w, uint64_t v);
#define w_i32(w, v) w_u32(w, (uint32_t)(v))
#define w_i64(w, v) w_u64(w, (uint64_t)(v))
#define w_bool(w, v) w_u8(w, (v) ? 1 : 0)
void w_str(W *w, const char *s);      /* i32 length + UTF-8; NULL is written as "" */
void w_ostr(W *w, const char *s);     /* Opt<Str>: NULL = None */
void w_ou32(W *w, uint32_t v);        /* Opt<u32>: 0 = None (ids start at 1) */
void w_oi64(W *w, int64_t v);         /* Opt<i64>: 0 = None (times are epoch ms) */
void w_oenum(W *w, int v);            /* Opt<enum>: 0 = None */
RustBuffer w_done(W *w);              /* hands the bytes over as a RustBuffer */
RustBuffer rb_str(const char *s);     /* top-level String: raw UTF-8, no prefix */
RustBuffer rb_enum(int v);            /* top-level enum: 4 bytes */
void rb_free(RustBuffer b);

/* ---- wire reader; bad is set on overrun ---- */
typedef struct { const uint8_t *p; size_t n, i; bool bad; } R;
R r_open(RustBuffer b);
uint8_t r_u8(R *r);
uint32_t r_u32(R *r);
uint64_t r_u64(R *r);
char *r_str(R *r);                    /* malloc'd */
char *r_ostr(R *r);                   /* NULL = None */
uint32_t r_ou32(R *r);                /* 0 = None */
/* Arguments: each takes ownership of the RustBuffer Kotlin passed and frees it. */
char *arg_str(RustBuffer b);          /* String argument -> malloc'd C string */
char *arg_ostr(RustBuffer b);         /* Opt<Str> argument -> NULL or malloc'd */
char *arg_str_or_ostr(RustBuffer b);  /* either shape (ffi.md §7.4) */
uint32_t arg_ou32(RustBuffer b);      /* Opt<u32> argument, 0 = None */
typedef VEC(uint32_t) U32s;
U32s arg_u32s(RustBuffer b);          /* Seq<u32> argument */

/* ---- errors ---- */
/* CoreException.Failed(code): status 1 + [i32 1][Str code] (ffi.md §5.6). Only for methods whose
 * error handler is CoreException; null-handler methods may only use panic_status. Codes used:
 * invalid-mnemonic, account-exists, unknown-account, invalid-proxy, unknown-proxy,
 * invalid-backup, wrong-secret, io-error (and the wallet codes of ffi.md §2; the messaging codes
 * are listed at the top of account_messaging.c). */
void fail(RustCallStatus *st, const char *code);
void panic_status(RustCallStatus *st, const char *msg);  /* status 2 -> InternalException */

/* ---- lock and events ---- */
/* One global mutex guards all state. unlock() releases it and then delivers the events queued
 * meanwhile to the EventListener, outside the lock (the app re-enters the core from onEvent). */
void lock(void);
void unlock(void);
enum { EV_CHAT_LIST = 1, EV_MESSAGES, EV_INCOMING, EV_MSG_STATE, EV_REACTION, EV_CONTACTS,
       EV_CONNECTIVITY, EV_ERROR, EV_NOTIFICATION, EV_PROGRESS };

/* ---- futures (ffi.md §3): born ready ---- */
uint64_t fut_ready(const RustCallStatus *st, uint64_t value, RustBuffer rb);

/* ---- enums, wire values (ffi.md §5.4) ---- */
enum { CONN_NOT_CONNECTED = 1, CONN_CONNECTING, CONN_CONNECTED };
enum { ST_PENDING = 1, ST_SENT, ST_DELIVERED, ST_READ, ST_FAILED, ST_INCOMING, ST_SEEN };
enum { K_TEXT = 1, K_SYSTEM, K_IMAGE, K_GIF, K_STICKER, K_VIDEO, K_VOICE, K_AUDIO, K_FILE, K_VCARD,
       K_RED_PACKET, K_TRANSFER };
enum { MQ_BALANCED = 1, MQ_WORSE };
enum { AD_ALL = 1, AD_KIB160, AD_KIB640, AD_MIB5, AD_MIB25 };
enum { BP_PASSPHRASE = 1, BP_RECOVERY_PHRASE };
enum { PK_HTTP = 1, PK_HTTPS, PK_SOCKS5, PK_SHADOWSOCKS };
enum { DL_AVAILABLE = 1, DL_DOWNLOADING, DL_FAILED };
enum { SYS_TIMER = 1, SYS_GROUP_CREATED, SYS_GROUP_NAME, SYS_GROUP_AVATAR, SYS_MEMBER_ADDED,
       SYS_MEMBER_REMOVED, SYS_MEMBER_LEFT, SYS_PACKET_CLAIMED };

#define MAX_ATTACHMENT_SIZE (100ULL * 1024 * 1024)

/* ---- state model ---- */
/* Ids (accounts, contacts, chats, messages) start at 1 and are never reused; 0 means "none" and
 * goes on the wire as None. Contact id 0 in a member/sender/reaction field means this account. */
typedef struct Core Core;
typedef struct Account Account;
typedef struct Packet Packet;          /* defined by account_wallet.c */
typedef struct WalletState WalletState; /* defined by account_wallet.c */

typedef struct {
    uint32_t id;
    char *account;          /* relay account "key:<16 hex>:4246" */
    char *address;          /* wallet address "0x<40 hex>" */
    char *name, *avatar, *bio;
    bool verified, blocked;
    int64_t last_seen;      /* 0 = unknown */
} Contact;

typedef struct { uint32_t contact; bool admin; } Member;

typedef struct {
    uint32_t id;
    char *name, *avatar;    /* groups and self/device chats; 1:1 chats show the contact's */
    uint32_t contact;       /* 1:1 partner, 0 for groups, self and device chats */
    bool is_group, is_self, is_device, is_request;
    bool archived, pinned, muted;
    int64_t muted_until;    /* with muted: 0 = forever */
    uint32_t ephemeral;     /* seconds, 0 = off */
    char *draft;
    VEC(Member) members;    /* groups; contact 0 = this account (absent after leaving) */
    char *grpid;            /* group id shared by the copies of a group in several accounts */
    char *invite;           /* group invite token */
    int64_t created;        /* epoch ms */
} Chat;

typedef struct { uint32_t contact; char *emoji; } React;            /* one per person */
typedef struct { uint32_t contact; int state; char *error; } Delivery;

typedef struct {
    int tag;                /* SYS_* */
    uint32_t seconds;       /* TimerChanged */
    char *name, *old_name;  /* GroupCreated, GroupNameChanged, MemberAdded/Removed */
    uint32_t contact;       /* MemberAdded/Removed (0 = this account) */
    uint32_t claimer, owner, packet_msg; /* PacketClaimed, 0 = None */
} SysMsg;

typedef struct {
    uint32_t id, chat;
    uint32_t from;          /* sender contact; 0 = this account (outgoing) or device/system */
    char *text;
    int64_t time;
    int state;              /* ST_*; ST_INCOMING = unread incoming, ST_SEEN after markRead */
    char *error;
    uint32_t reply_to;
    int kind;               /* K_* */
    char *file_path, *file_name, *mime;
    bool has_size; uint64_t size;
    uint32_t width, height, duration_ms; /* 0 = None */
    char *vc_name, *vc_account, *vc_address; /* vcard, vc_name NULL = none */
    VEC(React) reactions;
    VEC(Delivery) deliveries;
    bool forwarded, saved;
    uint32_t original;      /* originalId, 0 = None */
    int64_t expires_at;     /* 0 = None */
    SysMsg *sys;            /* NULL = None */
    Packet *packet;         /* NULL = None; owned by the wallet code, shared between accounts */
    int download;           /* DL_*, 0 = None */
    bool notified;          /* reported by a Notification event or by fetchAll/fetchOnce */
    uint64_t gid;           /* shared by the copies of one sent message in this core's accounts */
} Message;

struct Account {
    uint32_t id;
    uint64_t handle;
    Core *core;
    char *mnemonic, *address, *account; /* address 0x..40 hex, account key:..:4246 */
    char *name, *avatar, *bio, *tag, *node, *files_backend;
    char *invite;           /* token of the account's invite link */
    bool muted, started;
    /* settings (ffi.md §5.7 Settings) */
    bool read_receipts, mentions;
    int media_quality, auto_download;
    uint32_t delete_device_after; /* 0 = None */
    uint32_t next_contact, next_chat, next_msg;
    VEC(Contact *) contacts;
    VEC(Chat *) chats;
    VEC(Message *) msgs;    /* all chats, in id order */
    uint32_t self_chat, device_chat; /* 0 until created */
    WalletState *wallet;    /* created lazily by account_wallet.c */
};

typedef struct { char *url; int kind; char *host; uint16_t port; } ProxyInfo;

struct Core {
    uint64_t handle, listener;
    char *data_dir;
    VEC(Account *) accounts; /* display order */
    uint32_t next_account, selected; /* selected 0 = none */
    bool proxy_enabled;
    char *proxy_active;
    VEC(ProxyInfo) proxies;
    void *wallet;           /* core-wide wallet state (packets ...), owned by account_wallet.c */
};

typedef struct {
    const char *id; uint64_t chain_id; const char *chain_name, *symbol;
    const char *address;    /* NULL = the chain's native coin */
    uint8_t decimals; bool packets;
} Token;
extern const Token TOKENS[];
extern const size_t NTOKENS;
const Token *token_by_id(const char *id);

/* handles: call under the lock; NULL for unknown/removed handles */
uint64_t handle_new(void *obj, bool is_account);
void handle_drop(uint64_t h);
Core *core_of(uint64_t h);
Account *acct_of(uint64_t h);
/* Look up the account of handle h or set status 2 and return. Use right after lock(). */
#define ACCT_OR(a, h, st, ret) Account *a = acct_of(h); \
    if (!a) { unlock(); panic_status(st, "unknown-account"); return ret; }

/* model helpers (model.c), call under the lock */
Account *account_new(Core *c, const char *mnemonic, const char *node); /* appended, not selected */
void account_free(Account *a);               /* leaves the core; its handle stops resolving */
Account *core_account_by_id(Core *c, uint32_t id);
Account *core_account_by_relay(Core *c, const char *account); /* another local account */
Contact *find_contact(Account *a, uint32_t id);
Chat *find_chat(Account *a, uint32_t id);
Message *find_msg(Account *a, uint32_t id);
Chat *chat_new(Account *a);                  /* zeroed, id assigned, appended */
void chat_free(Chat *ch);                    /* the chat's own fields; not its messages */
Message *msg_new(Account *a, Chat *ch, int kind, const char *text); /* time now, appended */
void msg_free(Message *m);
uint32_t chat_unread(Account *a, Chat *ch);
const char *chat_name(Account *a, Chat *ch);
const char *sender_name(Account *a, Message *m);
Message *chat_last_msg(Account *a, Chat *ch);

/* events (queued, delivered by unlock()) */
void emit(Account *a, W *ev);                /* takes the serialized Event */
void ev_plain(Account *a, int tag);          /* ChatListChanged, ContactsChanged, ConnectivityChanged */
void ev_chat(Account *a, uint32_t chat);     /* MessagesChanged */
void ev_msg(Account *a, int tag, uint32_t chat, uint32_t msg); /* Incoming/StateChanged/Reaction */
void ev_error(Account *a, const char *text);
void ev_progress(Account *a, uint32_t msg, uint64_t done, uint64_t total);
/* A message (or reaction) arrived: if the account is started, IncomingMessage (IncomingReaction
 * when reaction != NULL) and a Notification event are emitted and m->notified is set; otherwise
 * the message waits for fetchAll/fetchOnce (fetch_collect). */
void notify_incoming(Account *a, Message *m, const char *reaction);
/* Writes the unnotified incoming messages of a as Notifications, marks them, returns the count. */
uint32_t fetch_collect(Account *a, W *notifications);

/* Sending (account_messaging.c), call under the lock. send_check: NULL if a may send into ch, else
 * the error code. send_out: hands a new outgoing message (from msg_new) to delivery: Pending while
 * the account is stopped (until sendPending), else Sent; a copy arrives in each recipient that is
 * another account of this core (Delivered there, Read once read), with the events on both sides. */
const char *send_check(Account *a, Chat *ch);
void send_out(Account *a, Chat *ch, Message *m);

/* record writers (ffi.md §5.7) */
void w_account_info(W *w, Account *a);
void w_contact(W *w, Contact *c);
void w_chat(W *w, Account *a, Chat *ch);
void w_chat_summary(W *w, Account *a, Chat *ch);
void w_message(W *w, Account *a, Message *m);
void w_notification(W *w, Account *a, Message *m, const char *reaction);
void w_token(W *w, const Token *t);
void w_proxy_info(W *w, const ProxyInfo *p);
void w_proxy_settings(W *w, Core *c);

/* Wallet (account_wallet.c): its types are its own. Per account, a->wallet (WalletState: ledger
 * of balances per TOKENS entry, fee, WalletTx list, shop) is created on first use; core-wide state
 * shared by the accounts (red packets and transfers, claims) hangs off c->wallet; a RED_PACKET or
 * TRANSFER message points at its Packet through m->packet. Hooks, weak so the library builds and
 * loads without that file: w_packet writes a Packet record (ffi.md §5.7, with its PacketStatus) as
 * seen by viewer, for w_message; wallet_free releases a->wallet when the account is removed. */
void w_packet(W *w, Account *viewer, Packet *p) __attribute__((weak));
void wallet_free(Account *a) __attribute__((weak));

/* mnemonic / identity (core.c) */
char *mnemonic_normalize(const char *s);      /* lowercase words, single spaces; malloc'd */
bool mnemonic_valid(const char *normalized);
void derive_identity(const char *normalized, char address[43], char account[30]);
/* Writes a backup file of a into dir (core.c); its path (malloc'd) or NULL on an I/O error.
 * Without a passphrase it is protected by the account's recovery phrase. */
char *backup_write(Account *a, const char *dir, const char *passphrase);

#pragma GCC visibility pop
#endif
