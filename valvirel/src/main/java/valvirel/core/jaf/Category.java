/*
 * Enumerates five rule categories; their declaration order fixes each constant's ordinal.
 */
package valvirel.core.jaf;

import drlvm.unsafe.Inaccessible;

import valvirel.core.env.KeepClass;

@Inaccessible @KeepClass
public enum Category {
	NETWORK, XSS, PATH, HEADER, DESERIAL
}
