package valvirel.core.security.xml;

import java.io.InputStream;
import java.io.Reader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import valvirel.core.armr.marshal.MarshalRuleStorage;
import valvirel.core.security.io.SecureInputStreamProxy;
import valvirel.core.security.io.SecureReaderProxy;
import valvirel.core.trampolines.XmlParserTrampoline;
import valvirel.core.utils.ThrowableUtils;

/**
 * Hands the XML parsers the input of a document (from an InputSource, a StreamSource, or given to
 * an XMLInputFactory) through the checks of the marshal XXE rules, while such rules are loaded.
 * Input the agent already checks is handed on as it is.
 */
public final class XmlParserTrampolineImpl extends XmlParserTrampoline {

    private static final String SECURE_PACKAGE = "valvirel.core.security.io.";

    private static boolean isToCheck(Object input) {
        return input != null && !input.getClass().getName().startsWith(SECURE_PACKAGE)
                && MarshalRuleStorage.isExternalXmlEnabled();
    }

    private static Object secure(Object inputStream) {
        return isToCheck(inputStream) ? new SecureInputStreamProxy((InputStream) inputStream).getImpl() : inputStream;
    }

    private static Object secureReader(Object reader) {
        return isToCheck(reader) ? new SecureReaderProxy((Reader) reader).getImpl() : reader;
    }

    @Override
    protected Object inputSource_getCharacterStream_impl(Object inputsource, Object toReturn) {
        return secureReader(toReturn);
    }

    @Override
    protected Object streamSource_getReader_impl(Object streamsource, Object toReturn) {
        return secureReader(toReturn);
    }

    @Override
    protected Object inputSource_getByteStream_impl(Object inputsource, Object toReturn) {
        return secure(toReturn);
    }

    @Override
    protected Object xmlInputFactory_createXMLStreamReader_inputStream_impl(Object factory, Object inputstream) {
        try {
            return ((XMLInputFactory) factory).createXMLStreamReader((InputStream) secure(inputstream));
        } catch (XMLStreamException e) {
            ThrowableUtils.rethrowAsUncheckedException(e);
            return null;
        }
    }

    @Override
    protected Object xmlInputFactory_createXMLStreamReader_inputStream_impl(Object factory, String systemId,
                                                                            Object inputstream) {
        try {
            return ((XMLInputFactory) factory).createXMLStreamReader(systemId, (InputStream) secure(inputstream));
        } catch (XMLStreamException e) {
            ThrowableUtils.rethrowAsUncheckedException(e);
            return null;
        }
    }

    @Override
    protected Object xmlInputFactory_createXMLStreamReader_inputStream_impl(Object factory, Object inputstream,
                                                                            String encoding) {
        try {
            return ((XMLInputFactory) factory).createXMLStreamReader((InputStream) secure(inputstream), encoding);
        } catch (XMLStreamException e) {
            ThrowableUtils.rethrowAsUncheckedException(e);
            return null;
        }
    }

    @Override
    protected Object xmlInputFactory_createXMLStreamReader_reader_impl(Object factory, Object reader) {
        try {
            return ((XMLInputFactory) factory).createXMLStreamReader((Reader) secureReader(reader));
        } catch (XMLStreamException e) {
            ThrowableUtils.rethrowAsUncheckedException(e);
            return null;
        }
    }

    @Override
    protected Object xmlInputFactory_createXMLStreamReader_reader_impl(Object factory, String systemId, Object reader) {
        try {
            return ((XMLInputFactory) factory).createXMLStreamReader(systemId, (Reader) secureReader(reader));
        } catch (XMLStreamException e) {
            ThrowableUtils.rethrowAsUncheckedException(e);
            return null;
        }
    }

    /**
     * XMLInputFactory has no createXMLStreamReader(Reader, String), so no call reaches this hook;
     * one would fail as the missing method does.
     */
    @Override
    protected Object xmlInputFactory_createXMLStreamReader_reader_impl(Object factory, Object reader, String encoding) {
        throw new NoSuchMethodError("javax.xml.stream.XMLInputFactory.createXMLStreamReader(Reader, String)");
    }
}
