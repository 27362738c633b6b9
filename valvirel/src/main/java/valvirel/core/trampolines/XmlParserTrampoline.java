/*
 * Forwards to one registered subclass the readers and streams obtained from SAX InputSource and
 * transform StreamSource objects, along with the arguments of
 * XMLInputFactory.createXMLStreamReader calls. The getter hooks pass the source object and the
 * value the getter produced, and they return whatever the subclass returns. The factory hooks pass
 * the factory and the call arguments instead. The instance is the first subclass constructed and
 * is stored in a static field shared by all hooks.
 */
package valvirel.core.trampolines;

import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.InvokeHookFor;

/**
 * Base class to inherit for implementation of XML parser input instrumenters
 */
public abstract class XmlParserTrampoline extends BootstrapTrampoline {

	/**
	 * Every hook here calls through this field without a null check, so a subclass must be
	 * constructed before any hooked call arrives.
	 */
	private static XmlParserTrampoline impl = null;

	/**
	 * The first subclass instance wins; any later one is not registered.
	 */
	protected XmlParserTrampoline() {
		if(impl == null)
			impl = this;
	}

	// true trampolines
	protected abstract Object inputSource_getCharacterStream_impl(Object inputsource, Object toReturn);
	protected abstract Object streamSource_getReader_impl(Object streamsource, Object toReturn);
	protected abstract Object inputSource_getByteStream_impl(Object inputsource, Object toReturn);
	/**
	 * Three overloads share this name and are told apart by where the String sits: absent, second
	 * parameter, or third parameter.
	 */
	protected abstract Object xmlInputFactory_createXMLStreamReader_inputStream_impl(Object type,Object inputstream);
	protected abstract Object xmlInputFactory_createXMLStreamReader_inputStream_impl(Object type,String toReturn,Object inputstream);
	protected abstract Object xmlInputFactory_createXMLStreamReader_inputStream_impl(Object type,Object arg1,String arg2);
	protected abstract Object xmlInputFactory_createXMLStreamReader_reader_impl(Object type,Object reader);
	protected abstract Object xmlInputFactory_createXMLStreamReader_reader_impl(Object type,String toReturn,Object reader);
	protected abstract Object xmlInputFactory_createXMLStreamReader_reader_impl(Object type,Object arg1,String arg2);

	/**
	 * Of the hooks in this file, only the three getter hooks set override = true.
	 */
	@ExitHookFor(override = true,method = "org/xml/sax/InputSource.getCharacterStream()Ljava/io/Reader;")
	public static Object inputSource_getCharacterStream(Object type,Object inputsource,Object toReturn) {
		// The first parameter, type, is not forwarded; the source object and the getter's value go
		// to the subclass in that order.
		return impl.inputSource_getCharacterStream_impl(inputsource, toReturn);
	}
	@ExitHookFor(override = true,method = "javax/xml/transform/stream/StreamSource.getReader()Ljava/io/Reader;")
	public static Object streamSource_getReader(Object type,Object streamsource,Object toReturn) {
		return impl.streamSource_getReader_impl(streamsource, toReturn);
	}
	@ExitHookFor(override = true,method = "org/xml/sax/InputSource.getByteStream()Ljava/io/InputStream;")
	public static Object inputSource_getByteStream(Object type,Object inputsource,Object toReturn) {
		return impl.inputSource_getByteStream_impl(inputsource, toReturn);
	}
	@InvokeHookFor(method = "javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/io/InputStream;)Ljavax/xml/stream/XMLStreamReader;")
	public static Object xmlInputFactory_createXMLStreamReader_inputStream(Object c,Object inputstream) {
		// The factory arrives as c and is forwarded as the Impl's type argument.
		return impl.xmlInputFactory_createXMLStreamReader_inputStream_impl(c, inputstream);
	}
	@InvokeHookFor(method = "javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/lang/String;Ljava/io/InputStream;)Ljavax/xml/stream/XMLStreamReader;")
	public static Object xmlInputFactory_createXMLStreamReader_inputStream(Object c,String toReturn,Object inputstream) {
		// The String parameter named toReturn carries the leading String of the two-argument
		// descriptor, not a produced result, and keeps that position in the Impl call.
		return impl.xmlInputFactory_createXMLStreamReader_inputStream_impl(c, toReturn, inputstream);
	}
	@InvokeHookFor(method = "javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/io/InputStream;Ljava/lang/String;)Ljavax/xml/stream/XMLStreamReader;")
	public static Object xmlInputFactory_createXMLStreamReader_inputStream(Object c,Object arg1,String arg2) {
		// With the String last, the call binds to the Impl overload whose third parameter is a
		// String.
		return impl.xmlInputFactory_createXMLStreamReader_inputStream_impl(c, arg1, arg2);
	}
	@InvokeHookFor(method = "javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/io/Reader;)Ljavax/xml/stream/XMLStreamReader;")
	public static Object xmlInputFactory_createXMLStreamReader_reader(Object c,Object reader) {
		// The Reader variants mirror the InputStream ones, but route to the separate reader_impl
		// family.
		return impl.xmlInputFactory_createXMLStreamReader_reader_impl(c, reader);
	}
	@InvokeHookFor(method = "javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/lang/String;Ljava/io/Reader;)Ljavax/xml/stream/XMLStreamReader;")
	public static Object xmlInputFactory_createXMLStreamReader_reader(Object c,String toReturn,Object reader) {
		return impl.xmlInputFactory_createXMLStreamReader_reader_impl(c, toReturn, reader);
	}
	@InvokeHookFor(method = "javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/io/Reader;Ljava/lang/String;)Ljavax/xml/stream/XMLStreamReader;")
	public static Object xmlInputFactory_createXMLStreamReader_reader(Object c,Object arg1,String arg2) {
		// Binding works as in the InputStream case: static types select the String-last overload
		// of reader_impl.
		return impl.xmlInputFactory_createXMLStreamReader_reader_impl(c, arg1, arg2);
	}
}
