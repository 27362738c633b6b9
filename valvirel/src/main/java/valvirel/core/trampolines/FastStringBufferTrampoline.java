/*
 * Routes each StringBuffer operation named in an InvokeHookFor descriptor through a static method
 * that takes the buffer as its first argument, thiz. Each such method first asks TaintTrampoline
 * whether the buffer, and where there is one the argument, can skip tracking. If so, it calls the
 * ordinary StringBuffer method and returns that result. Otherwise it locks thiz and passes the
 * same arguments to the matching abstract ...Impl method of the one registered subclass instance
 * held in impl. CharSequence and Object overloads make no decision of their own: they first narrow
 * the argument to String, StringBuilder or StringBuffer, or convert it to a String, and then reuse
 * those paths.
 */
package valvirel.core.trampolines;

import java.io.IOException;

import valvirel.core.recompiler.InvokeHookFor;

public abstract class FastStringBufferTrampoline extends BootstrapTrampoline {
	
	/**
	 * Shared by every static hook below and read on each slow path. It is set once, by the first
	 * subclass instance constructed. Until a subclass has been constructed it is null, so any call
	 * that reaches a slow path before then throws NullPointerException.
	 */
	private static FastStringBufferTrampoline impl;
	
	/**
	 * Registers this instance only when none is registered yet. A later subclass instance leaves
	 * the first one in place, so the implementation the hooks use cannot be replaced after that
	 * first construction.
	 */
	protected FastStringBufferTrampoline() {
		if (impl == null)
			impl = this;
	}
	
	/**
	 * Returns the registered instance, which may be a different object from this when more than
	 * one subclass instance has been built.
	 */
	protected final FastStringBufferTrampoline getImpl() {
		return impl;
	}

	/**
	 * Each abstract ...Impl method mirrors one StringBuffer method. It takes the buffer as target,
	 * followed by that method's own arguments in the same order, and returns what the StringBuffer
	 * method returns. The static hooks call every one of them from inside synchronized(thiz),
	 * except getCharsImpl.
	 */
	protected abstract StringBuffer append_StringImpl(StringBuffer target, String arg);
	
	protected abstract StringBuffer append_StringBuilderImpl(StringBuffer target, StringBuilder arg);
	
	protected abstract StringBuffer append_StringBufferImpl(StringBuffer target, StringBuffer arg);

	protected abstract StringBuffer append_CharSequenceImpl(StringBuffer target, CharSequence arg);

	/**
	 * The two ints come from the caller unchanged, with no bounds check at this level;
	 * StringBuffer.append(CharSequence,int,int) reads them as start and end indexes.
	 */
	protected abstract StringBuffer append_CharSequenceImpl(StringBuffer target, CharSequence arg, int a, int b);

	protected abstract StringBuffer append_StringImpl(StringBuffer target, String arg, int a, int b);

	protected abstract StringBuffer append_StringBuilderImpl(StringBuffer target, StringBuilder arg, int a, int b);

	protected abstract StringBuffer append_StringBufferImpl(StringBuffer target, StringBuffer arg, int a, int b);

	protected abstract StringBuffer append_charArrayImpl(StringBuffer target, char arg[]);

	/**
	 * For the char[] form, StringBuffer reads the two ints as an offset into arg and a count of
	 * characters.
	 */
	protected abstract StringBuffer append_charArrayImpl(StringBuffer target, char arg[], int a, int b);

	protected abstract StringBuffer append_booleanImpl(StringBuffer target, boolean arg);

	protected abstract StringBuffer append_charImpl(StringBuffer target, char arg);

	protected abstract StringBuffer append_intImpl(StringBuffer target, int arg);

	protected abstract StringBuffer append_longImpl(StringBuffer target, long arg);

	protected abstract StringBuffer append_floatImpl(StringBuffer target, float arg);

	protected abstract StringBuffer append_doubleImpl(StringBuffer target, double arg);

	protected abstract StringBuffer appendCodePointImpl(StringBuffer target, int arg);

	/**
	 * The ints keep StringBuffer's meaning: start and end for delete, and a single index for
	 * deleteCharAt.
	 */
	protected abstract StringBuffer deleteImpl(StringBuffer target, int a, int b);

