/*
 * Abstract callback with one ensureCapacity overload per argument shape. The leading parameters
 * match those of StringBuilder's append overloads and, with an extra leading index, its insert
 * overloads, and each overload ends with an Object. Only the signatures are declared here; what an
 * implementation does with the arguments and the trailing object is left to subclasses.
 */
package valvirel.core.tainting;

public abstract class EnsureCapacityCaller {

	public abstract void ensureCapacity(String s, Object object);

	public abstract void ensureCapacity(CharSequence s, Object object);

	public abstract void ensureCapacity(CharSequence s, int start, int end, Object object);

	public abstract void ensureCapacity(char[] s, Object object);

	public abstract void ensureCapacity(char[] s, int start, int end, Object object);

	public abstract void ensureCapacity(boolean b, Object object);

	public abstract void ensureCapacity(char c, Object object);

	public abstract void ensureCapacity(int i, Object object);

	public abstract void ensureCapacity(long l, Object object);

	public abstract void ensureCapacity(float f, Object object);

	public abstract void ensureCapacity(double d, Object object);

	/**
	 * The overloads from here on take an int index first, mirroring the insert forms; the ones
	 * above have no index.
	 */
	public abstract void ensureCapacity(int index, String s, Object object);

	public abstract void ensureCapacity(int index, CharSequence s, Object object);

	public abstract void ensureCapacity(int index, CharSequence s, int start, int end, Object object);

	public abstract void ensureCapacity(int index, char[] s, Object object);

	public abstract void ensureCapacity(int index, char[] s, int start, int end, Object object);

	public abstract void ensureCapacity(int index, boolean b, Object object);

	public abstract void ensureCapacity(int index, char c, Object object);

	public abstract void ensureCapacity(int index, int i, Object object);

	public abstract void ensureCapacity(int index, long l, Object object);

	public abstract void ensureCapacity(int index, float f, Object object);

	public abstract void ensureCapacity(int index, double d, Object object);

}
