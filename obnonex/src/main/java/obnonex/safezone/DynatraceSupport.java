package obnonex.safezone;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public final class DynatraceSupport {

    private static Logger logger = Logger.getInstance();

    private static final String HANDLE_COMMAND = "HANDLE_COMMAND";
    private static final String ADD_EVENTS = "ADD_EVENTS";
    private static final String GET_METHOD = "GET_METHOD";
    private static final String GET_FIELD = "GET_FIELD";

    private static LinkedList<Object[]> savedCommands;
    private static volatile InvocationHandler guestHandler;

    /**
     * Hand the Dynatrace agent command to the guest
     * @param commandType - command type
     * @param commandValue - command value
     * @param byteBuffer - any associated data
     */
    public static void handleCommand(int commandType, int commandValue, ByteBuffer byteBuffer) {
        try {
            byte[] data = null;
            if (byteBuffer != null) {
                int position = byteBuffer.position();
                data = new byte[byteBuffer.limit() - position];
                byteBuffer.get(data, 0, data.length);
                byteBuffer.position(position);
            }
            saveOrSendCommand(HANDLE_COMMAND, commandType, commandValue, data);
        } catch (Throwable thrown) {
            logger.severe(thrown);
        }
    }

    /**
     * Saves the command until the guest handler is set, otherwise sends it right away.
     *
     * @param command command
     * @param args args
     */
    private static synchronized void saveOrSendCommand(String command, Object... args) throws Throwable {
        if (guestHandler == null) {
            if (savedCommands == null) {
                savedCommands = new LinkedList<>();
            }
            savedCommands.add(new Object[]{command, args});
        } else {
            sendCommand(command, args);
        }
    }

    private static void sendCommand(String command, Object... args) throws Throwable {
        if (guestHandler != null) {
            guestHandler.invoke(command, null, args);
        }
    }

    /**
     * Initialise the Dynatrace invocation handler
     * @param handler - Dynatrace invocation handler
     */
    public static synchronized void init(java.lang.reflect.InvocationHandler handler) throws Throwable {
        if (savedCommands != null) {
            for (Object[] command : savedCommands) {
                handler.invoke(command[0], null, (Object[])command[1]);
            }
            savedCommands = null;
        }
        guestHandler = handler;
    }

    /**
     * Sends the add events command to the guest handler, if one is set.
     */
    public static void addEvents() {
        try {
            sendCommand(ADD_EVENTS);
        } catch (Throwable thrown) {
            logger.severe(thrown);
        }
    }

    /**
     * Method has been referenced by Dynatrace, collect for subsequent use ...
     *
     * @param method instrument method
     */
    public synchronized static void GetMethod(Method method) {
        try {
            saveOrSendCommand(GET_METHOD, method);
        } catch (Throwable thrown) {
            logger.severe(thrown);
        }
    }

    /**
     * Field has been referenced by Dynatrace, collect for subsequent use ...
     *
     * @param field instrument field
     */
    public static void GetField(Field field) {
        try {
            saveOrSendCommand(GET_FIELD, field);
        } catch (Throwable thrown) {
            logger.severe(thrown);
        }
    }
}