	protected abstract StringBuffer deleteCharAtImpl(StringBuffer target, int a);

	protected abstract StringBuffer replace_StringImpl(StringBuffer target, int a, int b, String arg);

	/**
	 * a is the insertion index into target; b and c are the offset and length within arg.
	 */
	protected abstract StringBuffer insert_charArrayImpl(StringBuffer target, int a, char arg[], int b, int c);

	protected abstract StringBuffer insert_StringImpl(StringBuffer target, int a, String arg);

	protected abstract StringBuffer insert_charArrayImpl(StringBuffer target, int a, char arg[]);

	protected abstract StringBuffer insert_CharSequenceImpl(StringBuffer target, int a, CharSequence arg);

	protected abstract StringBuffer insert_StringBuilderImpl(StringBuffer target, int a, StringBuilder arg);

	protected abstract StringBuffer insert_StringBufferImpl(StringBuffer target, int a, StringBuffer arg);

	/**
	 * a is the destination index; b and c are the start and end within arg.
	 */
	protected abstract StringBuffer insert_CharSequenceImpl(StringBuffer target, int a, CharSequence arg, int b, int c);

	protected abstract StringBuffer insert_StringImpl(StringBuffer target, int a, String arg, int b, int c);

	protected abstract StringBuffer insert_StringBuilderImpl(StringBuffer target, int a, StringBuilder arg, int b, int c);

	protected abstract StringBuffer insert_StringBufferImpl(StringBuffer target, int a, StringBuffer arg, int b, int c);

	protected abstract StringBuffer insert_booleanImpl(StringBuffer target, int a, boolean arg);

	protected abstract StringBuffer insert_charImpl(StringBuffer target, int a, char arg);

	protected abstract StringBuffer insert_intImpl(StringBuffer target, int a, int arg);

	protected abstract StringBuffer insert_longImpl(StringBuffer target, int a, long arg);

	protected abstract StringBuffer insert_floatImpl(StringBuffer target, int a, float arg);

	protected abstract StringBuffer insert_doubleImpl(StringBuffer target, int a, double arg);

	/**
	 * reverse, toString, substring and subSequence also take an Impl, so reading from or
	 * reordering a tracked buffer goes through the implementation as well.
	 */
	protected abstract StringBuffer reverseImpl(StringBuffer target);

	protected abstract String toStringImpl(StringBuffer target);

	protected abstract String substringImpl(StringBuffer target, int a, int b);

	protected abstract CharSequence subSequenceImpl(StringBuffer target, int a, int b);

	protected abstract String substringImpl(StringBuffer target, int a);

	protected abstract void setCharAtImpl(StringBuffer target, int a, char arg);

	protected abstract void setLengthImpl(StringBuffer target, int a);

	protected abstract void trimToSizeImpl(StringBuffer target);
	
	/**
	 * Called after the characters have already been copied into arg, and, unlike the other Impl
	 * methods, without the lock on target held.
	 */
	protected abstract void getCharsImpl(StringBuffer target, int a, int b, char arg[], int c);

