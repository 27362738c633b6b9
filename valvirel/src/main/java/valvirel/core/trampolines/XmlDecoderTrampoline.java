/*
 * Wraps each XMLDecoder.readObject call so that a registered subclass receives entry and exit
 * events and can install its own exception listener for the duration of the read. The same
 * subclass also receives string element values produced by the decoder's string handler. The
 * subclass instance is the first one constructed.
 */
package valvirel.core.trampolines;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;

import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.InvokeHookFor;

/**
 * Base class to inherit for implementation of java.beans.XMLDecoder.readObject instrumenter
 */
public abstract class XmlDecoderTrampoline extends BootstrapTrampoline {

	private static XmlDecoderTrampoline impl = null;

	protected XmlDecoderTrampoline() {
		if(impl == null)
			impl = this;
	}

	// True trampolines
	protected abstract void readObjectEntryEvent();
	protected abstract void readObjectExitEvent();
	protected abstract Object readObjectImpl(XMLDecoder decoder);
	protected abstract void setCustomExceptionListener(XMLDecoder decoder,java.beans.ExceptionListener listener);
	protected abstract void setExceptionListener(XMLDecoder decoder,java.beans.ExceptionListener listener);
	protected abstract Object getStringElementValue(Object type, String content, Object retval);

	// Hooks
	@InvokeHookFor(method = "java/beans/XMLDecoder.readObject()Ljava/lang/Object;")
	public static Object readObject(XMLDecoder decoder) {
		ExceptionListener listener = null;
		boolean listenerUnreadable = false;
		try {
			listener = decoder.getExceptionListener();
		}
		catch(java.lang.Throwable except) {
			// If the listener cannot be read, both the install and the later restore are skipped,
			// so the decoder's listener is left as it was.
			listenerUnreadable = true;
		}
		try {
			impl.readObjectEntryEvent();
			if(!listenerUnreadable)
				impl.setCustomExceptionListener(decoder,listener);
			return impl.readObjectImpl(decoder);
		}
		finally {
			// Runs whether readObjectImpl returns or throws, so the exit event and the restore of
			// the saved listener also follow a failed read.
			impl.readObjectExitEvent();
			if(!listenerUnreadable)
				impl.setExceptionListener(decoder,listener);
		}
	}

	@ExitHookFor(method = "com/sun/beans/decoder/StringElementHandler.getValue(Ljava/lang/String;)Ljava/lang/Object;")
	public static Object stringElementHandler_getValue(Object type, Object c, String content, Object retval) {
		// The second parameter c is handed on as the Impl's type argument, while the first
		// parameter is dropped.
		return impl.getStringElementValue(c, content, retval);
	}
}
