/*
 * Loads the native ralteno_core library through JNA direct mapping and declares the raw native
 * entry points that the integrity checks read. The object's init block runs once, on first access
 * to any member: it first binds every `external fun` here to the native symbol of the same name,
 * then hands the object to `uniffiCheckContractApiVersion` and then to `uniffiCheckApiChecksums`.
 * `ensureInitialized` exists only to trigger that first access. All other members take no
 * arguments and return an `Int` produced by native code, one for the contract version and one per
 * exported constructor, method or callback method.
 */
package uniffi.ralteno_core

import com.sun.jna.Native

/**
 * As a Kotlin object, this is initialized by JVM class initialization, which runs at most once and
 * blocks other threads until it finishes. If the init block throws, the first access gets
 * `ExceptionInInitializerError`, and every later access gets `NoClassDefFoundError` instead of a
 * retry.
 */
internal object IntegrityCheckingUniffiLib {
    init {
        // `Native.register` direct-maps the native methods declared on this class, which is what
        // the `external fun` declarations compile to, onto the library named by `findLibraryName`.
        // If the library cannot be found or loaded, JNA throws `UnsatisfiedLinkError`, so the
        // checks below never run.
        Native.register(IntegrityCheckingUniffiLib::class.java, findLibraryName(componentName = "ralteno_core"))
        // This runs after registration because any call to one of this object's external functions
        // before `Native.register` fails with `UnsatisfiedLinkError`. Passing `this` gives the
        // check access to the object while it is still being initialized, so the check must not
        // trigger initialization again through another path.
        uniffiCheckContractApiVersion(this)
        // This runs only if the contract version step returned normally, so any exception thrown
        // there skips the checksum step and fails the whole initialization.
        uniffiCheckApiChecksums(this)
    }

    /**
     * The empty body is deliberate: calling this forces the init block to run if it has not
     * already run. Repeat calls cost nothing and cannot run the registration or the checks a
     * second time.
     */
    internal fun ensureInitialized() {}

