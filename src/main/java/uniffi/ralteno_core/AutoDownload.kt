package uniffi.ralteno_core

/**
 * Automatic media download ceiling.
 */
public enum class AutoDownload {
    
    /**
     * ALL comes first, then the ceilings ascend. KIB160 is 163840 bytes and MIB5 is 5242880 bytes.
     */
    ALL,
    KIB160,
    KIB640,
    MIB5,
    MIB25;
    public companion object
}
