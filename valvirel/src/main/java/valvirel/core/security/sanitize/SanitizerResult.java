package valvirel.core.security.sanitize;

import drlvm.unsafe.Inaccessible;

/**
 * What a value was classified as; {@link #ATTACK} is also the verdict that rejects it.
 */
@Inaccessible
public enum SanitizerResult {
    SAFE,
    UNDETERMINED,
    ATTACK
}
