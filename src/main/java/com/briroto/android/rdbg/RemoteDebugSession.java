/*
 * Runs one remote debugging session over a PersistentChannel and relays Briroto activity to the
 * remote debugger as console messages. start opens the channel to the given URL and subscribes to
 * Briroto events. When the socket connects, the session sends a device registration built by
 * DeviceInfo and RegisterDeviceRequest, marks itself connected and tells the listener. Incoming
 * text messages are dispatched by their method field to console commands, the DOM and resource
 * handlers, or a generic reply. start sets _briroto and channel together and stop clears them
 * together, and the message and event handlers do nothing while either is null.
 */
package com.briroto.android.rdbg;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.DebugBase;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.PersistentChannel;
import com.briroto.android.lib.json.JsonSerializer;
import com.briroto.android.ws.GWebSocket;
import com.briroto.android.ws.GWebSocketListener;

class RemoteDebugSession implements GRemoteDebugger, GWebSocketListener {

    /**
     * Optional: every callback checks it for null before use, and setListener may replace it at
     * any time.
     */
    private GRemoteDebugListener listener;
    private PersistentChannel channel;
    private GBrirotoPrivate _briroto;
    /**
     * Becomes true only after the registration request has been sent in connected, and false on
     * disconnect or stop. A failed socket leaves it unchanged.
     */
    private boolean connected = false;

    /**
     * The minimum level a message needs in order to reach the console in log. start sets it to 7,
     * and the console command logging=N changes it.
     */
    private int logLevel;
    /**
     * When true, eventsOccurred also posts each Briroto event as a formatted console message.
     */
    private boolean eventsEnabled;

    public RemoteDebugSession() { }

    @Override
    public void start(GBriroto briroto, String rdbgUrl, String params) {
        // Only the first start takes effect; later calls are ignored until stop() clears _briroto.
        // Each effective start resets the log level to 7 and turns event logging off.
        if (_briroto == null) {
            logLevel = 7;
            eventsEnabled = false;
            // The channel is built on the Briroto instance's handler and opened with this session
            // as its socket listener, so connected, disconnected and messageReceived arrive here.
            channel = new PersistentChannel(briroto.getHandler());
            channel.open(rdbgUrl,
                Helpers.wrapThis(this));
            _briroto = (GBrirotoPrivate) briroto;
            _briroto.addListener(Helpers.wrapThis(this));
        }
    }

    @Override
    public void stop() {
        connected = false;
        if (_briroto != null) {
            // The listener is removed and _briroto cleared before the channel closes. Messages or
            // events arriving during the close then hit the guards in messageReceived and
            // eventsOccurred.
            _briroto.removeListener(Helpers.wrapThis(this));
            _briroto = null;
            channel.close();
            channel = null;
        }
    }

