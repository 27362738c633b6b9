/*
 * Routes the values produced by URL, path, Base64 and SQL encoding and decoding calls to a single
 * registered subclass instance. Each public static hook is tagged with the descriptor of one
 * library method. It receives that call's arguments plus the produced value as toReturn, and
 * forwards only the arguments it needs to the matching abstract Impl method. The instance sits in
 * a static field that the first subclass constructor to run fills in. Until then every hook hands
 * back toReturn unchanged.
 */
package valvirel.core.trampolines;

import valvirel.core.recompiler.ExitHookFor;

/**
 * Base class to inherit for implementation of some coder instrumenters
 */
public abstract class URLCoderTrampoline extends BootstrapTrampoline {

	/**
	 * Shared by every hook in this class; it stays null until a subclass is constructed, and from
	 * then on every hook delegates to it.
	 */
	private static URLCoderTrampoline impl = null;

	/**
	 * Only the first instance registers itself; later subclass instances are built normally but
	 * never receive hook calls, since impl is no longer null.
	 */
	protected URLCoderTrampoline() {
		if(impl == null)
			impl = this;
	}

	// true trampolines
	protected abstract String URLEncoder_encodeImpl(String string, String charset, String toReturn);
	protected abstract String URLDecoder_decodeImpl(String string, String charset, String toReturn);
	/**
	 * The boolean flag is passed through untouched, leaving its meaning to the subclass.
	 */
	protected abstract String ParseUtil_encodePathImpl(String path, boolean flag, String toReturn);
	protected abstract String ParseUtil_decodeImpl(String value, String toReturn);
	protected abstract byte[] ApacheBase64_encodeBase64Impl(byte[] bytearray, byte[] toReturn);
	protected abstract byte[] ApacheBase64_decodeBase64Impl(byte[] bytearray, byte[] toReturn);
	protected abstract byte[] JavaBase64_encodeImpl(byte[] bytearray, byte[] toReturn);
	protected abstract String JavaBase64_encodeToStringImpl(byte[] bytearray, String toReturn);
	protected abstract byte[] JavaBase64_decodeImpl(byte[] bytearray, byte[] toReturn);
	/**
	 * Overloads the byte[] variant by input type; the hook whose third parameter is a String binds
	 * to this one through its static argument type.
	 */
	protected abstract byte[] JavaBase64_decodeImpl(String string, byte[] toReturn);
	// JavaBASE64Encoder case: we receive the type since this call could be from more than one class
	protected abstract String JavaBASE64Encoder_encodeImpl(Object type, byte[] bytearray, String toReturn);
	protected abstract String JavaBASE64Encoder_encodeBufferImpl(Object type, byte[] bytearray, String toReturn);
	// JavaBASE64Decoder case: we receive the type since this call could be from more than one class
	protected abstract byte[] JavaBASE64Decoder_decodeBufferImpl(Object type, String inputstring, byte[] toReturn);
	// DefaultEncoder case: only the input string and the encoded result are passed on, not the codec
	protected abstract String DefaultEncoder_encodeForSQLImpl(String initial,String toReturn);