    /**
     * With direct mapping, JNA resolves each function by its exact Kotlin name, so this name must
     * match the exported symbol character for character. Renaming it breaks the binding rather
     * than the caller.
     */
    external fun ffi_ralteno_core_uniffi_contract_version(): Int
    /**
     * From here on, each function's name follows the pattern prefix, then `checksum`, then the
     * kind (`constructor` or `method`), then the owning object (`core`, `account` or
     * `eventlistener`), then the member name. That pattern gives the exported symbol name, and
     * each symbol returns one `Int` for that member. This one covers the `core` constructor `new`.
     */
    external fun uniffi_ralteno_core_checksum_constructor_core_new(): Int
    /**
     * This block covers `account` methods in alphabetical order, `accept_chat` through
     * `wallet_address`. To add a binding, declare a function whose name matches the symbol
     * exactly, with no parameters and an `Int` result. Keeping the alphabetical order only aids
     * reading, since JNA looks up symbols by name, not by position.
     */
    external fun uniffi_ralteno_core_checksum_method_account_accept_chat(): Int
    external fun uniffi_ralteno_core_checksum_method_account_accept_invite(): Int
    external fun uniffi_ralteno_core_checksum_method_account_add_device_message(): Int
    external fun uniffi_ralteno_core_checksum_method_account_add_group_members(): Int
    external fun uniffi_ralteno_core_checksum_method_account_archived_chats(): Int
    external fun uniffi_ralteno_core_checksum_method_account_balances(): Int
    external fun uniffi_ralteno_core_checksum_method_account_block_contact(): Int
    external fun uniffi_ralteno_core_checksum_method_account_blocked_contacts(): Int
    external fun uniffi_ralteno_core_checksum_method_account_chat(): Int
    external fun uniffi_ralteno_core_checksum_method_account_chat_for_contact(): Int
    external fun uniffi_ralteno_core_checksum_method_account_chats(): Int
    external fun uniffi_ralteno_core_checksum_method_account_claim_packet(): Int
    external fun uniffi_ralteno_core_checksum_method_account_clear_chat(): Int
    external fun uniffi_ralteno_core_checksum_method_account_connectivity(): Int
    external fun uniffi_ralteno_core_checksum_method_account_contact(): Int
    external fun uniffi_ralteno_core_checksum_method_account_contacts(): Int
    external fun uniffi_ralteno_core_checksum_method_account_count_messages_older_than(): Int
    external fun uniffi_ralteno_core_checksum_method_account_create_chat(): Int
    external fun uniffi_ralteno_core_checksum_method_account_create_group(): Int
    /**
     * The `dapp_*` entries are separate native symbols, each with its own `Int`, even though they
     * share a prefix.
     */
    external fun uniffi_ralteno_core_checksum_method_account_dapp_check_tx(): Int
    external fun uniffi_ralteno_core_checksum_method_account_dapp_message(): Int
    external fun uniffi_ralteno_core_checksum_method_account_dapp_personal_sign(): Int
    external fun uniffi_ralteno_core_checksum_method_account_dapp_rpc(): Int
    external fun uniffi_ralteno_core_checksum_method_account_dapp_send_tx(): Int
    external fun uniffi_ralteno_core_checksum_method_account_dapp_sign_typed_data(): Int
    external fun uniffi_ralteno_core_checksum_method_account_dapp_typed_data(): Int
    external fun uniffi_ralteno_core_checksum_method_account_delete_chat(): Int
    external fun uniffi_ralteno_core_checksum_method_account_delete_contact(): Int
    external fun uniffi_ralteno_core_checksum_method_account_delete_messages(): Int
    external fun uniffi_ralteno_core_checksum_method_account_download(): Int
    external fun uniffi_ralteno_core_checksum_method_account_encryption_info(): Int
    external fun uniffi_ralteno_core_checksum_method_account_estimate_packet(): Int
    external fun uniffi_ralteno_core_checksum_method_account_estimate_send(): Int
    external fun uniffi_ralteno_core_checksum_method_account_estimate_transfer(): Int
    external fun uniffi_ralteno_core_checksum_method_account_export_backup(): Int
    external fun uniffi_ralteno_core_checksum_method_account_fetch_once(): Int
    external fun uniffi_ralteno_core_checksum_method_account_forward(): Int
    external fun uniffi_ralteno_core_checksum_method_account_group_info(): Int
    external fun uniffi_ralteno_core_checksum_method_account_group_invite_link(): Int
    external fun uniffi_ralteno_core_checksum_method_account_info(): Int
    external fun uniffi_ralteno_core_checksum_method_account_invite_link(): Int
    external fun uniffi_ralteno_core_checksum_method_account_leave_group(): Int
    external fun uniffi_ralteno_core_checksum_method_account_mark_all_read(): Int
    external fun uniffi_ralteno_core_checksum_method_account_mark_read(): Int
    external fun uniffi_ralteno_core_checksum_method_account_max_attachment_size(): Int
    external fun uniffi_ralteno_core_checksum_method_account_media_messages(): Int
    external fun uniffi_ralteno_core_checksum_method_account_message(): Int
    external fun uniffi_ralteno_core_checksum_method_account_message_deliveries(): Int
    external fun uniffi_ralteno_core_checksum_method_account_message_reactions(): Int
    external fun uniffi_ralteno_core_checksum_method_account_messages(): Int
    external fun uniffi_ralteno_core_checksum_method_account_mnemonic(): Int
    external fun uniffi_ralteno_core_checksum_method_account_mute(): Int
    external fun uniffi_ralteno_core_checksum_method_account_packet_status(): Int
    external fun uniffi_ralteno_core_checksum_method_account_pending_sends(): Int
    external fun uniffi_ralteno_core_checksum_method_account_react(): Int
    external fun uniffi_ralteno_core_checksum_method_account_refund_packet(): Int
    external fun uniffi_ralteno_core_checksum_method_account_relay_files_backend(): Int
    external fun uniffi_ralteno_core_checksum_method_account_remove_group_member(): Int
    external fun uniffi_ralteno_core_checksum_method_account_resend(): Int
    external fun uniffi_ralteno_core_checksum_method_account_reset_group_invite(): Int
    external fun uniffi_ralteno_core_checksum_method_account_reset_invite(): Int
    external fun uniffi_ralteno_core_checksum_method_account_saved_messages_chat(): Int
    external fun uniffi_ralteno_core_checksum_method_account_search_messages(): Int
    external fun uniffi_ralteno_core_checksum_method_account_send_media(): Int
    external fun uniffi_ralteno_core_checksum_method_account_send_pending(): Int
    external fun uniffi_ralteno_core_checksum_method_account_send_red_packet(): Int
    external fun uniffi_ralteno_core_checksum_method_account_send_text(): Int
    external fun uniffi_ralteno_core_checksum_method_account_send_token(): Int
    external fun uniffi_ralteno_core_checksum_method_account_send_transfer(): Int
    external fun uniffi_ralteno_core_checksum_method_account_send_vcard(): Int
    external fun uniffi_ralteno_core_checksum_method_account_set_account_muted(): Int
    external fun uniffi_ralteno_core_checksum_method_account_set_account_tag(): Int
    external fun uniffi_ralteno_core_checksum_method_account_set_archived(): Int
    external fun uniffi_ralteno_core_checksum_method_account_set_bio(): Int
    external fun uniffi_ralteno_core_checksum_method_account_set_contact_name(): Int
    external fun uniffi_ralteno_core_checksum_method_account_set_disappearing(): Int
    external fun uniffi_ralteno_core_checksum_method_account_set_draft(): Int
    external fun uniffi_ralteno_core_checksum_method_account_set_group_avatar(): Int
    external fun uniffi_ralteno_core_checksum_method_account_set_group_name(): Int
    external fun uniffi_ralteno_core_checksum_method_account_set_pinned(): Int
    external fun uniffi_ralteno_core_checksum_method_account_set_profile(): Int
    external fun uniffi_ralteno_core_checksum_method_account_set_relay_files_backend(): Int
    external fun uniffi_ralteno_core_checksum_method_account_set_saved(): Int
    external fun uniffi_ralteno_core_checksum_method_account_set_settings(): Int
    external fun uniffi_ralteno_core_checksum_method_account_settings(): Int
    external fun uniffi_ralteno_core_checksum_method_account_shared_chats(): Int
    external fun uniffi_ralteno_core_checksum_method_account_shop_info(): Int
    external fun uniffi_ralteno_core_checksum_method_account_shop_open(): Int
    external fun uniffi_ralteno_core_checksum_method_account_shop_publish(): Int
    external fun uniffi_ralteno_core_checksum_method_account_shop_remove(): Int
    external fun uniffi_ralteno_core_checksum_method_account_start(): Int
    external fun uniffi_ralteno_core_checksum_method_account_stop(): Int
    external fun uniffi_ralteno_core_checksum_method_account_tx_status(): Int
    external fun uniffi_ralteno_core_checksum_method_account_unblock_contact(): Int
    external fun uniffi_ralteno_core_checksum_method_account_unmute(): Int
    external fun uniffi_ralteno_core_checksum_method_account_wallet_address(): Int
    /**
     * This block covers methods on the `core` object rather than on `account`. The object segment
     * in the symbol name is what tells `core_max_attachment_size` apart from
     * `account_max_attachment_size`, so the two are distinct symbols with separate results.
     */
    external fun uniffi_ralteno_core_checksum_method_core_account(): Int
    external fun uniffi_ralteno_core_checksum_method_core_accounts(): Int
    external fun uniffi_ralteno_core_checksum_method_core_add_account(): Int
    external fun uniffi_ralteno_core_checksum_method_core_add_proxy(): Int
    external fun uniffi_ralteno_core_checksum_method_core_address_for_mnemonic(): Int
    external fun uniffi_ralteno_core_checksum_method_core_backup_protection(): Int
    external fun uniffi_ralteno_core_checksum_method_core_fetch_all(): Int
    external fun uniffi_ralteno_core_checksum_method_core_generate_mnemonic(): Int
    external fun uniffi_ralteno_core_checksum_method_core_import_backup(): Int
    external fun uniffi_ralteno_core_checksum_method_core_max_attachment_size(): Int
    external fun uniffi_ralteno_core_checksum_method_core_move_account_to_top(): Int
    external fun uniffi_ralteno_core_checksum_method_core_nodes(): Int
    external fun uniffi_ralteno_core_checksum_method_core_parse_proxy(): Int
    external fun uniffi_ralteno_core_checksum_method_core_proxy_settings(): Int
    external fun uniffi_ralteno_core_checksum_method_core_remove_account(): Int
    external fun uniffi_ralteno_core_checksum_method_core_remove_proxy(): Int
    external fun uniffi_ralteno_core_checksum_method_core_select_account(): Int
    external fun uniffi_ralteno_core_checksum_method_core_select_proxy(): Int
    external fun uniffi_ralteno_core_checksum_method_core_selected_account(): Int
    external fun uniffi_ralteno_core_checksum_method_core_set_proxy_enabled(): Int
    external fun uniffi_ralteno_core_checksum_method_core_wallet_tokens(): Int
    /**
     * This is the one `eventlistener` entry, covering the `on_event` method of a callback
     * interface. Like the others, it returns only an `Int` from native code and takes no listener.
     */
    external fun uniffi_ralteno_core_checksum_method_eventlistener_on_event(): Int
}
