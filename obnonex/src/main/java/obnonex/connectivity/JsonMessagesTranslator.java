/*
 * Serializes a request message to UTF-8 JSON bytes and fills a caller-supplied response message
 * from a JSON stream. The response path reads the whole stream into a string, parses it, and hands
 * the resulting object to the message's own set method before returning that same message.
 */
package obnonex.connectivity;

import com.obnonex.json.simple.JSONObject;
import com.obnonex.json.simple.JSONValue;
import com.obnonex.json.simple.parser.JSONParser;
import com.obnonex.json.simple.parser.ParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import obnonex.controller.messages.RequestMessage;
import obnonex.controller.messages.ResponseMessage;
import obnonex.safezone.Logger;

public abstract class JsonMessagesTranslator {

    private static final Logger logger = Logger.getInstance();

    public static <Q extends RequestMessage> byte[] mapRequestMessageToJsonAsBytes(Q requestMessage) {
        return JSONValue.toJSONString(requestMessage).getBytes(StandardCharsets.UTF_8);
    }

    public static <S extends ResponseMessage> S mapJsonToResponseMessage(InputStream in, S responseMessage) throws IOException {
        // available() is only an estimate of the byte count, which is why the log says
        // "approximately".
        logger.debug("JsonMessageTranslator.mapJsonToResponseMessage() received aproximately [" + in.available() + "] bytes");
        try {
            // The whole stream is consumed before parsing, and the top-level JSON value is cast to
            // an object.
            JSONObject json = (JSONObject) new JSONParser().parse(read(in));

            responseMessage.set(json);

        } catch (ParseException exception) {
            logger.severe("JSON decoding failed. " + exception.getMessage());
            // Parse errors are rethrown as IOException with the cause kept, so callers deal with a
            // single checked exception type.
            throw new IOException("JSON decoding failed. " + exception.getMessage(), exception);
        }
        logger.debug("JsonMessageTranslator.mapJsonToResponseMessage() = " + responseMessage);
        return responseMessage;
    }

    /**
     * Reads to the end of the stream and decodes the bytes as UTF-8.
     */
    private static String read(final InputStream inputStream) throws IOException {
        final ByteArrayOutputStream result = new ByteArrayOutputStream();
        // Bytes are collected raw and decoded only once at the end, so a multi-byte UTF-8
        // character split across two 1024-byte reads still decodes correctly.
        final byte[] buffer = new byte[1024];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }

        return new String(result.toByteArray(), StandardCharsets.UTF_8);
    }


}
