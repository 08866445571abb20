/*
 * Binds the native ralteno_core library to Kotlin through JNA direct mapping, so each external
 * function below calls the exported native symbol of the same name. The functions fall into
 * families: rust_future_poll, complete, cancel and free per result type drive async calls;
 * rustbuffer_* create and release the byte buffers that carry strings, lists and records across
 * the boundary; clone, free and constructor functions manage Core and Account handles; and
 * fn_method_* calls take an object handle as ptr first. Synchronous calls report failure by
 * filling the UniffiRustCallStatus passed as uniffi_out_err, which the caller reads after the call
 * returns. Initialization binds the symbols first and registers the event listener second, while
 * CLEANER is built lazily on first use.
 */
package uniffi.ralteno_core

import com.sun.jna.Native

// A JNA Library to expose the extern-C FFI definitions.
// This is an implementation detail which will be called internally by the public API.
object UniffiLib {
    /**
     * Runs once, on the first access to any member of UniffiLib. If Native.register cannot load
     * the library it throws, the JVM reports ExceptionInInitializerError, and later accesses to
     * the object fail with NoClassDefFoundError instead of retrying.
     */
    init {
        // Direct mapping links each external fun here to the exported symbol with exactly its
        // name. Renaming a function here without a matching change on the native side breaks that
        // link. findLibraryName maps the component name to the name JNA loads.
        Native.register(UniffiLib::class.java, findLibraryName(componentName = "ralteno_core"))
        // Comes after Native.register because it is handed this object as lib, and any native call
        // it makes through lib needs the symbols already bound.
        uniffiCallbackInterfaceEventListener.register(lib = this)
    }

    /**
     * The empty body is enough: calling any member of an object forces its init block to run, so
     * callers use this to get binding and listener registration done before their first native
     * call. Later calls do nothing.
     */
    internal fun ensureInitialized() {}

    // The Cleaner for the whole library
    internal val CLEANER: UniffiCleaner by lazy {
        // lazy uses its default synchronized mode, so the cleaner is created at most once, on
        // first read, and every thread sees the same instance. Reading CLEANER also runs the init
        // block first, because it is a member of this object.
        UniffiCleaner.create()
    }
    /**
     * Each cancel_* takes a future handle returned by an async method, and the suffix must match
     * the result type of that future. Cancelling and freeing are separate entry points, so a
     * cancelled future still needs its free_* call.
     */
    external fun ffi_ralteno_core_rust_future_cancel_f32(`handle`: Long): Unit
    
    external fun ffi_ralteno_core_rust_future_cancel_f64(`handle`: Long): Unit
    
    external fun ffi_ralteno_core_rust_future_cancel_i16(`handle`: Long): Unit
    
    external fun ffi_ralteno_core_rust_future_cancel_i32(`handle`: Long): Unit
    
    external fun ffi_ralteno_core_rust_future_cancel_i64(`handle`: Long): Unit
    
    external fun ffi_ralteno_core_rust_future_cancel_i8(`handle`: Long): Unit
    
    external fun ffi_ralteno_core_rust_future_cancel_rust_buffer(`handle`: Long): Unit
    
    external fun ffi_ralteno_core_rust_future_cancel_u16(`handle`: Long): Unit
    
    external fun ffi_ralteno_core_rust_future_cancel_u32(`handle`: Long): Unit
    
    external fun ffi_ralteno_core_rust_future_cancel_u64(`handle`: Long): Unit
    
    external fun ffi_ralteno_core_rust_future_cancel_u8(`handle`: Long): Unit
    
    external fun ffi_ralteno_core_rust_future_cancel_void(`handle`: Long): Unit
    
    /**
     * complete_* returns the finished future's result and fills uniffi_out_err with any error the
     * async call raised. The return value is only meaningful when that status reports success.
     */
    external fun ffi_ralteno_core_rust_future_complete_f32(`handle`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): Float
    
    external fun ffi_ralteno_core_rust_future_complete_f64(`handle`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): Double
    
    external fun ffi_ralteno_core_rust_future_complete_i16(`handle`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): Short
    