    @Override
    public void setListener(GRemoteDebugListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void setConsoleDomainLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    @Override
    public void setConsoleDomainEventsEnabled(boolean eventsEnabled) {
        this.eventsEnabled = eventsEnabled;
    }

    @Override
    public void log(int level, String message, boolean includeLocation) {
        // Messages below the threshold are dropped: with logLevel 5, log(6, ...) is sent and
        // log(4, ...) is not. When includeLocation is true the builder gets 5 instead of the
        // caller's level, but the threshold check still uses the caller's level.
        if (level >= logLevel) {
            GPrimitive consoleMessage = ConsoleMessageBuilder.buildConsoleMessage(message,
                includeLocation ? 5 : level);
            GPrimitive consoleEvent = ConsoleEventBuilder.buildMessageAddedEvent(consoleMessage);

            String consoleEventJson = JsonSerializer.toString(consoleEvent);
            channel.send(consoleEventJson);
        }
    }

    //
    // GWebSocketListener
    //

    @Override
    public void connected(GWebSocket socket) {
        // Relies on start having set _briroto. The registration is sent before connected is set
        // and before the listener is told, so a listener that calls isConnected sees true.
        GPrimitive buildDeviceInfo = DeviceInfo.buildDeviceInfo(_briroto);
        GPrimitive registerDevice = RegisterDeviceRequest.buildRegisterRequest(buildDeviceInfo);

        String registerDeviceJSON = JsonSerializer.toString(registerDevice);
        channel.send(registerDeviceJSON);

        this.connected = true;

        if (listener != null) {
            listener.connected();
        }
    }

    @Override
    public void disconnected(GWebSocket socket) {
        this.connected = false;

        if (listener != null) {
            listener.disconnected();
        }
    }

    @Override
    public void failed(GWebSocket socket, int errCode) {
        if (listener != null) {
            listener.failed();
        }
    }

    @Override
    public void messageReceived(GWebSocket socket, byte[] data) {}

    @Override
    public void messageReceived(GWebSocket socket, String data) {
        // Ignore it if it's:
        // * after stop() was called (_briroto == null)
        // * without an open channel (channel == null)
        // * empty.
        if(_briroto == null || channel == null || Helpers.isEmpty(data)) { return; }

        String queryTag = Helpers.staticString("------Debugger messageReceived-------");
        DebugBase.writeConsole(false, queryTag);
        DebugBase.writeConsole(false, data);

        GPrimitive request = JsonSerializer.toPrimitive(data);
        if(request == null) {
            // Not JSON data, nothing to handle.
            return;
        }

        String method = request.getString(Helpers.staticString("method"));
        if(Helpers.isEmpty(method)) {
            // Without a method there is nothing to handle
            return;
        } else if(method.equals(Helpers.staticString("Runtime.evaluate"))) {
            // The debugger is evaluating an expression. Only console commands are handled.

            GPrimitive args = request.get(Helpers.staticString("params"));
            // Only evaluations whose objectGroup is exactly "console" are acted on, and other
            // evaluations get no reply.
            String objectGroup = args.getString(Helpers.staticString("objectGroup"));
            if(objectGroup.equals(Helpers.staticString("console"))) {
                String commandString = args.getString(Helpers.staticString("expression"));

                // The '=' must come after at least one character. "logging=5" has '=' at index 7
                // and sets the level, while "=5" has it at index 0, matches none of the branches
                // and is ignored.
                if(commandString.indexOf('=') > 0) {
                    // Commands of the form {name}={value} are treated as property setters.
                    GVector<String> parts = Helpers.split(commandString, "=");
                    String name = parts.at(0);
                    // Names are matched ignoring case, so "Logging=3" works, and any other name
                    // before '=' is ignored.
                    if(name.equalsIgnoreCase("logging")) {
                        String loggingLevelStr = parts.at(1);
                        // For "logging=5" the parts are "logging" and "5", so the level becomes 5
                        // and log then passes levels 5 and above.
                        long loggingLevel = Helpers.toLong(loggingLevelStr);
                        setConsoleDomainLogLevel((int)loggingLevel);
                    } else if(name.equalsIgnoreCase("events")) {
                        String eventsStr = parts.at(1);
                        // Values are matched exactly and with case: "true", "1" and "yes" enable
                        // events, while "TRUE", "on" or anything else disables them.
                        boolean eventsEnabled = eventsStr.equals("true") || eventsStr.equals("1") || eventsStr.equals("yes");
                        setConsoleDomainEventsEnabled(eventsEnabled);
                    }
                } else if(commandString.equalsIgnoreCase("refreshdom")) {
                    // Let the debugger know that the DOM has changed.
                    GPrimitive refreshDomEvent = DomResponseBuilder.buildDocumentUpdatedEvent();
                    // Replies to the debugger go out on the socket that delivered the request,
                    // while log output goes through the channel.
                    socket.send(JsonSerializer.toString(refreshDomEvent));
                } else if(commandString.equalsIgnoreCase("help")) {
                    // Level 100 with includeLocation false passes any threshold up to 100,
                    // including the whole 0 to 7 range the help text lists.
                    log(100, Helpers.staticString("Commands:\n    events=(true|false)\n            Toggles event logging. ex: events=true\n    refreshdom\n            Causes the Elements tab to refresh its contents.\n    logging=(0 - 7)\n            Changes text logging level displayed in this Console. 0 displays all log levels, 7 displays none. ex: logging=5\n    help\n            Displays this text."),
                        false);
                }
            }
        } else if(method.equals(Helpers.staticString("DOM.getDocument"))) {
            // The debugger is requesting the content of the DOM to populate the Elements Tree pane.
            GPrimitive docGetResponse = DomResponseBuilder.buildDocumentResponse(request, _briroto);
            socket.send(JsonSerializer.toString(docGetResponse));
        } else if(method.equals(Helpers.staticString("Page.getResourceTree"))) {
            // The debugger is requesting the list of resources
            GPrimitive resourceTreeResponse = ResourceHandler.getResourceTree(request, _briroto);
            String jsonData = JsonSerializer.toString(resourceTreeResponse);
            // The response JSON is also written to the local console before it is sent.
            DebugBase.writeConsole(false, jsonData);
            socket.send(jsonData);
        } else if(method.equals(Helpers.staticString("Page.getResourceContent"))) {
            // The debugger is requesting the content of a resource file
            GPrimitive resourceContentResponse = ResourceHandler.getResourceContent(request, _briroto);
            String jsonData = JsonSerializer.toString(resourceContentResponse);
            DebugBase.writeConsole(false, jsonData);
            socket.send(jsonData);
        } else {
            // Unhandled request: echo back the ID with an empty error.
            GPrimitive response = CoreFactory.createPrimitive(2);

            long methodId = request.getLong(Helpers.staticString("id"));
            response.put(Helpers.staticString("id"), methodId);
            response.putNull(Helpers.staticString("error"));
            socket.send(JsonSerializer.toString(response));
        }
    }

    //
    // GBrirotoListener
    //

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int event, Object data) {
        // Events that arrive after stop, or before start has set up the session, are dropped here.
        if(_briroto == null || channel == null) { return; }

            // Ticket events: type 1, added 0x400000, changed 0x800000
            if (BrirotoEvents.LISTENER_PLATFORM == type) {
                // The two bits are tested separately, so an event with both set produces both a
                // ticket-added and a ticket-changed message, and each branch casts data to
                // GUserTicket.
                if ((BrirotoEvents.PLATFORM_INVITE_TICKET & event) != 0) {
                    sendTicketAdded((GUserTicket) data);
                }
                if ((BrirotoEvents.PLATFORM_INVITE_REQUEST & event) != 0) {
                    sendTicketChanged((GUserTicket) data);
                }
            }

            // Ticket updates are always sent; only the event log depends on eventsEnabled.
            if(eventsEnabled) {
                // The formatted event message goes through the same console-event and channel path
                // as the ticket messages, but without the logLevel check that log applies.
                GPrimitive consoleMessage = ConsoleMessageBuilder.buildFormattedMessage(type, event, data);
                GPrimitive consoleEvent = ConsoleEventBuilder.buildMessageAddedEvent(consoleMessage);
                String consoleEventJson = JsonSerializer.toString(consoleEvent);
                channel.send(consoleEventJson);
            }
    }


    //
    // Internal utility methods
    //

    private void sendTicketAdded(GUserTicket ticket) {
        // Both ticket helpers build a message, wrap it as a console message-added event and send
        // its JSON on the channel. They differ only in which ConsoleMessageBuilder method formats
        // the ticket.
        GPrimitive consoleMessage = ConsoleMessageBuilder.buildUserTicketMessage(ticket, true, _briroto);
        GPrimitive consoleEvent = ConsoleEventBuilder.buildMessageAddedEvent(consoleMessage);
        String consoleEventJson = JsonSerializer.toString(consoleEvent);
        channel.send(consoleEventJson);
    }

    private void sendTicketChanged(GUserTicket ticket) {
        GPrimitive consoleMessage = ConsoleMessageBuilder.buildTicketRequestMessage(ticket, true, _briroto);
        GPrimitive consoleEvent = ConsoleEventBuilder.buildMessageAddedEvent(consoleMessage);
        String consoleEventJson = JsonSerializer.toString(consoleEvent);
        channel.send(consoleEventJson);
    }
}