	/**
	 * Takes the slow path only when arg is non-null and TaintTrampoline.isNotTainted(arg, thiz)
	 * returns false. A null arg always takes the plain append, which StringBuffer writes as the
	 * four characters "null".
	 */
	@InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/String;)Ljava/lang/StringBuffer;")
	public static StringBuffer append_String(StringBuffer thiz, String arg) {
		if (arg != null && !TaintTrampoline.isNotTainted(arg, thiz)) {
			// Holding thiz's monitor matches the lock that StringBuffer's own synchronized methods
			// take. This keeps the steps an implementation performs on target from interleaving
			// with other threads' calls on the same buffer.
			synchronized(thiz) {
				return impl.append_StringImpl(thiz, arg);
			}
		} else {
			// StringBuffer.append is itself synchronized, so the fast path needs no explicit lock.
			return thiz.append(arg);
		}
	}
	
	@InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/StringBuilder;)Ljava/lang/StringBuffer;")
	public static StringBuffer append_StringBuilder(StringBuffer thiz, StringBuilder arg) {
		if (arg != null && !TaintTrampoline.isNotTainted(arg, thiz)) {
			synchronized(thiz) {
				return impl.append_StringBuilderImpl(thiz, arg);
			}
		} else {
			return thiz.append(arg);
		}
	}

	@InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/StringBuffer;)Ljava/lang/StringBuffer;")
	public static StringBuffer append_StringBuffer(StringBuffer thiz, StringBuffer arg) {
		// For a StringBuffer argument the check receives thiz first and arg second, the reverse of
		// the order used by the String and StringBuilder hooks.
		if (arg != null && !TaintTrampoline.isNotTainted(thiz, arg)) {
			synchronized(thiz) {
				return impl.append_StringBufferImpl(thiz, arg);
			}
		} else {
			return thiz.append(arg);
		}
	}

	/**
	 * Dispatches on the exact runtime class. String, StringBuilder and StringBuffer are final, so
	 * == here matches exactly the instances of those types. For example, a StringBuilder holding
	 * "ab" goes to append_StringBuilder, where its own state is checked, while a
	 * java.nio.CharBuffer matches none of the three.
	 */
	@InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/CharSequence;)Ljava/lang/StringBuffer;")
	public static StringBuffer append_CharSequence(StringBuffer thiz, CharSequence arg) {
		if (arg != null) {
			Class myClass = arg.getClass();
			if (String.class == myClass) {
				return append_String(thiz, (String)arg);
			} else if (StringBuilder.class == myClass) {
				return append_StringBuilder(thiz, (StringBuilder)arg);
			} else if (StringBuffer.class == myClass) {
				return append_StringBuffer(thiz, (StringBuffer)arg);
			}
			// Any other CharSequence gets no check of its own: only a tainted thiz sends it to the
			// implementation. Otherwise it falls through to the plain append, as a null arg does.
			if (TaintTrampoline.isTainted(thiz)) {
				synchronized(thiz) {
					return impl.append_CharSequenceImpl(thiz, arg);
				}
			}
		}
		return thiz.append(arg);
	}
	
	/**
	 * Uses the same dispatch as the two-argument form and forwards index and len unchanged, so the
	 * String, StringBuilder and StringBuffer helpers below also receive a start and an end, not a
	 * length.
	 */
	@InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/CharSequence;II)Ljava/lang/StringBuffer;")
	public static StringBuffer append_CharSequence(StringBuffer thiz, CharSequence arg, int index, int len) {
		if (arg != null) {
			Class myClass = arg.getClass();
			if (String.class == myClass) {
				return append_String(thiz, (String)arg, index, len);
			} else if (StringBuilder.class == myClass) {
				return append_StringBuilder(thiz, (StringBuilder)arg, index, len);
			} else if (StringBuffer.class == myClass) {
				return append_StringBuffer(thiz, (StringBuffer)arg, index, len);
			}
			if (TaintTrampoline.isTainted(thiz)) {
				synchronized(thiz) {
					return impl.append_CharSequenceImpl(thiz, arg, index, len);
				}
			}
		}
		return thiz.append(arg, index, len);
	}

	/**
	 * Carries no annotation; the CharSequence range hook reaches it once arg is known to be a
	 * String.
	 */
	public static final StringBuffer append_String(StringBuffer thiz, String arg, int index, int len) {
		if (arg != null && !TaintTrampoline.isNotTainted(arg, thiz)) {
			synchronized(thiz) {
				return impl.append_StringImpl(thiz, arg, index, len);
			}
		} else {
			// StringBuffer has no append(String,int,int), so this call resolves to
			// append(CharSequence,int,int). With a null arg, that method applies the range to the
			// characters "null".
			return thiz.append(arg, index, len);
		}
	}

	public static final StringBuffer append_StringBuilder(StringBuffer thiz, StringBuilder arg, int index, int len) {
		if (arg != null && !TaintTrampoline.isNotTainted(arg, thiz)) {
			synchronized(thiz) {
				return impl.append_StringBuilderImpl(thiz, arg, index, len);
			}
		} else {
			return thiz.append(arg, index, len);
		}
	}

	public static final StringBuffer append_StringBuffer(StringBuffer thiz, StringBuffer arg, int index, int len) {
		if (arg != null && !TaintTrampoline.isNotTainted(thiz, arg)) {
			synchronized(thiz) {
				return impl.append_StringBufferImpl(thiz, arg, index, len);
			}
		} else {
			return thiz.append(arg, index, len);
		}
	}

	/**
	 * Uses isMaybeTainted over both thiz and the array. Unlike the String hooks, it does not test
	 * arg for null first, so a null array is handed to the check as it is.
	 */
	@InvokeHookFor(method = "java/lang/StringBuffer.append([C)Ljava/lang/StringBuffer;")
	public static StringBuffer append_charArray(StringBuffer thiz, char arg[]) {
		if (!TaintTrampoline.isMaybeTainted(thiz, arg)) {
			return thiz.append(arg);
		}
		synchronized(thiz) {
			return impl.append_charArrayImpl(thiz, arg);
		}
	}

	@InvokeHookFor(method = "java/lang/StringBuffer.append([CII)Ljava/lang/StringBuffer;")
	public static StringBuffer append_charArray(StringBuffer thiz, char arg[], int a, int b) {
		if (!TaintTrampoline.isMaybeTainted(thiz, arg)) {
			return thiz.append(arg, a, b);
		}
		synchronized(thiz) {
			return impl.append_charArrayImpl(thiz, arg, a, b);
		}
	}

	@InvokeHookFor(method = "java/lang/StringBuffer.append(Z)Ljava/lang/StringBuffer;")
	public static StringBuffer append_boolean(StringBuffer thiz, boolean arg) {
		// The argument is a primitive, so only thiz's state is tested here and in the other
		// single-value hooks below.
		if (TaintTrampoline.isNotTainted(thiz)) {
			return thiz.append(arg);
		}
		synchronized(thiz) {
			return impl.append_booleanImpl(thiz, arg);
		}
	}

	@InvokeHookFor(method = "java/lang/StringBuffer.append(C)Ljava/lang/StringBuffer;")
	public static StringBuffer append_char(StringBuffer thiz, char arg) {
		if (TaintTrampoline.isNotTainted(thiz)) {
			return thiz.append(arg);
		}
		synchronized(thiz) {
			return impl.append_charImpl(thiz, arg);
		}
	}

	@InvokeHookFor(method = "java/lang/StringBuffer.append(I)Ljava/lang/StringBuffer;")
	public static StringBuffer append_int(StringBuffer thiz, int arg) {
		if (TaintTrampoline.isNotTainted(thiz)) {
			return thiz.append(arg);
		}
		synchronized(thiz) {
			return impl.append_intImpl(thiz, arg);
		}
	}

	@InvokeHookFor(method = "java/lang/StringBuffer.append(J)Ljava/lang/StringBuffer;")
	public static StringBuffer append_long(StringBuffer thiz, long arg) {
		if (TaintTrampoline.isNotTainted(thiz)) {
			return thiz.append(arg);
		}
		synchronized(thiz) {
			return impl.append_longImpl(thiz, arg);
		}
	}

	@InvokeHookFor(method = "java/lang/StringBuffer.append(F)Ljava/lang/StringBuffer;")
	public static StringBuffer append_float(StringBuffer thiz, float arg) {
		if (TaintTrampoline.isNotTainted(thiz)) {
			return thiz.append(arg);
		}
		synchronized(thiz) {
			return impl.append_floatImpl(thiz, arg);
		}
	}

	@InvokeHookFor(method = "java/lang/StringBuffer.append(D)Ljava/lang/StringBuffer;")
	public static StringBuffer append_double(StringBuffer thiz, double arg) {
		if (TaintTrampoline.isNotTainted(thiz)) {
			return thiz.append(arg);
		}
		synchronized(thiz) {
			return impl.append_doubleImpl(thiz, arg);
		}
	}

	@InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/Object;)Ljava/lang/StringBuffer;")
	public static StringBuffer append_Object(StringBuffer thiz, Object arg) {
		// Converts arg with FastStringTrampoline.valueOf and then takes the String path. Any taint
		// on the resulting String is therefore judged by append_String, not here.
		return append_String(thiz, FastStringTrampoline.valueOf(arg));
	}

	@InvokeHookFor(method = "java/lang/StringBuffer.appendCodePoint(I)Ljava/lang/StringBuffer;")
	public static StringBuffer appendCodePoint(StringBuffer thiz, int arg) {
		if (TaintTrampoline.isNotTainted(thiz)) {
			return thiz.appendCodePoint(arg);
		}
		synchronized(thiz) {
			return impl.appendCodePointImpl(thiz, arg);
		}
	}

	/**
	 * delete, deleteCharAt and later reverse move or drop characters already in thiz. They take
	 * the slow path whenever thiz alone is tracked.
	 */
	@InvokeHookFor(method = "java/lang/StringBuffer.delete(II)Ljava/lang/StringBuffer;")
	public static StringBuffer delete(StringBuffer thiz, int a, int b) {
		if (TaintTrampoline.isNotTainted(thiz)) {
			return thiz.delete(a, b);
		}
		synchronized(thiz) {
			return impl.deleteImpl(thiz, a, b);
		}
	}

	@InvokeHookFor(method = "java/lang/StringBuffer.deleteCharAt(I)Ljava/lang/StringBuffer;")
	public static StringBuffer deleteCharAt(StringBuffer thiz, int a) {
		if (TaintTrampoline.isNotTainted(thiz)) {
			return thiz.deleteCharAt(a);
		}
		synchronized(thiz) {
			return impl.deleteCharAtImpl(thiz, a);
		}
	}

	@InvokeHookFor(method = "java/lang/StringBuffer.replace(IILjava/lang/String;)Ljava/lang/StringBuffer;")
	public static StringBuffer replace_String(StringBuffer thiz, int a, int b, String arg) {
		// Uses the same gate as append_String: the implementation runs only for a non-null arg for
		// which isNotTainted(arg, thiz) is false.
		if (arg != null && !TaintTrampoline.isNotTainted(arg, thiz)) {
			synchronized(thiz) {
				return impl.replace_StringImpl(thiz, a, b, arg);
			}
		} else {
			return thiz.replace(a, b, arg);
		}
	}

	@InvokeHookFor(method = "java/lang/StringBuffer.insert(I[CII)Ljava/lang/StringBuffer;")
	public static StringBuffer insert_charArray(StringBuffer thiz, int a, char arg[], int b, int c) {
		// The array is checked together with thiz, as in append_charArray, before the insert at
		// index a.
		if (!TaintTrampoline.isMaybeTainted(thiz, arg)) {
			return thiz.insert(a, arg, b, c);
		}
		synchronized(thiz) {
			return impl.insert_charArrayImpl(thiz, a, arg, b, c);
		}
	}

	@InvokeHookFor(method = "java/lang/StringBuffer.insert(ILjava/lang/String;)Ljava/lang/StringBuffer;")
	public static StringBuffer insert_String(StringBuffer thiz, int a, String arg) {
		if (arg != null && !TaintTrampoline.isNotTainted(arg, thiz)) {
			synchronized(thiz) {
				return impl.insert_StringImpl(thiz, a, arg);
			}
		} else {
			return thiz.insert(a, arg);
		}
	}

	@InvokeHookFor(method = "java/lang/StringBuffer.insert(I[C)Ljava/lang/StringBuffer;")
	public static StringBuffer insert_charArray(StringBuffer thiz, int a, char arg[]) {
		if (!TaintTrampoline.isMaybeTainted(thiz, arg)) {
			return thiz.insert(a, arg);
		}
		synchronized(thiz) {
			return impl.insert_charArrayImpl(thiz, a, arg);
		}
	}

	/**
	 * Uses the same exact-class dispatch as append_CharSequence, carrying the insertion index a
	 * along to the typed helpers.
	 */
	@InvokeHookFor(method = "java/lang/StringBuffer.insert(ILjava/lang/CharSequence;)Ljava/lang/StringBuffer;")
	public static StringBuffer insert_CharSequence(StringBuffer thiz, int a, CharSequence arg) {
		if (arg != null) {
			Class myClass = arg.getClass();
			if (String.class == myClass) {
				return insert_String(thiz, a, (String)arg);
			} else if (StringBuilder.class == myClass) {
				return insert_StringBuilder(thiz, a, (StringBuilder)arg);
			} else if (StringBuffer.class == myClass) {
				return insert_StringBuffer(thiz, a, (StringBuffer)arg);
			}
			if (TaintTrampoline.isTainted(thiz)) {
				synchronized(thiz) {
					return impl.insert_CharSequenceImpl(thiz, a, arg);
				}
			}
		}
		// With a null arg, StringBuffer.insert(int,CharSequence) inserts the four characters
		// "null" at a.
		return thiz.insert(a, arg);
	}

	public static StringBuffer insert_StringBuilder(StringBuffer thiz, int a, StringBuilder arg) {
		if (arg != null && !TaintTrampoline.isNotTainted(arg, thiz)) {
			synchronized(thiz) {
				return impl.insert_StringBuilderImpl(thiz, a, arg);
			}
		} else {
			return thiz.insert(a, arg);
		}
	}

	public static StringBuffer insert_StringBuffer(StringBuffer thiz, int a, StringBuffer arg) {
		// As in append_StringBuffer, thiz is passed to the check before arg.
		if (arg != null && !TaintTrampoline.isNotTainted(thiz, arg)) {
			synchronized(thiz) {
				return impl.insert_StringBufferImpl(thiz, a, arg);
			}
		} else {
			return thiz.insert(a, arg);
		}
	}

	/**
	 * Dispatches like the two-argument form; b and c stay the start and end within arg, and a
	 * stays the destination index in thiz.
	 */
	@InvokeHookFor(method = "java/lang/StringBuffer.insert(ILjava/lang/CharSequence;II)Ljava/lang/StringBuffer;")
	public static StringBuffer insert_CharSequence(StringBuffer thiz, int a, CharSequence arg, int b, int c) {
		if (arg != null) {
			Class myClass = arg.getClass();
			if (String.class == myClass) {
				return insert_String(thiz, a, (String)arg, b, c);
			} else if (StringBuilder.class == myClass) {
				return insert_StringBuilder(thiz, a, (StringBuilder)arg, b, c);
			} else if (StringBuffer.class == myClass) {
				return insert_StringBuffer(thiz, a, (StringBuffer)arg, b, c);
			}
			if (TaintTrampoline.isTainted(thiz)) {
				synchronized(thiz) {
					return impl.insert_CharSequenceImpl(thiz, a, arg, b, c);
				}
			}
		}
		return thiz.insert(a, arg, b, c);
	}

	public static StringBuffer insert_String(StringBuffer thiz, int a, String arg, int b, int c) {
		if (arg != null && !TaintTrampoline.isNotTainted(arg, thiz)) {
			synchronized(thiz) {
				return impl.insert_StringImpl(thiz, a, arg, b, c);
			}
		} else {
			// StringBuffer has no insert(int,String,int,int), so this call resolves to the
			// CharSequence range overload.
			return thiz.insert(a, arg, b, c);
		}
	}

	public static StringBuffer insert_StringBuilder(StringBuffer thiz, int a, StringBuilder arg, int b, int c) {
		if (arg != null && !TaintTrampoline.isNotTainted(arg, thiz)) {
			synchronized(thiz) {
				return impl.insert_StringBuilderImpl(thiz, a, arg, b, c);
			}
		} else {
			return thiz.insert(a, arg, b, c);
		}
	}

	public static StringBuffer insert_StringBuffer(StringBuffer thiz, int a, StringBuffer arg, int b, int c) {
		if (arg != null && !TaintTrampoline.isNotTainted(thiz, arg)) {
			synchronized(thiz) {
				return impl.insert_StringBufferImpl(thiz, a, arg, b, c);
			}
		} else {
			return thiz.insert(a, arg, b, c);
		}
	}

	@InvokeHookFor(method = "java/lang/StringBuffer.insert(IZ)Ljava/lang/StringBuffer;")
	public static StringBuffer insert_boolean(StringBuffer thiz, int a, boolean arg) {
		if (TaintTrampoline.isNotTainted(thiz)) {
			return thiz.insert(a, arg);
		}
		synchronized(thiz) {
			return impl.insert_booleanImpl(thiz, a, arg);
		}
	}

	@InvokeHookFor(method = "java/lang/StringBuffer.insert(IC)Ljava/lang/StringBuffer;")
	public static StringBuffer insert_char(StringBuffer thiz, int a, char arg) {
		if (TaintTrampoline.isNotTainted(thiz)) {
			return thiz.insert(a, arg);
		}
		synchronized(thiz) {
			return impl.insert_charImpl(thiz, a, arg);
		}
	}

	@InvokeHookFor(method = "java/lang/StringBuffer.insert(II)Ljava/lang/StringBuffer;")
	public static StringBuffer insert_int(StringBuffer thiz, int a, int arg) {
		if (TaintTrampoline.isNotTainted(thiz)) {
			return thiz.insert(a, arg);
		}
		synchronized(thiz) {
			return impl.insert_intImpl(thiz, a, arg);
		}
	}

	@InvokeHookFor(method = "java/lang/StringBuffer.insert(IJ)Ljava/lang/StringBuffer;")
	public static StringBuffer insert_long(StringBuffer thiz, int a, long arg) {
		if (TaintTrampoline.isNotTainted(thiz)) {
			return thiz.insert(a, arg);
		}
		synchronized(thiz) {
			return impl.insert_longImpl(thiz, a, arg);
		}
	}

	@InvokeHookFor(method = "java/lang/StringBuffer.insert(IF)Ljava/lang/StringBuffer;")
	public static StringBuffer insert_float(StringBuffer thiz, int a, float arg) {
		if (TaintTrampoline.isNotTainted(thiz)) {
			return thiz.insert(a, arg);
		}
		synchronized(thiz) {
			return impl.insert_floatImpl(thiz, a, arg);
		}
	}

	@InvokeHookFor(method = "java/lang/StringBuffer.insert(ID)Ljava/lang/StringBuffer;")
	public static StringBuffer insert_double(StringBuffer thiz, int a, double arg) {
		if (TaintTrampoline.isNotTainted(thiz)) {
			return thiz.insert(a, arg);
		}
		synchronized(thiz) {
			return impl.insert_doubleImpl(thiz, a, arg);
		}
	}

	@InvokeHookFor(method = "java/lang/StringBuffer.insert(ILjava/lang/Object;)Ljava/lang/StringBuffer;")
	public static StringBuffer insert_Object(StringBuffer thiz, int a, Object arg) {
		// Converts arg as append_Object does, then inserts the resulting String at a through
		// insert_String.
		return insert_String(thiz, a, FastStringTrampoline.valueOf(arg));
	}

	@InvokeHookFor(method = "java/lang/StringBuffer.reverse()Ljava/lang/StringBuffer;")
	public static StringBuffer reverse(StringBuffer thiz) {
		if (TaintTrampoline.isNotTainted(thiz)) {
			return thiz.reverse();
		}
		synchronized(thiz) {
			return impl.reverseImpl(thiz);
		}
	}

	@InvokeHookFor(method = "java/lang/StringBuffer.toString()Ljava/lang/String;")
	public static String toString(StringBuffer thiz) {
		// When thiz is tracked, the returned String comes from toStringImpl rather than
		// StringBuffer.toString.
		if (TaintTrampoline.isNotTainted(thiz)) {
			return thiz.toString();
		}
		synchronized(thiz) {
			return impl.toStringImpl(thiz);
		}
	}

	@InvokeHookFor(method = "java/lang/StringBuffer.substring(II)Ljava/lang/String;")
	public static String substring(StringBuffer thiz, int a, int b) {
		if (TaintTrampoline.isNotTainted(thiz)) {
			return thiz.substring(a, b);
		}
		synchronized(thiz) {
			return impl.substringImpl(thiz, a, b);
		}
	}

	/**
	 * The result type is CharSequence, so the Impl may return any CharSequence, not only a String.
	 */
	@InvokeHookFor(method = "java/lang/StringBuffer.subSequence(II)Ljava/lang/CharSequence;")
	public static CharSequence subSequence(StringBuffer thiz, int a, int b) {
		if (TaintTrampoline.isNotTainted(thiz)) {
			return thiz.subSequence(a, b);
		}
		synchronized(thiz) {
			return impl.subSequenceImpl(thiz, a, b);
		}
	}

	@InvokeHookFor(method = "java/lang/StringBuffer.substring(I)Ljava/lang/String;")
	public static String substring(StringBuffer thiz, int a) {
		if (TaintTrampoline.isNotTainted(thiz)) {
			return thiz.substring(a);
		}
		synchronized(thiz) {
			return impl.substringImpl(thiz, a);
		}
	}

	@InvokeHookFor(method = "java/lang/StringBuffer.setCharAt(IC)V")
	public static void setCharAt(StringBuffer thiz, int a, char arg) {
		// The void hooks return inside the locked block, so the lock is released only after the
		// Impl call finishes.
		if (TaintTrampoline.isNotTainted(thiz)) {
			thiz.setCharAt(a, arg);
			return;
		}
		synchronized(thiz) {
			impl.setCharAtImpl(thiz, a, arg);
			return;
		}
	}

	@InvokeHookFor(method = "java/lang/StringBuffer.setLength(I)V")
	public static void setLength(StringBuffer thiz, int a) {
		// setLength can shrink or pad thiz, so it is gated on thiz's state like the other
		// buffer-changing hooks.
		if (TaintTrampoline.isNotTainted(thiz)) {
			thiz.setLength(a);
			return;
		}
		synchronized(thiz) {
			impl.setLengthImpl(thiz, a);
			return;
		}
	}

	@InvokeHookFor(method = "java/lang/StringBuffer.trimToSize()V")
	public static void trimToSize(StringBuffer thiz) {
		if (TaintTrampoline.isNotTainted(thiz)) {
			thiz.trimToSize();
			return;
		}
		synchronized(thiz) {
			impl.trimToSizeImpl(thiz);
			return;
		}
	}
	
	
	/**
	 * Covers the append(char) descriptor that returns Appendable and delegates to append_char, so
	 * both descriptors share one decision. The throws clause matches Appendable's signature;
	 * append_char declares no checked exception.
	 */
	@InvokeHookFor(method = "java/lang/StringBuffer.append(C)Ljava/lang/Appendable;")
	public static Appendable Appendable_append_char(StringBuffer thiz, char arg) throws IOException {
		return append_char(thiz, arg);
	}
	
	
	/**
	 * The ints reach append_CharSequence unchanged and are read there as start and end.
	 */
	@InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/CharSequence;II)Ljava/lang/Appendable;")
	public static Appendable Appendable_append_CharSequence(StringBuffer thiz, CharSequence arg0, int arg1, int arg2) throws IOException {
		return append_CharSequence(thiz, arg0, arg1, arg2);
	}
	
	
	@InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/CharSequence;)Ljava/lang/Appendable;")
	public static Appendable Appendable_append_CharSequence(StringBuffer thiz, CharSequence arg0) throws IOException {
		return append_CharSequence(thiz, arg0);
	}

	/**
	 * Unlike the other hooks, this always performs the real copy first, without taking the lock.
	 * For example, a=1, b=3, c=0 copies thiz's characters 1 and 2 into arg[0] and arg[1].
	 * getCharsImpl then runs only when TaintTrampoline.USE_OBJECT_HEADER_TRACING is set and
	 * isMaybeTainted(thiz, arg) holds.
	 */
	@InvokeHookFor(method = "java/lang/StringBuffer.getChars(II[CI)V")
	public static void getChars(StringBuffer thiz, int a, int b, char arg[], int c) {
		thiz.getChars(a, b, arg, c);
		if (TaintTrampoline.USE_OBJECT_HEADER_TRACING) {
			if (TaintTrampoline.isMaybeTainted(thiz, arg)) {
				impl.getCharsImpl(thiz, a, b, arg, c);
			}
		}
		return;
	}
	
}
