package valvirel.core.tainting;

import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.UnsafeUtils;

import sun.misc.Unsafe;

/**
 * Provides fast access to the object headers of the Oracle and OpenJDK
 * Java virtual machines, as well as methods to determine whether fast
 * object header access is supported or available for use.
 */
public final class FastObjectHeaderAccess {

    private static final long OPENJDK_HASH_CODE_MASK_32BIT = 0xFFFFFF80L;
    private static final long OPENJDK_HASH_CODE_MASK_64BIT = 0x0000007FFFFFFF00L;

    /**
     * These are the bits of the header word at offset 0 that hold the identity hash; 0 means fast
     * header access is off. The 64-bit mask starts at bit 8, so the hash is (header & mask) >>> 8.
     */
    public static final long HASH_CODE_MASK;

    private static final Unsafe UNSAFE = UnsafeUtils.UNSAFE;

    static {
        long mask = 0;
        if (isObjectHeaderTracingSupported() && Flag.getBoolean("com.obnonex.UseFastObjectHeaderAccess")) {
            // A detected mask is used as found, without the checkFastAccess verification that the
            // fixed masks get. A detected mask of 0 marks the check as failed.
            if (Flag.getBoolean("com.obnonex.DetectFastObjectHeaderAccess")) {
                mask = detectHashCodeMask();
                checkFastAccessFailed = ! (mask != 0);
            } else {
                // Any address size other than 4 or 8 leaves the mask at 0 and marks the check as
                // failed.
                final int addressSize = UnsafeUtils.addressSize();
                if (addressSize == 4) {
                    mask = OPENJDK_HASH_CODE_MASK_32BIT;
                }
                else if (addressSize == 8) {
                    mask = OPENJDK_HASH_CODE_MASK_64BIT;
                }
                else {
                    checkFastAccessFailed = true;
                }

                if (mask != 0 && ! checkFastAccess(mask)) {
                    checkFastAccessFailed = true;
                    mask = 0;
                }
            }
        }
        HASH_CODE_MASK = mask;
    }

    /**
     * This field must have no initializer. It is declared after the static block, so an
     * initializer would run later and overwrite what the block set.
     */
    private static boolean checkFastAccessFailed;
    static boolean isCheckFastAccessFailed() {
        return checkFastAccessFailed;
    }

    static boolean isObjectHeaderTracingSupported() {
        // We need to be able to read back an object's headers in order to be able to do
        // object tracing, so check whether we are running on an appropriate JVM or whether
        // fast object header access with auto-detection is being used to read the object's headers.
        if (Flag.getBoolean("com.obnonex.UseObjectHeaderTracing")) {
            final JREInfo hostInfo = JREInfo.getHostInfo();
            if ((hostInfo.isOracle() || hostInfo.isOpenJDK()) && hostInfo.isJava6Plus()) {
                return true;
            }
            if (Flag.getBoolean("com.obnonex.UseFastObjectHeaderAccess")) {
                if (Flag.getBoolean("com.obnonex.DetectFastObjectHeaderAccess")) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean isFastObjectHeaderAccessSupported()
    {
        return HASH_CODE_MASK != 0;
    }

    /**
     * ORs the changed bits over 100 fresh objects, since a single hash may leave some hash bits at
     * 0 and so miss them.
     */
    private static long detectHashCodeMask()
    {
        long mask = 0;

        // Collect the header bits changed by hashing over several fresh objects.
        for (int i = 0; i < 100; i++) {
            mask |= computeHashCodeMask();
        }
        return mask;
    }

    /**
     * Reads the first 8 bytes of a new object before and after forcing its identity hash; the XOR
     * gives the bits the hash changed.
     */
    private static long computeHashCodeMask()
    {
        final Object test = new Object();

        final long initialHeader = UNSAFE.getLong(test, 0L);

        System.identityHashCode(test);

        final long updatedHeader = UNSAFE.getLong(test, 0L);

        return initialHeader ^ updatedHeader;
    }

    private static boolean checkFastAccess(long mask)
    {
        // A mismatch with detection only warns; the checks below decide the result.
        if (detectHashCodeMask() != mask) {
            ConsoleLogger.warning("com.obnonex.UseFastObjectHeaderAccess", "header auto-detection FAILED");
        }

        // Allocate a temporary object to test with.
        final Object test = new Object();

        // Check the object before hashing.
        if ((UNSAFE.getLong(test, 0L) & mask) != 0L) {
            ConsoleLogger.warning("com.obnonex.UseFastObjectHeaderAccess", "zero header error; fast header access will be DISABLED");
            return false;
        }

        final int $hashCode = System.identityHashCode(test);

        // Check the object after hashing.
        final long oop = UNSAFE.getLong(test, 0L);
        if ((oop & mask) == 0L) {
            ConsoleLogger.warning("com.obnonex.UseFastObjectHeaderAccess", "non-zero header error; fast header access will be DISABLED");
            return false;
        }
        // The masked bits, shifted down by the mask's trailing zeros, must equal identityHashCode.
        if ($hashCode != ((oop & mask) >>> Long.numberOfTrailingZeros(mask)))  {
            ConsoleLogger.warning("com.obnonex.UseFastObjectHeaderAccess", "header error; fast header access will be DISABLED");
            return false;
        }

        return true;
    }

    static boolean isMaybeHashed(Object obj) {
        // We can only safely test if an object is hashed if fast header access is enabled.
        // If the object is null, return false since null cannot be hashed.
        if (obj == null) {
            return false;
        }
        final long hashCodeMask = HASH_CODE_MASK;
        // With no mask there is no way to tell, so every non-null object is treated as possibly
        // hashed.
        return (hashCodeMask == 0) || ((UNSAFE.getLong(obj, 0L) & hashCodeMask) != 0);
    }
}
