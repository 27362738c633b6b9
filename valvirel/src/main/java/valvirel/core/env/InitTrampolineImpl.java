/*
 * Supplies InitTrampoline with its startup values: the Unsafe instance, the hash-code mask,
 * whether taints live in object headers, and whether the installed Environment runs virtualized.
 */
package valvirel.core.env;

import valvirel.core.tainting.FastObjectHeaderAccess;
import valvirel.core.tainting.TaintStore;
import valvirel.core.trampolines.InitTrampoline;
import valvirel.core.utils.UnsafeUtils;

public final class InitTrampolineImpl extends InitTrampoline {

	@Override
	protected Object initUnsafe() {
		return UnsafeUtils.UNSAFE;
	}

	@Override
	protected long initFastHashCodeMask() {
		return FastObjectHeaderAccess.HASH_CODE_MASK;
	}

	@Override
	protected boolean initIsUsingObjectHeaderTracing() {
		return TaintStore.isUsingObjectHeaderTracing();
	}

	@Override
    protected boolean isVirtualized() {
        // Requires an installed Environment; getEnvironment reports through SingletonGuard when
        // none is set.
        return Environment.getEnvironment().isVirtualized();
	}

}