    external fun ffi_ralteno_core_rust_future_complete_i32(`handle`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): Int
    
    external fun ffi_ralteno_core_rust_future_complete_i64(`handle`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): Long
    
    external fun ffi_ralteno_core_rust_future_complete_i8(`handle`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): Byte
    
    /**
     * The rust_buffer variant carries every serialized result (strings, lists, records). The
     * caller owns the returned buffer and releases it with rustbuffer_free once it has read it.
     */
    external fun ffi_ralteno_core_rust_future_complete_rust_buffer(`handle`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * u16 results come back in an Int, as do u8 results below; both fit in Int's positive range,
     * so the caller only narrows, with no sign correction.
     */
    external fun ffi_ralteno_core_rust_future_complete_u16(`handle`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): Int
    
    /**
     * u32 shares Int's 32 bits, so values above Int.MAX_VALUE arrive negative: 3_000_000_000 comes
     * back as -1_294_967_296, and toUInt() restores the original value.
     */
    external fun ffi_ralteno_core_rust_future_complete_u32(`handle`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): Int
    
    /**
     * The same applies to u64 in a Long: 2^63 arrives as Long.MIN_VALUE, and toULong() turns it
     * back into 9223372036854775808.
     */
    external fun ffi_ralteno_core_rust_future_complete_u64(`handle`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): Long
    
    external fun ffi_ralteno_core_rust_future_complete_u8(`handle`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): Int
    
    /**
     * A void future has no result. complete_void is still called, because uniffi_out_err is the
     * only way an async Unit call reports its error.
     */
    external fun ffi_ralteno_core_rust_future_complete_void(`handle`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    
    /**
     * free_* releases a future handle. Call it once per handle, after complete or cancel, using
     * the same type suffix as the poll and complete calls. The handle must not be polled again
     * afterwards.
     */
    external fun ffi_ralteno_core_rust_future_free_f32(`handle`: Long): Unit
    
    external fun ffi_ralteno_core_rust_future_free_f64(`handle`: Long): Unit
    
    external fun ffi_ralteno_core_rust_future_free_i16(`handle`: Long): Unit
    
    external fun ffi_ralteno_core_rust_future_free_i32(`handle`: Long): Unit
    
    external fun ffi_ralteno_core_rust_future_free_i64(`handle`: Long): Unit
    
    external fun ffi_ralteno_core_rust_future_free_i8(`handle`: Long): Unit
    
    external fun ffi_ralteno_core_rust_future_free_rust_buffer(`handle`: Long): Unit
    
    external fun ffi_ralteno_core_rust_future_free_u16(`handle`: Long): Unit
    
    external fun ffi_ralteno_core_rust_future_free_u32(`handle`: Long): Unit
    
    external fun ffi_ralteno_core_rust_future_free_u64(`handle`: Long): Unit
    
    external fun ffi_ralteno_core_rust_future_free_u8(`handle`: Long): Unit
    
    external fun ffi_ralteno_core_rust_future_free_void(`handle`: Long): Unit
    
    /**
     * poll_* registers callback together with callbackData, which the native side passes back when
     * it invokes callback. This lets a single callback find the waiting caller. The caller polls
     * again until the callback reports the future ready, then calls complete.
     */
    external fun ffi_ralteno_core_rust_future_poll_f32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    
    external fun ffi_ralteno_core_rust_future_poll_f64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    
    external fun ffi_ralteno_core_rust_future_poll_i16(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    
    external fun ffi_ralteno_core_rust_future_poll_i32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    
    external fun ffi_ralteno_core_rust_future_poll_i64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    
    external fun ffi_ralteno_core_rust_future_poll_i8(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    
    external fun ffi_ralteno_core_rust_future_poll_rust_buffer(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    
    external fun ffi_ralteno_core_rust_future_poll_u16(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    
    external fun ffi_ralteno_core_rust_future_poll_u32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    
    external fun ffi_ralteno_core_rust_future_poll_u64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    
    external fun ffi_ralteno_core_rust_future_poll_u8(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    
    external fun ffi_ralteno_core_rust_future_poll_void(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    
    /**
     * Allocates a native buffer of size bytes. If uniffi_out_err reports a failure, the returned
     * struct must not be used. Memory obtained here is released with rustbuffer_free, not by the
     * JVM garbage collector.
     */
    external fun ffi_ralteno_core_rustbuffer_alloc(`size`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * The buffer is passed by value. After this call its data pointer must not be read or freed
     * again, including through any other copy of the same struct.
     */
    external fun ffi_ralteno_core_rustbuffer_free(`buf`: RustBuffer.ByValue,`uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    
    /**
     * Builds a native RustBuffer from a ForeignBytes view of JVM-side bytes. The result is
     * released with rustbuffer_free like any other RustBuffer.
     */
    external fun ffi_ralteno_core_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * Returns the buffer to use from then on, with room for additional more bytes. The struct
     * passed in may no longer describe valid memory, so only the returned one should be kept.
     */
    external fun ffi_ralteno_core_rustbuffer_reserve(`buf`: RustBuffer.ByValue,`additional`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * Returns another handle to the same Account. The original and each clone are released
     * separately with free_account.
     */
    external fun uniffi_ralteno_core_fn_clone_account(`handle`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): Long
    
    external fun uniffi_ralteno_core_fn_clone_core(`handle`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): Long
    
    /**
     * dataDir is a serialized string, and listener is a Long handle standing for the Kotlin event
     * listener, which the native side reaches through the callbacks set up when this object
     * initializes. The returned Long is a Core handle, released with free_core.
     */
    external fun uniffi_ralteno_core_fn_constructor_core_new(`dataDir`: RustBuffer.ByValue,`listener`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): Long
    
    /**
     * After this call the handle must not be passed as ptr to any other function.
     */
    external fun uniffi_ralteno_core_fn_free_account(`handle`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    
    external fun uniffi_ralteno_core_fn_free_core(`handle`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    
    /**
     * Has no uniffi_out_err, so registration cannot report a failure. JNA only keeps callback
     * objects alive while the JVM holds a reference to them, so the vtable must stay reachable for
     * as long as native code may call into it.
     */
    external fun uniffi_ralteno_core_fn_init_callback_vtable_eventlistener(`vtable`: UniffiVTableCallbackInterfaceEventListener,
    ): Unit
    
    /**
     * Every fn_method_account_* takes the Account handle as ptr. Chat, contact and message ids
     * travel as 32-bit Int.
     */
    external fun uniffi_ralteno_core_fn_method_account_accept_chat(`ptr`: Long,`chatId`: Int,`uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    
    /**
     * Methods without a uniffi_out_err parameter that return Long are async. The Long is a future
     * handle, driven by the ffi_ralteno_core_rust_future_* functions for the result type. Errors
     * arrive through the complete call, not here.
     */
    external fun uniffi_ralteno_core_fn_method_account_accept_invite(`ptr`: Long,`link`: RustBuffer.ByValue,
    ): Long
    
    /**
     * Has uniffi_out_err, so the Int is the result itself, read straight from the return value
     * once the status shows success.
     */
    external fun uniffi_ralteno_core_fn_method_account_add_device_message(`ptr`: Long,`text`: RustBuffer.ByValue,`uniffi_out_err`: UniffiRustCallStatus,
    ): Int
    
    /**
     * Async: the ids of the members to add cross as a single serialized buffer, as do the other id
     * lists in this object, such as msgIds and members.
     */
    external fun uniffi_ralteno_core_fn_method_account_add_group_members(`ptr`: Long,`chatId`: Int,`contactIds`: RustBuffer.ByValue,
    ): Long
    
    external fun uniffi_ralteno_core_fn_method_account_archived_chats(`ptr`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_ralteno_core_fn_method_account_backend_name(`ptr`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * Takes only the handle. The Long returned is a future handle, and the wrapper drives it with
     * the rust_future family matching the result type it lifts.
     */
    external fun uniffi_ralteno_core_fn_method_account_balances(`ptr`: Long,
    ): Long
    
    external fun uniffi_ralteno_core_fn_method_account_block_contact(`ptr`: Long,`contactId`: Int,`uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    
    external fun uniffi_ralteno_core_fn_method_account_blocked_contacts(`ptr`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_ralteno_core_fn_method_account_chat(`ptr`: Long,`chatId`: Int,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_ralteno_core_fn_method_account_chat_for_contact(`ptr`: Long,`contactId`: Int,`uniffi_out_err`: UniffiRustCallStatus,
    ): Int
    
    /**
     * query is a serialized buffer, so a structured or optional filter is serialized by the caller
     * rather than spread over primitive parameters.
     */
    external fun uniffi_ralteno_core_fn_method_account_chats(`ptr`: Long,`query`: RustBuffer.ByValue,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_ralteno_core_fn_method_account_claim_packet(`ptr`: Long,`msgId`: Int,
    ): Long
    
    external fun uniffi_ralteno_core_fn_method_account_clear_chat(`ptr`: Long,`chatId`: Int,`uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    
    external fun uniffi_ralteno_core_fn_method_account_connectivity(`ptr`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_ralteno_core_fn_method_account_contact(`ptr`: Long,`contactId`: Int,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_ralteno_core_fn_method_account_contacts(`ptr`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * seconds is a 32-bit Int, so the largest age it can express is Int.MAX_VALUE seconds, about
     * 68 years.
     */
    external fun uniffi_ralteno_core_fn_method_account_count_messages_older_than(`ptr`: Long,`seconds`: Int,`uniffi_out_err`: UniffiRustCallStatus,
    ): Int
    
    /**
     * Both account and name are serialized buffers. The Int comes back synchronously and is valid
     * only when uniffi_out_err reports success.
     */
    external fun uniffi_ralteno_core_fn_method_account_create_chat(`ptr`: Long,`account`: RustBuffer.ByValue,`name`: RustBuffer.ByValue,`uniffi_out_err`: UniffiRustCallStatus,
    ): Int
    
    external fun uniffi_ralteno_core_fn_method_account_create_group(`ptr`: Long,`name`: RustBuffer.ByValue,`avatarPath`: RustBuffer.ByValue,`members`: RustBuffer.ByValue,
    ): Long
    
    /**
     * chainId is a 64-bit Long, unlike the Int chat ids. origin and txJson are serialized strings.
     * The result arrives through a future.
     */
    external fun uniffi_ralteno_core_fn_method_account_dapp_check_tx(`ptr`: Long,`chainId`: Long,`origin`: RustBuffer.ByValue,`txJson`: RustBuffer.ByValue,
    ): Long
    
    external fun uniffi_ralteno_core_fn_method_account_dapp_message(`ptr`: Long,`origin`: RustBuffer.ByValue,`raw`: RustBuffer.ByValue,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_ralteno_core_fn_method_account_dapp_personal_sign(`ptr`: Long,`messageHex`: RustBuffer.ByValue,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_ralteno_core_fn_method_account_dapp_rpc(`ptr`: Long,`chainId`: Long,`origin`: RustBuffer.ByValue,`method`: RustBuffer.ByValue,`paramsJson`: RustBuffer.ByValue,
    ): Long
    
    /**
     * confirmedFee and ticketIn arrive as buffers, so the caller serializes optional or structured
     * values before the call.
     */
    external fun uniffi_ralteno_core_fn_method_account_dapp_send_tx(`ptr`: Long,`chainId`: Long,`txJson`: RustBuffer.ByValue,`confirmedFee`: RustBuffer.ByValue,`ticketIn`: RustBuffer.ByValue,
    ): Long
    
    /**
     * This function and the next have identical parameter lists, so calling one in place of the
     * other still compiles and links. Only the symbol name tells them apart.
     */
    external fun uniffi_ralteno_core_fn_method_account_dapp_sign_typed_data(`ptr`: Long,`chainId`: Long,`json`: RustBuffer.ByValue,`version`: Int,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_ralteno_core_fn_method_account_dapp_typed_data(`ptr`: Long,`chainId`: Long,`json`: RustBuffer.ByValue,`version`: Int,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_ralteno_core_fn_method_account_delete_chat(`ptr`: Long,`chatId`: Int,`uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    
    external fun uniffi_ralteno_core_fn_method_account_delete_contact(`ptr`: Long,`contactId`: Int,`uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    
    /**
     * msgIds is one serialized list. An empty list still crosses as a valid buffer.
     */
    external fun uniffi_ralteno_core_fn_method_account_delete_messages(`ptr`: Long,`msgIds`: RustBuffer.ByValue,`uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    
    external fun uniffi_ralteno_core_fn_method_account_delete_recovery_token(`ptr`: Long,`path`: RustBuffer.ByValue,`uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    
    external fun uniffi_ralteno_core_fn_method_account_download(`ptr`: Long,`msgId`: Int,`uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    
    external fun uniffi_ralteno_core_fn_method_account_encryption_info(`ptr`: Long,`chatId`: Int,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * amount is a buffer rather than a primitive, so its range is not limited by a JVM integer
     * type at this boundary.
     */
    external fun uniffi_ralteno_core_fn_method_account_estimate_packet(`ptr`: Long,`tokenId`: RustBuffer.ByValue,`amount`: RustBuffer.ByValue,`count`: Int,
    ): Long
    
    external fun uniffi_ralteno_core_fn_method_account_estimate_send(`ptr`: Long,`tokenId`: RustBuffer.ByValue,`to`: RustBuffer.ByValue,`amount`: RustBuffer.ByValue,
    ): Long
    
    external fun uniffi_ralteno_core_fn_method_account_estimate_transfer(`ptr`: Long,`chatId`: Int,`tokenId`: RustBuffer.ByValue,`amount`: RustBuffer.ByValue,
    ): Long
    
    external fun uniffi_ralteno_core_fn_method_account_export_backup(`ptr`: Long,`destDir`: RustBuffer.ByValue,`passphrase`: RustBuffer.ByValue,
    ): Long
    
    external fun uniffi_ralteno_core_fn_method_account_fetch_once(`ptr`: Long,
    ): Long
    
    external fun uniffi_ralteno_core_fn_method_account_forward(`ptr`: Long,`msgIds`: RustBuffer.ByValue,`toChatId`: Int,
    ): Long
    
    external fun uniffi_ralteno_core_fn_method_account_group_info(`ptr`: Long,`chatId`: Int,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_ralteno_core_fn_method_account_group_invite_link(`ptr`: Long,`chatId`: Int,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_ralteno_core_fn_method_account_info(`ptr`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_ralteno_core_fn_method_account_invite_link(`ptr`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * Returns a boolean lowered to a Byte. The caller reads a nonzero value as true.
     */
    external fun uniffi_ralteno_core_fn_method_account_is_backend_alive(`ptr`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): Byte
    
    external fun uniffi_ralteno_core_fn_method_account_leave_group(`ptr`: Long,`chatId`: Int,
    ): Long
    
    /**
     * archived is a boolean lowered to Byte, with 1 for true and 0 for false. muted, pinned, saved
     * and enabled below are passed the same way.
     */
    external fun uniffi_ralteno_core_fn_method_account_mark_all_read(`ptr`: Long,`archived`: Byte,`uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    
    external fun uniffi_ralteno_core_fn_method_account_mark_read(`ptr`: Long,`chatId`: Int,`uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    
    /**
     * Returns a Long yet is synchronous: the uniffi_out_err parameter shows the Long is the value
     * itself, not a future handle.
     */
    external fun uniffi_ralteno_core_fn_method_account_max_attachment_size(`ptr`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): Long
    
    external fun uniffi_ralteno_core_fn_method_account_media_messages(`ptr`: Long,`chatId`: Int,`kinds`: RustBuffer.ByValue,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_ralteno_core_fn_method_account_message(`ptr`: Long,`msgId`: Int,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_ralteno_core_fn_method_account_message_deliveries(`ptr`: Long,`msgId`: Int,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_ralteno_core_fn_method_account_message_reactions(`ptr`: Long,`msgId`: Int,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * before is a serialized buffer, which allows an optional starting point, while limit is a
     * plain Int capping how many messages come back.
     */
    external fun uniffi_ralteno_core_fn_method_account_messages(`ptr`: Long,`chatId`: Int,`before`: RustBuffer.ByValue,`limit`: Int,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_ralteno_core_fn_method_account_mnemonic(`ptr`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * until crosses as a buffer, whereas unmute takes only the chat id.
     */
    external fun uniffi_ralteno_core_fn_method_account_mute(`ptr`: Long,`chatId`: Int,`until`: RustBuffer.ByValue,`uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    
    external fun uniffi_ralteno_core_fn_method_account_name(`ptr`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_ralteno_core_fn_method_account_packet_status(`ptr`: Long,`msgId`: Int,
    ): Long
    
    external fun uniffi_ralteno_core_fn_method_account_pending_sends(`ptr`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_ralteno_core_fn_method_account_react(`ptr`: Long,`msgId`: Int,`emoji`: RustBuffer.ByValue,
    ): Long
    
    external fun uniffi_ralteno_core_fn_method_account_refund_packet(`ptr`: Long,`msgId`: Int,
    ): Long
    
    external fun uniffi_ralteno_core_fn_method_account_relay_files_backend(`ptr`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_ralteno_core_fn_method_account_remove_group_member(`ptr`: Long,`chatId`: Int,`contactId`: Int,
    ): Long
    
    external fun uniffi_ralteno_core_fn_method_account_resend(`ptr`: Long,`msgIds`: RustBuffer.ByValue,
    ): Long
    
    external fun uniffi_ralteno_core_fn_method_account_reset_group_invite(`ptr`: Long,`chatId`: Int,`uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    
    external fun uniffi_ralteno_core_fn_method_account_reset_invite(`ptr`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    
    external fun uniffi_ralteno_core_fn_method_account_saved_messages_chat(`ptr`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): Int
    
    /**
     * chatId here is a serialized buffer, unlike the Int chatId everywhere else, so the caller
     * serializes it before the call.
     */
    external fun uniffi_ralteno_core_fn_method_account_search_messages(`ptr`: Long,`chatId`: RustBuffer.ByValue,`query`: RustBuffer.ByValue,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * Seven parameters and no uniffi_out_err. JNA binds by name only and does not check parameter
     * types or order against the native symbol, so the order here must match the native function
     * exactly.
     */
    external fun uniffi_ralteno_core_fn_method_account_send_media(`ptr`: Long,`chatId`: Int,`kind`: RustBuffer.ByValue,`path`: RustBuffer.ByValue,`text`: RustBuffer.ByValue,`replyTo`: RustBuffer.ByValue,`durationMs`: RustBuffer.ByValue,
    ): Long
    
    external fun uniffi_ralteno_core_fn_method_account_send_pending(`ptr`: Long,
    ): Long
    
    /**
     * count is a plain Int while amount, greeting and confirmedFee are serialized. Errors surface
     * at complete time, not here.
     */
    external fun uniffi_ralteno_core_fn_method_account_send_red_packet(`ptr`: Long,`chatId`: Int,`tokenId`: RustBuffer.ByValue,`amount`: RustBuffer.ByValue,`count`: Int,`greeting`: RustBuffer.ByValue,`confirmedFee`: RustBuffer.ByValue,
    ): Long
    
    external fun uniffi_ralteno_core_fn_method_account_send_text(`ptr`: Long,`chatId`: Int,`text`: RustBuffer.ByValue,`replyTo`: RustBuffer.ByValue,
    ): Long
    
    external fun uniffi_ralteno_core_fn_method_account_send_token(`ptr`: Long,`tokenId`: RustBuffer.ByValue,`to`: RustBuffer.ByValue,`amount`: RustBuffer.ByValue,`confirmedFee`: RustBuffer.ByValue,
    ): Long
    
    external fun uniffi_ralteno_core_fn_method_account_send_transfer(`ptr`: Long,`chatId`: Int,`tokenId`: RustBuffer.ByValue,`amount`: RustBuffer.ByValue,`note`: RustBuffer.ByValue,`confirmedFee`: RustBuffer.ByValue,
    ): Long
    
    external fun uniffi_ralteno_core_fn_method_account_send_vcard(`ptr`: Long,`chatId`: Int,`contactId`: Int,
    ): Long
    
    external fun uniffi_ralteno_core_fn_method_account_set_account_muted(`ptr`: Long,`muted`: Byte,`uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    
    external fun uniffi_ralteno_core_fn_method_account_set_account_tag(`ptr`: Long,`tag`: RustBuffer.ByValue,`uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    
    external fun uniffi_ralteno_core_fn_method_account_set_archived(`ptr`: Long,`chatId`: Int,`archived`: Byte,`uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    
    /**
     * Profile edits such as this one, set_profile and the group name or avatar setters are async
     * and report failure only through the future's complete call.
     */
    external fun uniffi_ralteno_core_fn_method_account_set_bio(`ptr`: Long,`bio`: RustBuffer.ByValue,
    ): Long
    
    external fun uniffi_ralteno_core_fn_method_account_set_contact_name(`ptr`: Long,`contactId`: Int,`name`: RustBuffer.ByValue,`uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    
    /**
     * Async despite a single Int argument. seconds has the same 32-bit range as in
     * count_messages_older_than.
     */
    external fun uniffi_ralteno_core_fn_method_account_set_disappearing(`ptr`: Long,`chatId`: Int,`seconds`: Int,
    ): Long
    
    external fun uniffi_ralteno_core_fn_method_account_set_draft(`ptr`: Long,`chatId`: Int,`text`: RustBuffer.ByValue,`uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    
    external fun uniffi_ralteno_core_fn_method_account_set_group_avatar(`ptr`: Long,`chatId`: Int,`avatarPath`: RustBuffer.ByValue,
    ): Long
    
    external fun uniffi_ralteno_core_fn_method_account_set_group_name(`ptr`: Long,`chatId`: Int,`name`: RustBuffer.ByValue,
    ): Long
    
    external fun uniffi_ralteno_core_fn_method_account_set_pinned(`ptr`: Long,`chatId`: Int,`pinned`: Byte,`uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    
    external fun uniffi_ralteno_core_fn_method_account_set_profile(`ptr`: Long,`name`: RustBuffer.ByValue,`avatarPath`: RustBuffer.ByValue,
    ): Long
    
    external fun uniffi_ralteno_core_fn_method_account_set_relay_files_backend(`ptr`: Long,`url`: RustBuffer.ByValue,`uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    
    external fun uniffi_ralteno_core_fn_method_account_set_saved(`ptr`: Long,`msgId`: Int,`saved`: Byte,`uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    
    external fun uniffi_ralteno_core_fn_method_account_set_settings(`ptr`: Long,`settings`: RustBuffer.ByValue,`uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    
    external fun uniffi_ralteno_core_fn_method_account_settings(`ptr`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_ralteno_core_fn_method_account_shared_chats(`ptr`: Long,`contactId`: Int,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_ralteno_core_fn_method_account_shop_info(`ptr`: Long,
    ): Long
    
    external fun uniffi_ralteno_core_fn_method_account_shop_open(`ptr`: Long,
    ): Long
    
    external fun uniffi_ralteno_core_fn_method_account_shop_publish(`ptr`: Long,`input`: RustBuffer.ByValue,
    ): Long
    
    external fun uniffi_ralteno_core_fn_method_account_shop_remove(`ptr`: Long,`productId`: RustBuffer.ByValue,
    ): Long
    
    /**
     * start, stop and shutdown are synchronous Unit calls, so uniffi_out_err is their only result.
     */
    external fun uniffi_ralteno_core_fn_method_account_shutdown(`ptr`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    
    external fun uniffi_ralteno_core_fn_method_account_stage_recovery_token(`ptr`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_ralteno_core_fn_method_account_start(`ptr`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    
    external fun uniffi_ralteno_core_fn_method_account_stop(`ptr`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    
    /**
     * Takes the chain id as Long and the transaction hash as a serialized string, and returns a
     * future handle.
     */
    external fun uniffi_ralteno_core_fn_method_account_tx_status(`ptr`: Long,`chainId`: Long,`txHash`: RustBuffer.ByValue,
    ): Long
    
    external fun uniffi_ralteno_core_fn_method_account_unblock_contact(`ptr`: Long,`contactId`: Int,`uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    
    external fun uniffi_ralteno_core_fn_method_account_unmute(`ptr`: Long,`chatId`: Int,`uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    
    external fun uniffi_ralteno_core_fn_method_account_wallet_address(`ptr`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * Returns an Account handle derived from a Core handle. It is released with
     * uniffi_ralteno_core_fn_free_account, not free_core.
     */
    external fun uniffi_ralteno_core_fn_method_core_account(`ptr`: Long,`id`: Int,`uniffi_out_err`: UniffiRustCallStatus,
    ): Long
    
    /**
     * Returns the account list as a single serialized buffer, which the caller lifts and then
     * releases.
     */
    external fun uniffi_ralteno_core_fn_method_core_accounts(`ptr`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * Async. mnemonic and node are serialized buffers. The Core handle passed as ptr must stay
     * valid until the future completes.
     */
    external fun uniffi_ralteno_core_fn_method_core_add_account(`ptr`: Long,`mnemonic`: RustBuffer.ByValue,`node`: RustBuffer.ByValue,
    ): Long
    
    /**
     * The proxy edits return a serialized buffer rather than Unit. The caller owns that buffer and
     * must release it even when it ignores the value.
     */
    external fun uniffi_ralteno_core_fn_method_core_add_proxy(`ptr`: Long,`link`: RustBuffer.ByValue,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_ralteno_core_fn_method_core_address_for_mnemonic(`ptr`: Long,`mnemonic`: RustBuffer.ByValue,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_ralteno_core_fn_method_core_backup_protection(`ptr`: Long,`path`: RustBuffer.ByValue,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * Takes only the Core handle and returns a future handle, like balances on Account.
     */
    external fun uniffi_ralteno_core_fn_method_core_fetch_all(`ptr`: Long,
    ): Long
    
    external fun uniffi_ralteno_core_fn_method_core_generate_mnemonic(`ptr`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_ralteno_core_fn_method_core_import_backup(`ptr`: Long,`path`: RustBuffer.ByValue,`secret`: RustBuffer.ByValue,
    ): Long
    
    /**
     * Synchronous Long, as with the Account variant: the Long is the size itself.
     */
    external fun uniffi_ralteno_core_fn_method_core_max_attachment_size(`ptr`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): Long
    
    /**
     * id is a 32-bit Int account id, the same type that core_account, remove_account and
     * select_account take.
     */
    external fun uniffi_ralteno_core_fn_method_core_move_account_to_top(`ptr`: Long,`id`: Int,`uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    
    external fun uniffi_ralteno_core_fn_method_core_nodes(`ptr`: Long,
    ): Long
    
    external fun uniffi_ralteno_core_fn_method_core_parse_proxy(`ptr`: Long,`link`: RustBuffer.ByValue,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_ralteno_core_fn_method_core_proxy_settings(`ptr`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_ralteno_core_fn_method_core_remove_account(`ptr`: Long,`id`: Int,`uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    
    external fun uniffi_ralteno_core_fn_method_core_remove_proxy(`ptr`: Long,`url`: RustBuffer.ByValue,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_ralteno_core_fn_method_core_select_account(`ptr`: Long,`id`: Int,`uniffi_out_err`: UniffiRustCallStatus,
    ): Unit
    
    external fun uniffi_ralteno_core_fn_method_core_select_proxy(`ptr`: Long,`url`: RustBuffer.ByValue,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    external fun uniffi_ralteno_core_fn_method_core_selected_account(`ptr`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * enabled is a boolean lowered to Byte. The returned buffer follows the same ownership rule as
     * the other proxy calls.
     */
    external fun uniffi_ralteno_core_fn_method_core_set_proxy_enabled(`ptr`: Long,`enabled`: Byte,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * Synchronous. The caller owns the returned buffer and releases it after lifting it.
     */
    external fun uniffi_ralteno_core_fn_method_core_wallet_tokens(`ptr`: Long,`uniffi_out_err`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
}
