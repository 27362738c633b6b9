/*
 * Carries taint from the input to the output of URL encoding and decoding, path encoding and
 * decoding, several Base64 codecs, and an SQL encoder. Each hook receives the original input
 * together with the result its codec has already computed. It looks up the input's taint and
 * returns the result unchanged when there is none. The URL and path hooks map taint per character
 * through URLCoderTainter and fall back to the untainted result if that mapping throws. The Base64
 * and SQL hooks copy taint by position with cloneForEncode or cloneForDecode.
 */
package valvirel.core.tainting;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.trampolines.URLCoderTrampoline;
import valvirel.core.utils.ArraysUtils;

public class CommonURLCoderTrampolineImpl extends URLCoderTrampoline {

	// Looked up once; null when the class is not available
	private static final Class BASE64_ENCODER = findClass("sun.misc.BASE64Encoder");
	private static final Class BASE64_DECODER = findClass("sun.misc.BASE64Decoder");

	/**
	 * Loads the class without initializing it (second argument false) through the system class
	 * loader, so a missing class yields null and only switches off the matching sun.misc hooks.
	 */
	private static Class findClass(String name) {
		try {
			return Class.forName(name, false, ClassLoader.getSystemClassLoader());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * The URL and path hooks read and create taint through these two wrappers, while the Base64
	 * and SQL hooks call TaintBackend directly.
	 */
	TaintData[] getTaintData(String str) {
		return TaintBackend.getTaintData(str);
	}

	String newTaintedString(String str, TaintData[] taintData) {
		return TaintBackend.newTaintedString(str, taintData);
	}

	@Override
	protected String URLEncoder_encodeImpl(String plainText, String encoding, String encodedText) {
		// Null means the input carries no taint, so the encoder's own result is passed back
		// untouched.
		final TaintData[] taintData = getTaintData(plainText);
		if (taintData == null) {
			return encodedText;
		}

		// When encoding changed nothing, handing back the input instance keeps its existing taint
		// without building a new tainted string.
		if (plainText.equals(encodedText)) {
			// no need to clone
			return plainText;
		}

		try {
			// URLCoderTainter maps each input position's taint onto the encoded positions using
			// the same charset; any failure there is reported to the self-test, and the untainted
			// encoded text is returned instead.
			return newTaintedString(encodedText, URLCoderTainter.propagateTaintingFromPlainToEncode(taintData, plainText, encodedText, encoding));
		} catch (Exception e) {
			BuiltInSelfTest.TAINTING.failIfEnabled(e);
			return encodedText;
		}
	}

	@Override
	protected String URLDecoder_decodeImpl(String encodedText, String encoding, String decodedText) {
		final TaintData[] taintData = getTaintData(encodedText);
		if (taintData == null) {
			return decodedText;
		}

		if (encodedText.equals(decodedText)) {
			// no need to clone
			return encodedText;
		}

		try {
			// The same pattern in reverse: taint is mapped from encoded positions onto decoded
			// ones.
			return newTaintedString(decodedText, URLCoderTainter.propagateTaintingFromEncodeToDecode(taintData, encodedText, decodedText, encoding));
		} catch (Exception e) {
			BuiltInSelfTest.TAINTING.failIfEnabled(e);
			return decodedText;
		}
	}

	@Override
	protected String ParseUtil_encodePathImpl(String plainText, boolean keepCharset, String encodedText) {
		final TaintData[] taintData = getTaintData(plainText);
		if (taintData == null) {
			return encodedText;
		}

		if (plainText.equals(encodedText)) {
			// no need to clone
			return plainText;
		}

		try {
			// Path encoding maps taint with the UTF-8 charset.
			return newTaintedString(encodedText, URLCoderTainter.propagateTaintingFromPlainToEncode(taintData, plainText, encodedText, "UTF-8"));
		} catch (Exception e) {
			BuiltInSelfTest.TAINTING.failIfEnabled(e);
			return encodedText;
		}
	}

	@Override
	protected String ParseUtil_decodeImpl(String encodedText, String decodedText) {
		final TaintData[] taintData = getTaintData(encodedText);
		if (taintData == null) {
			return decodedText;
		}

		if (encodedText.equals(decodedText)) {
			// no need to clone
			return encodedText;
		}

		try {
			return newTaintedString(decodedText, URLCoderTainter.propagateTaintingFromEncodeToDecode(taintData, encodedText, decodedText, "UTF-8"));
		} catch (Exception e) {
			BuiltInSelfTest.TAINTING.failIfEnabled(e);
			return decodedText;
		}
	}

	/**
	 * Positional copy for outputs that grow: 3 tainted raw bytes encoding to 4 characters copy
	 * entries 0 to 2 and set entry 3 to the taint of entry 2, so the tail is as tainted as the
	 * last input. A shorter output is simply truncated. Callers check that the array is non-empty,
	 * which the read of the last entry needs.
	 */
	private static TaintData[] cloneForEncode(TaintData[] taintData, int encodedLength) {
		final TaintData[] newTaintData = CommonTaintTrampolineImpl.copyOfRange(taintData, 0, encodedLength);
		if (newTaintData.length > taintData.length) {
			// Fill the extra entries with the last taint data entry
			ArraysUtils.fill(newTaintData, taintData.length, newTaintData.length, taintData[taintData.length-1]);
		}
		return newTaintData;
	}

	/**
	 * Keeps the first decoded-length entries by position; for example, 8 encoded entries decoding
	 * to 6 keeps entries 0 to 5, and entries beyond the source taint array stay null.
	 */
	private static TaintData[] cloneForDecode(TaintData[] taintData, int encodedLength) {
		return CommonTaintTrampolineImpl.copyOfRange(taintData, 0, encodedLength);
	}

	@Override
	protected byte[] ApacheBase64_encodeBase64Impl(byte[] rawData, byte[] encodedData) {
		// An empty taint array is treated like no taint, so the output is left without taint data.
		final TaintData[] taintData = TaintBackend.getTaintData(rawData);
		if (taintData != null && taintData.length > 0) {
			TaintBackend.setTaintData(encodedData, cloneForEncode(taintData, encodedData.length));
		}
		return encodedData;
	}

	@Override
	protected byte[] ApacheBase64_decodeBase64Impl(byte[] encodedData, byte[] decodedData) {
		final TaintData[] taintData = TaintBackend.getTaintData(encodedData);
		if (taintData != null && taintData.length > 0) {
			TaintBackend.setTaintData(decodedData, cloneForDecode(taintData, decodedData.length));
		}
		return decodedData;
	}

	@Override
	protected byte[] JavaBase64_encodeImpl(byte[] rawData, byte[] encodedData) {
		final TaintData[] taintData = TaintBackend.getTaintData(rawData);
		if (taintData != null && taintData.length > 0) {
			TaintBackend.setTaintData(encodedData, cloneForEncode(taintData, encodedData.length));
		}
		return encodedData;
	}

	@Override
	protected String JavaBase64_encodeToStringImpl(byte[] rawData, String encodedData) {
		final TaintData[] taintData = TaintBackend.getTaintData(rawData);
		if (taintData != null && taintData.length > 0) {
			// The String result gets its taint through setTaintDataDeprecated, while byte array
			// results use setTaintData.
			TaintBackend.setTaintDataDeprecated(encodedData, cloneForEncode(taintData, encodedData.length()));
		}
		return encodedData;
	}

	@Override
	protected byte[] JavaBase64_decodeImpl(byte[] encodedData, byte[] decodedData) {
		final TaintData[] taintData = TaintBackend.getTaintData(encodedData);
		if (taintData != null && taintData.length > 0) {
			TaintBackend.setTaintData(decodedData, cloneForDecode(taintData, decodedData.length));
		}
		return decodedData;
	}

	@Override
	protected byte[] JavaBase64_decodeImpl(String encodedString, byte[] decodedData) {
		final TaintData[] taintData = TaintBackend.getTaintData(encodedString);
		if (taintData != null && taintData.length > 0) {
			TaintBackend.setTaintData(decodedData, cloneForDecode(taintData, decodedData.length));
		}
		return decodedData;
	}

	@Override
	protected String JavaBASE64Encoder_encodeImpl(Object instance, byte[] rawData, String encodedData) {
		// Taint is copied only when the receiver is a sun.misc.BASE64Encoder or a subclass of it;
		// with that class absent or a null receiver, the encoded text is returned unchanged.
		if (instance != null && BASE64_ENCODER != null && BASE64_ENCODER.isAssignableFrom(instance.getClass())) {
			final TaintData[] taintData = TaintBackend.getTaintData(rawData);
			if (taintData != null && taintData.length > 0) {
				TaintBackend.setTaintDataDeprecated(encodedData, cloneForEncode(taintData, encodedData.length()));
			}
		}
		return encodedData;
	}

	@Override
	protected String JavaBASE64Encoder_encodeBufferImpl(Object instance, byte[] rawData, String encodedData) {
		if (instance != null && BASE64_ENCODER != null && BASE64_ENCODER.isAssignableFrom(instance.getClass())) {
			final TaintData[] taintData = TaintBackend.getTaintData(rawData);
			if (taintData != null && taintData.length > 0) {
				TaintBackend.setTaintDataDeprecated(encodedData, cloneForEncode(taintData, encodedData.length()));
			}
		}
		return encodedData;
	}

	@Override
	protected byte[] JavaBASE64Decoder_decodeBufferImpl(Object instance, String encodedString, byte[] decodedData) {
		if (instance != null && BASE64_DECODER != null && BASE64_DECODER.isAssignableFrom(instance.getClass())) {
			final TaintData[] taintData = TaintBackend.getTaintData(encodedString);
			if (taintData != null && taintData.length > 0) {
				TaintBackend.setTaintData(decodedData, cloneForDecode(taintData, decodedData.length));
			}
		}
		return decodedData;
	}

	@Override
	protected String DefaultEncoder_encodeForSQLImpl(String unsafeString, String newString) {

		// An identical instance already carries its taint, and null on either side skips
		// propagation, so only a distinct result string gets taint.
		if (unsafeString != null && newString != null && unsafeString != newString) {

			final TaintData[] taintData = TaintBackend.getTaintData(unsafeString);
			if (taintData != null && taintData.length > 0) {

				// Builds a new tainted string instead of tagging newString in place, and through
				// cloneForEncode any characters beyond the input's length take the taint of its
				// last entry.
				newString = TaintBackend.newTaintedString(newString, cloneForEncode(taintData, newString.length()));
			}
		}

		return newString;
	}

}
