package valvirel.core.armr.library;

import renlera.api.library.ArmrLibrary;

import valvirel.core.armr.handler.OperationHandler;

/**
 * The rule of one library path pattern, and the handler commit makes from it.
 */
final class LibraryRuleNode
{

	ArmrLibrary rule;

	OperationHandler<String> handler;
}
