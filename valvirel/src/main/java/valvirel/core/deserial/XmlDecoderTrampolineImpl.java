/*
 * Hooks XMLDecoder.readObject. Its entry and exit events bracket a deserialization boundary in the
 * backend. The decoded object and each string element value are tainted as XML-deserialized data.
 * Exception listeners put on the decoder can be wrapped so that decoding errors stop being
 * reported once the backend has found an attack.
 */
package valvirel.core.deserial;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;

import valvirel.core.jaf.deserial.DeserialBackend;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;
import valvirel.core.trampolines.XmlDecoderTrampoline;

public class XmlDecoderTrampolineImpl extends XmlDecoderTrampoline {

    private static final Tainter deserializationTainter = new Tainter(TaintSource.XML_DESERIALIZATION);
    private static final DeserialBackend BACKEND = DeserialBackend.getBackend();

    private static DeserialBackend getDeserialBackend() {
        return BACKEND;
    }

	@Override
	protected void readObjectEntryEvent() {
		getDeserialBackend().boundaryEntered();
	}

	@Override
	protected void readObjectExitEvent() {
		getDeserialBackend().boundaryExited();
	}

    @Override
    protected Object readObjectImpl(XMLDecoder decoder) {
        return deserializationTainter.taint(decoder.readObject());
    }

	@Override
	protected void setExceptionListener(XMLDecoder decoder, ExceptionListener exceptionListener) {
		try {
			// Any failure to install the listener is ignored, so the hook never changes what the
			// caller sees.
			decoder.setExceptionListener(exceptionListener);
		} catch (Throwable t) {
			// We don't care if this doesn't work.
		}

	}

	@Override
	protected void setCustomExceptionListener(XMLDecoder decoder, ExceptionListener exceptionListener) {
		try {
			decoder.setExceptionListener(getDeserialExceptionListener(exceptionListener));
		} catch (Throwable t) {
			// We don't care if this fails
		}
	}

	@Override
	protected Object getStringElementValue(Object arrayObject, String type, Object element) {
		// Taint element values read from the XML stream
		return deserializationTainter.taint(element);
	}

	/**
	 * With a caller-supplied listener, exceptions are forwarded to it. Without one, they are
	 * printed to standard error. In both cases nothing is reported once the backend has found an
	 * attack.
	 */
	private ExceptionListener getDeserialExceptionListener(final  ExceptionListener originalListener) {
		if (originalListener != null) {
			return new ExceptionListener() {
				@Override
				public void exceptionThrown(Exception e) {
					if (!BACKEND.hasAttackBeenFound()) {
						originalListener.exceptionThrown(e);
					}
				}
			};
		}
		return new ExceptionListener() {
			@Override
			public void exceptionThrown(Exception e) {
				if (!BACKEND.hasAttackBeenFound()) {
					logAsRI(e);
				}
			}
		};
	}

	/**
	 * Prints the exception and then the line "Continuing ..." to standard error, and lets decoding
	 * go on.
	 */
	private static void logAsRI(Exception e) {
		System.err.println(e);
		System.err.println("Continuing ...");
	}

}