	// Hooks
	@ExitHookFor(method = "java/net/URLEncoder.encode(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;")
	public static String encode(Object c, Class type,String string, String charset, String toReturn) {
		// The leading c and type parameters are not forwarded; only the call arguments and the
		// produced string reach the subclass.
		if(impl != null)
			return impl.URLEncoder_encodeImpl(string, charset, toReturn);
		// With no registered implementation the hook is transparent: the caller gets exactly the
		// value it was given as toReturn.
		return toReturn;
	}
	@ExitHookFor(method = "java/net/URLDecoder.decode(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;")
	public static String decode(Object c, Class type,String string, String charset, String toReturn) {
		if(impl != null)
			return impl.URLDecoder_decodeImpl(string, charset, toReturn);
		return toReturn;
	}
	@ExitHookFor(method = "sun/net/www/ParseUtil.encodePath(Ljava/lang/String;Z)Ljava/lang/String;")
	public static String ParseUtil_encodePath(Object c, Class type,String path, boolean flag, String toReturn) {
		if(impl != null)
			return impl.ParseUtil_encodePathImpl(path, flag, toReturn);
		return toReturn;
	}
	@ExitHookFor(method = "sun/net/www/ParseUtil.decode(Ljava/lang/String;)Ljava/lang/String;")
	public static String ParseUtil_decode(Object c, Class type,String value, String toReturn) {
		if(impl != null)
			return impl.ParseUtil_decodeImpl(value, toReturn);
		return toReturn;
	}
	// Apache commons base 64 encoder
	@ExitHookFor(method = "org/apache/commons/codec/binary/Base64.encodeBase64([B)[B")
	public static byte[] ApacheBase64_encodeBase64(Object c, Class type,byte[] bytearray, byte[] toReturn) {
		// Both arrays are forwarded as references, with no copy made in this hook.
		if(impl != null)
			return impl.ApacheBase64_encodeBase64Impl(bytearray, toReturn);
		return toReturn;
	}
	@ExitHookFor(method = "org/apache/commons/codec/binary/Base64.decodeBase64([B)[B")
	public static byte[] ApacheBase64_decodeBase64(Object c, Class type,byte[] bytearray, byte[] toReturn) {
		if(impl != null)
			return impl.ApacheBase64_decodeBase64Impl(bytearray, toReturn);
		return toReturn;
	}
	// java.util.Base64
	@ExitHookFor(method = "java/util/Base64$Encoder.encode([B)[B")
	public static byte[] JavaBase64_encode(Object c, Object type,byte[] bytearray, byte[] toReturn) {
		// Here type is declared as Object rather than Class, yet it is still dropped before
		// delegation.
		if(impl != null)
			return impl.JavaBase64_encodeImpl(bytearray, toReturn);
		return toReturn;
	}
	@ExitHookFor(method = "java/util/Base64$Encoder.encodeToString([B)Ljava/lang/String;")
	public static String JavaBase64_encodeToString(Object c, Object type,byte[] bytearray, String toReturn) {
		if(impl != null)
			return impl.JavaBase64_encodeToStringImpl(bytearray, toReturn);
		return toReturn;
	}
	@ExitHookFor(method = "java/util/Base64$Decoder.decode([B)[B")
	public static byte[] JavaBase64_decode(Object c, Object type,byte[] bytearray, byte[] toReturn) {
		if(impl != null)
			return impl.JavaBase64_decodeImpl(bytearray, toReturn);
		return toReturn;
	}
	@ExitHookFor(method = "java/util/Base64$Decoder.decode(Ljava/lang/String;)[B")
	public static byte[] JavaBase64_decode(Object c, Object type,String inputstring, byte[] toReturn) {
		if(impl != null)
			return impl.JavaBase64_decodeImpl(inputstring, toReturn);
		return toReturn;
	}
	// sun.misc.CharacterEncoder base64 encoders
	@ExitHookFor(method = "sun/misc/CharacterEncoder.encode([B)Ljava/lang/String;")
	public static String JavaBASE64Encoder_encode(Object c, Object type,byte[] bytearray, String toReturn) {
		// Unlike the URL, ParseUtil and Base64 hooks above, this one passes type on, as the Impl's
		// first argument.
		if(impl != null)
			return impl.JavaBASE64Encoder_encodeImpl(type, bytearray, toReturn);
		return toReturn;
	}
	@ExitHookFor(method = "sun/misc/CharacterEncoder.encodeBuffer([B)Ljava/lang/String;")
	public static String JavaBASE64Encoder_encodeBuffer(Object c, Object type,byte[] bytearray, String toReturn) {
		if(impl != null)
			return impl.JavaBASE64Encoder_encodeBufferImpl(type, bytearray, toReturn);
		return toReturn;
	}
	// sun.misc.CharacterDecoder base64 decoders
	@ExitHookFor(method = "sun/misc/CharacterDecoder.decodeBuffer(Ljava/lang/String;)[B")
	public static byte[] JavaBASE64Decoder_decodeBuffer(Object c,Object type,String inputstring, byte[] toReturn) {
		// The argument order changes on the way through: type first, then the input string, then
		// the decoded bytes.
		if(impl != null)
			return impl.JavaBASE64Decoder_decodeBufferImpl(type, inputstring, toReturn);
		return toReturn;
	}
	// Not an URL encoding, but ESAPI's SQL encoding is routed through the same instrumentation
	@ExitHookFor(method = "org/owasp/esapi/reference/DefaultEncoder.encodeForSQL(Lorg/owasp/esapi/codecs/Codec;Ljava/lang/String;)Ljava/lang/String;")
	public static String DefaultEncoder_encodeForSQL(Object c,Object retval,Object type,String input, String toReturn) {
		// Of the five parameters only input and toReturn are forwarded; c, retval and type are
		// ignored, and input arrives in the Impl as its initial parameter.
		if(impl != null)
			return impl.DefaultEncoder_encodeForSQLImpl(input, toReturn);
		return toReturn;
	}
}
