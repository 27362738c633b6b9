/*
 * An access check already bound to one payload, needing only extensions; ALLOW and DENY return
 * constant results without logging anything.
 */
package valvirel.core.armr.handler;

import valvirel.core.logging.ExtensionContainer;

public interface CachedOperatonHandler
{
	CachedOperatonHandler ALLOW = new CachedOperatonHandler()
	{
		public boolean checkAccess(ExtensionContainer extensions)
		{
			return true;
		}
	};

	CachedOperatonHandler DENY = new CachedOperatonHandler()
	{
		public boolean checkAccess(ExtensionContainer extensions)
		{
			return false;
		}
	};

	boolean checkAccess(ExtensionContainer extensions);
}
