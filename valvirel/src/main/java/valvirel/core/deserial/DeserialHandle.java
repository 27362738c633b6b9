package valvirel.core.deserial;

import drlvm.unsafe.Inaccessible;

import valvirel.core.jaf.deserial.DeserialAccessController;
import valvirel.core.jaf.deserial.DeserialBackend;

/**
 * The privileged operations the hooks report: outside a deserialization they pass; during one an
 * operation not allowed goes to the DESERIAL_HARDEN rule that guards it.
 */
@Inaccessible
final class DeserialHandle {

	private static final DeserialBackend BACKEND = DeserialBackend.getBackend();

	private DeserialHandle() {
	}

	/**
	 * @param method the operation, e.g. "java.lang.ProcessBuilder.start()"; allowed when
	 *               <code>com.obnonex.AllowDeserialPrivileges</code> lists it
	 */
	static void checkAccess(String method) {
		checkAccess(method, DeserialAccessController.isPrivilegeAllowed(method));
	}

	static void checkAccess(String method, boolean allowed) {
		if (!allowed && BACKEND.isObjectDeserializationActive()) {
			BACKEND.applyHardening(DeserialAccessController.getHardening(method), method);
		}
	}
}
