/*
 * Binds a payload to a LoggingOperationHandler so a later check needs only the extensions; each
 * check reruns the owner's logging and returns the owner's fixed result.
 */
package valvirel.core.armr.handler;

import renlera.api.core.ArmrActionableRule;

import valvirel.core.logging.ExtensionContainer;

final class CachedLoggingOperationHandler<R extends ArmrActionableRule, P> implements CachedOperatonHandler
{
	private final P payload;
	private final LoggingOperationHandler<R, P> owner;

	CachedLoggingOperationHandler(P payload, LoggingOperationHandler<R, P> owner)
	{
		this.payload = payload;
		this.owner = owner;
	}

	public boolean checkAccess(ExtensionContainer extensions)
	{
		return this.owner.checkAccess(this.payload, extensions);
	}
}
