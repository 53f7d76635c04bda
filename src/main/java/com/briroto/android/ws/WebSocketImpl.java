/*
 * Implements a websocket client over a GSocket. open resolves host, port and TLS from the URL and
 * opens the socket, connected writes the upgrade request, and messageReceived first checks the
 * handshake reply and then runs a byte-level frame parser. Incoming bytes gather in readBuffer,
 * and state plus readOffset record how far the current frame has been parsed, so a frame split
 * across several socket reads resumes where it stopped. Complete messages and lifecycle events are
 * wrapped in task objects and posted to dataHandler or stateHandler. Public send and close take
 * the same mutex as the socket callbacks.
 */
package com.briroto.android.ws;

import com.briroto.android.core.GHandler;
import com.briroto.android.hal.ByteVector;
import com.briroto.android.hal.GByteVector;
import com.briroto.android.hal.GMutex;
import com.briroto.android.hal.GSocket;
import com.briroto.android.hal.GSocketListener;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.hal.utils.Base64;
import com.briroto.android.lib.GUri;
import com.briroto.android.lib.LibFactory;

/**
 * WebSocket protocol implementation (RFC 6455)
 * Only client (handshake, frame format, opcodes and so on)
 */
class WebSocketImpl implements GWebSocket, GSocketListener
{
    /**
     ** State constants
     **/
    private static final int STATE_HANDSHAKE = 0;
    /**
     * Parser states for messageReceived. While in STATE_HANDSHAKE the frame loop exits at once, so
     * no frames are parsed.
     */
    private static final int STATE_OPCODE = 1;
    private static final int STATE_LENGTH = 2;
    private static final int STATE_EXTENDED_LENGTH = 3;
    private static final int STATE_PAYLOAD = 4;

    /**
     ** Close codes
     **/
    public static final int CLOSE_NORMAL = 1000;
    public static final int CLOSE_PROTOCOL_ERROR = 1002;
    public static final int CLOSE_INVALID_PAYLOAD = 1007;
    public static final int CLOSE_POLICY_VIOLATION = 1008;

    /**
     ** Capacity constants
     **/
    private static final int MAX_PAYLOAD_LENGTH = 104857600; // 100 MB
    /**
     * Initial capacity of messageBuffer when the first frame of a message is not final and the
     * total size is not yet known.
     */
    private static final int DEFAULT_BUFFER_SIZE = 131072; // 128 KB

    /**
     ** Opcodes
     **/
    public static final int OP_BINARY = 2;

    /**
     ** WebSocket handshake key
     */
    private String secretKey;

    /**
     ** Listener
     */
    private GWebSocketListener listener;

    /**
     ** Message handler
     */
    private GHandler dataHandler;

    /**
     ** State handler
     */
    private GHandler stateHandler;

    /**
     ** URL
     */
    private String url;

    /**
     ** Helper uri
     */
    private GUri uri;

    /**
     ** Socket
     */
    private GSocket socket;

    /**
     ** Connected
     */
    private boolean isConnected = false;

    /**
     ** Fragmented message in progress
     */
    private boolean fragmentInProgress;

    /**
     ** Message properties
     */
    private boolean isTextMessage = false;
    /**
     * When true, text payloads and close reasons are decoded with validation, and a null decode
     * result answers with CLOSE_INVALID_PAYLOAD.
     */
    private boolean utf8Validation = false;

    /**
     ** Reading state
     */
    private int state;
    /**
     * Payload length of the current frame: first the 7-bit field, then, after 126 or 127, the
     * decoded extended length.
     */
    private int payloadLength;
    /**
     * Index in readBuffer of the next unparsed byte of the current frame; reset to 0 once a frame
     * is consumed and removed.
     */
    private int readOffset;

    /**
     ** Frame properties
     */
    private int opCode;
    /**
     * Final-fragment bit of the current frame; decides whether messageBuffer is delivered and
     * reset after the payload.
     */
    private boolean fin;

    /**
     ** Read buffer
     */
    private GByteVector readBuffer;

    /**
     ** Data buffer
     */
    private GByteVector messageBuffer;
    /**
     * Holds the payload of the current close, ping or pong frame, kept apart from messageBuffer so
     * control frames can arrive in the middle of a fragmented message.
     */
    private GByteVector controlBuffer;

    /**
     ** Thread lock
     */
    private GMutex lock;

    public WebSocketImpl()
    {
        // One mutex guards connection state, the socket and the send paths against the socket
        // callbacks.
        this.lock = HalFactory.createMutex();
    }

    /**
     ** GWebSocket methods
     **/
    public void open(String url, GWebSocketListener listener)
    {
        // The work below runs under the lock, and exceptions are swallowed so the unblock at the
        // end is still reached.
        lock.block();

        try {
            this.listener = listener;
            this.url = url;
            this.fragmentInProgress = false;

            this.uri = LibFactory.createUri(this.url);

            String scheme = uri.getScheme();
            // TLS is chosen for the https or wss schemes, compared without case; any other or
            // missing scheme gives a plain socket.
            boolean secure = (scheme != null) && (scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("wss"));
            String port = uri.getPort();

            if (port == null) {
                // Without an explicit port, the default follows the secure flag: 443 for TLS, 80
                // otherwise.
                port = (secure) ? Helpers.staticString("443") : Helpers.staticString("80");
            }

            // New handlers
            dataHandler = HalFactory.createHandler();
            // Both handlers are created anew on every open, replacing any set earlier through
            // setStateHandler or setDataHandler, so custom handlers must be set after open.
            stateHandler = HalFactory.createHandler();

            // Parsing is reset so a reopened connection starts by expecting the HTTP handshake
            // reply, with no bytes left over from an earlier connection.
            state = STATE_HANDSHAKE;
            readOffset = 0;

            if (readBuffer != null) {
                readBuffer.clearBytes();
            }

            if (controlBuffer != null) {
                controlBuffer.clearBytes();
            }

            if (messageBuffer != null) {
                messageBuffer.clearBytes();
            }

            // Any previous socket is closed before the new one is created, so only one connection
            // feeds this parser.
            if (socket != null) {
                socket.close();
                socket = null;
            }

            socket = HalFactory.createSocket();
            // Socket events such as connected, disconnected and messageReceived come back to this
            // object through its GSocketListener methods.
            socket.open(uri.getHost(), port, secure, Helpers.wrapThis(this));
        }
        catch (Exception e)
        {
            // Do nothing
        }


        lock.unblock();
    }

    public void close()
    {
        // A normal close sends code 1000, encoded as the two bytes 0x03 0xE8.
        sendClose(WebSocketParser.prepareReasonCode(CLOSE_NORMAL));
    }

    /**
     ** Send close message
     ** @param reasonCode Reason code
     **/
    private void sendClose(byte[] reasonCode)
    {
        lock.block();

        try {
            // Before a connection, or after an earlier close, no frame is written; the socket is
            // only closed, and the lock is released before the early return.
            if (!isConnected) {
                if (socket != null) {
                    socket.close();
                }
                lock.unblock();
                return;
            }

            byte[] frame = WebSocketParser.prepareFrame(reasonCode, WebSocketParser.OP_CLOSE);

            socket.write(frame);
            socket.close();

            // Clearing isConnected turns later sends into no-ops and makes messageReceived ignore
            // bytes that still arrive; STATE_HANDSHAKE also stops the frame loop.
            state = STATE_HANDSHAKE;
            isConnected = false;
        }
        catch (Exception e) {
            // Do nothing
        }

        lock.unblock();
    }

    public void send(String message)
    {
        lock.block();

        try {
            // Messages are dropped without notice when the connection is not marked connected;
            // nothing is queued for later.
            if (!isConnected) {
                lock.unblock();
                return;
            }

            // The text is converted to bytes and framed with the text opcode and a fresh mask key.
            byte[] frame = WebSocketParser.prepareFrame(Helpers.toByteArray(message), WebSocketParser.OP_TEXT);

            socket.write(frame);
        }
        catch (Exception e) {
            // Do nothing
        }

        lock.unblock();
    }

    public void send(byte[] message)
    {
        lock.block();

        try {
            if (!isConnected) {
                lock.unblock();
                return;
            }

            // Binary payloads use opcode 2. For example, a 5-byte array becomes an 11-byte frame:
            // 2 header bytes, a 4-byte mask key and 5 payload bytes.
            byte[] frame = WebSocketParser.prepareFrame(message, OP_BINARY);

            socket.write(frame);
        }
        catch (Exception e) {
            // Do nothing
        }

        lock.unblock();
    }

    public void setStateHandler(GHandler handler)
    {
        this.stateHandler = handler;
    }

    public void setDataHandler(GHandler handler)
    {
        this.dataHandler = handler;
    }

    public void validateUtf8(boolean validate)
    {
        // The setting is read whenever a text message or close reason is decoded, so it applies
        // from the next such decode.
        this.utf8Validation = validate;
    }

    /**
     ** GSocketListener methods
     **/
    public void connected(GSocket socket)
    {
        lock.block();

        try {
            // isConnected turns true as soon as the socket connects, before the server's handshake
            // reply is checked, and the upgrade request is written right away.
            this.isConnected = true;
            sendHandshake();
        }
        catch (Exception e) {
            // Do nothing
        }

        lock.unblock();
    }

    public void disconnected(GSocket socket)
    {
        lock.block();

        try {
            // The disconnect is reported by posting a task to stateHandler rather than by calling
            // the listener directly.
            this.isConnected = false;

            DisconnectedTask task = new DisconnectedTask(Helpers.wrapThis(this), this.listener);
            stateHandler.post(task);
        }
        catch (Exception e) {
            // Do nothing
        }

        lock.unblock();
    }

    public void failed(GSocket socket)
    {
        // Socket failures carry status 0, and the task is posted to stateHandler without taking
        // the lock.
        FailedTask task = new FailedTask(Helpers.wrapThis(this), this.listener, 0);
        stateHandler.post(task);
    }

    public void messageReceived(GSocket socket, byte[] data, int size)
    {
        // Bytes that arrive after a close, or before a connection, are ignored.
        if (!isConnected) {
            return;
        }

        if (readBuffer == null) {
            // readBuffer is created lazily, sized by the first chunk, and reused across reads; new
            // bytes are appended after any leftovers that are not yet parsed.
            readBuffer = new ByteVector(size);
        }

        readBuffer.appendRange(data, 0, size);

        // Read out the HTTP status, then the rest the HTTP headers
        if (state == STATE_HANDSHAKE) {

            // Until the blank line that ends the HTTP headers has arrived, the method returns and
            // waits; the bytes received so far stay in readBuffer.
            String headers = readHandshake();
            if (headers == null) {
                return;
            }

            // The expected accept value comes from the key sent in sendHandshake, so that method
            // must already have run on this connection.
            String secretKey = expectedAcceptKey();

            lock.block();

            if (secretKey == null) {
                failed(this.socket);
                close();
            }

            // Only a 101 status line with a matching Sec-WebSocket-Accept value moves on to frame
            // parsing and posts ConnectedTask. Any bytes after the headers are parsed by the loop
            // below in this same call.
            if (WebSocketParser.checkHandshakeResponse(headers, secretKey)) {
                state = STATE_OPCODE;

                ConnectedTask task = new ConnectedTask(Helpers.wrapThis(this), this.listener);
                stateHandler.post(task);
            }
            else {
                // On a rejected handshake, the connection is marked down and the lock released
                // before failed posts FailedTask; then the socket is closed.
                isConnected = false;
                lock.unblock();
                failed(this.socket);
                this.socket.close();
                return;
            }
            lock.unblock();
        }

        // Each pass consumes one header part or one payload when enough bytes are buffered, and
        // returns when it must wait for more, so a buffer holding several frames is drained in one
        // call.
        while (true) {

            if (state == STATE_HANDSHAKE) {
                break;
            }

            switch (state) {
                case STATE_OPCODE:
                {
                    if (availableBytes() >= 1) {

                        // The first header byte holds FIN in bit 7, three reserved bits, and the
                        // opcode in the low four bits; for example, 0x81 is a final text frame.
                        opCode = WebSocketParser.parseOpCode(readBuffer.getByte(readOffset));
                        fin = WebSocketParser.parseFin(readBuffer.getByte(readOffset));

                        // The upgrade request asks for no extensions, so any reserved bit that is
                        // set closes the connection with 1002.
                        if (WebSocketParser.checkReserveBits(readBuffer.getByte(readOffset))) {
                            sendClose(WebSocketParser.prepareReasonCode(CLOSE_PROTOCOL_ERROR));
                            return;
                        }

                        // Opcodes 3 to 7 and those above 10 are undefined; 8, 9 and 10 are control
                        // frames and are handled in STATE_PAYLOAD.
                        if ( ((opCode >= 3) && (opCode <= 7)) || ((opCode >= 11) && (opCode <= 16)) ) {

                            sendClose(WebSocketParser.prepareReasonCode(CLOSE_PROTOCOL_ERROR));
                            return;
                        }

                        /* Retrieve the message type
                        * Frame opcode Type
                        * *  0x0 continuation
                        * *  0x1 text
                        * *  0x2 binary
                        */
                        if (opCode < 3) {
                            // A continuation keeps the type of the message it continues, and
                            // control opcodes leave the type untouched, so they can fall between
                            // fragments.
                            isTextMessage = (opCode == WebSocketParser.OP_CONTINUATION) ? isTextMessage : (opCode == WebSocketParser.OP_TEXT);
                        }

                        // Server uses invalid continuation
                        if ( (opCode == WebSocketParser.OP_CONTINUATION) && (!fragmentInProgress)) {
                            // A continuation frame is valid only while a fragmented message is
                            // open.
                            sendClose(WebSocketParser.prepareReasonCode(CLOSE_PROTOCOL_ERROR));
                            return;
                        }

                        // Invalid, new message before the old one ends
                        if ( (opCode == WebSocketParser.OP_TEXT) || (opCode == WebSocketParser.OP_BINARY) ) {
                            // A new text or binary frame while a message is still open is a
                            // protocol error. Otherwise every text or binary frame opens a
                            // message, even a single final one, and fragmentInProgress is cleared
                            // when a final data frame is delivered.
                            if (fragmentInProgress) {
                                sendClose(WebSocketParser.prepareReasonCode(CLOSE_PROTOCOL_ERROR));
                            }
                            else {
                                fragmentInProgress = true;
                            }
                        }

                        // readOffset counts from the start of the frame, which stays at index 0 of
                        // readBuffer until the whole frame is consumed.
                        readOffset += 1;
                        state = STATE_LENGTH;
                    }
                    else {
                        return;
                    }
                    break;
                }
                case STATE_LENGTH:
                {
                    if (availableBytes() >= 1) {

                        // The low seven bits of the second header byte: 0 to 125 is the payload
                        // length itself, 126 means a 16-bit length follows, and 127 means a 64-bit
                        // length follows.
                        payloadLength = WebSocketParser.parsePayloadLength(readBuffer.getByte(readOffset));
                        readOffset += 1;

                        if (payloadLength < 126) {
                            state = STATE_PAYLOAD;
                        }
                        else {
                            state = STATE_EXTENDED_LENGTH;
                        }
                    }
                    else {
                        return;
                    }
                    break;
                }
                case STATE_EXTENDED_LENGTH:
                {
                    // 126 selects two extra length bytes and 127 selects eight; for example, bytes
                    // 0x01 0x2C after 126 give a 300-byte payload.
                    int extendedSize = (payloadLength == 126) ? 2 : 8; // 8 bytes extended

                    if (availableBytes() >= extendedSize) {
                        // A 64-bit length with its top bit set decodes as negative. Negative
                        // values and anything over 100 MB close the connection with 1008 before
                        // any payload is buffered, which also keeps the int cast below in range.
                        long lengthLong = WebSocketParser.parseExtendedPayloadLength(readBuffer, extendedSize, readOffset);

                        // Check
                        if ((lengthLong < 0) || (lengthLong > MAX_PAYLOAD_LENGTH)) {
                            sendClose(WebSocketParser.prepareReasonCode(CLOSE_POLICY_VIOLATION));
                            return;
                        }

                        payloadLength = (int)lengthLong;
                        readOffset += extendedSize;
                        state = STATE_PAYLOAD;
                    }
                    else {
                        return;
                    }
                    break;
                }
                case STATE_PAYLOAD:
                {
                    // Waits until the whole payload is buffered; a payload length of 0 passes at
                    // once.
                    if (availableBytes() >= payloadLength) {

                        if ( (opCode == WebSocketParser.OP_CLOSE) || (opCode == WebSocketParser.OP_PING) || (opCode == WebSocketParser.OP_PONG) ) {

                            // Control frames must be unfragmented and carry at most 125 bytes;
                            // violations close the connection with 1002.
                            if (payloadLength > 125) {
                                sendClose(WebSocketParser.prepareReasonCode(CLOSE_PROTOCOL_ERROR));
                                return;
                            }

                            if (!fin) {
                                sendClose(WebSocketParser.prepareReasonCode(CLOSE_PROTOCOL_ERROR));
                                return;
                            }

                            if (controlBuffer == null) {
                                controlBuffer = new ByteVector(payloadLength);
                            }

                            // The control payload is copied out of readBuffer, starting right
                            // after the header bytes already skipped by readOffset.
                            controlBuffer.appendRange(readBuffer.getBytes(), readOffset, payloadLength);

                            if (opCode == WebSocketParser.OP_CLOSE) {

                                // A close payload is a 2-byte code followed by optional UTF-8
                                // reason text; reason text that cannot be decoded is answered with
                                // 1007.
                                String reasonMessage = WebSocketParser.parseReasonString(controlBuffer, utf8Validation);

                                if (reasonMessage == null) {
                                    sendClose(WebSocketParser.prepareReasonCode(CLOSE_INVALID_PAYLOAD));
                                }

                                // A payload shorter than two bytes reads as 1000 and passes this
                                // check. Codes under 1000, from 1004 to 1006, from 1012 to 2999,
                                // and above 4999 are answered with 1002.
                                int reasonCode = WebSocketParser.parseReasonCode(controlBuffer);

                                // Invalid close codes
                                if ( (reasonCode < 1000) ||
                                     ((reasonCode > 1011) && (reasonCode < 3000)) ||
                                     ((reasonCode > 1003) && (reasonCode < 1007)) ||
                                     (reasonCode > 4999)
                                    ) {
                                    sendClose(WebSocketParser.prepareReasonCode(CLOSE_PROTOCOL_ERROR));
                                }
                                // The received close payload is then sent back as this side's own
                                // close frame.
                                sendClose(controlBuffer.getBytes());
                            }
                            else if (opCode == WebSocketParser.OP_PING) {

                                // A ping is answered with a pong that carries the same payload
                                // bytes.
                                sendPong(controlBuffer);
                            }

                            // Clearing after every control frame, pong included, keeps the next
                            // control payload from being appended to this one; a pong needs no
                            // other handling.
                            controlBuffer.clearBytes();
                        } else {

                            // Determine the buffer size
                            if (messageBuffer == null) {

                                // A single final frame allocates exactly its payload size, while
                                // the first fragment of a longer message starts at 128 KB; the
                                // buffer is then kept and reused for later messages.
                                int bufferSize = (!fin) ? DEFAULT_BUFFER_SIZE : payloadLength;
                                messageBuffer = new ByteVector(bufferSize);
                            }

                            // Append data to the mem
                            messageBuffer.appendRange(readBuffer.getBytes(), readOffset, payloadLength);

                            // Whole message read
                            if (fin) {

                                // Message handling
                                if (isTextMessage) {

                                    // The assembled message is decoded once, after its final
                                    // fragment, not fragment by fragment.
                                    String text = messageBuffer.stringEncode(Helpers.staticString("UTF-8"), this.utf8Validation);

                                    if (text == null) {
                                        sendClose(WebSocketParser.prepareReasonCode(CLOSE_INVALID_PAYLOAD));
                                        return;
                                    }

                                    TextMessageTask task = new TextMessageTask(Helpers.wrapThis(this), this.listener, text);
                                    dataHandler.post(task);
                                } else {

                                    // Messages go to dataHandler, while lifecycle events use
                                    // stateHandler, so the two can be handled on different
                                    // handlers.
                                    BinaryMessageTask task = new BinaryMessageTask(Helpers.wrapThis(this), this.listener, messageBuffer.getBytes());
                                    dataHandler.post(task);
                                }

                                // Reset for the next message
                                messageBuffer.clearBytes();
                                // Resetting the type and the fragment flag lets the next text or
                                // binary frame start a new message.
                                isTextMessage = false;
                                fragmentInProgress = false;
                            }
                        }

                        // Drops the consumed frame, header plus payload, from the front of
                        // readBuffer. For example, with a 2-byte header, a 5-byte payload and 10
                        // buffered bytes, 7 bytes are removed and the remaining 3 are parsed as
                        // the next frame.
                        int remainingBytes = (readOffset + payloadLength);
                        if (remainingBytes < readBuffer.size()) {
                            readBuffer.removeFront(remainingBytes);
                        }
                        else {
                            readBuffer.clearBytes();
                        }

                        // The next frame starts at index 0 again.
                        readOffset = 0;
                        payloadLength = 0;
                        state = STATE_OPCODE;
                    }
                    else {
                        return;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Read handshake headers
     * @return HTTP headers, if the last header is found, or null.
     */
    private String readHandshake()
    {
        String headers = WebSocketParser.parseHandshakeResponse(readBuffer);

        if (headers != null) {
            // The header text, with its terminating blank line, is removed so the frame parser
            // starts at the first byte after it.
            readBuffer.removeFront(headers.length());
        }

        return headers;
    }

    /**
     * Return the number of unread bytes in the buffer
     * @return Number of available bytes
     */
    private int availableBytes() {
        // Counts only the bytes past readOffset, since header bytes already parsed for this frame
        // stay in the buffer until its payload is consumed.
        return readBuffer.size() - readOffset;
    }

    /**
     ** Send a WebSocket handshake header
     **/
    private void sendHandshake()
    {
        // A fresh random 16-byte key, Base64-encoded, is kept in secretKey so the server's reply
        // can be checked against it later.
        secretKey = Base64.encodeBytes(WebSocketParser.generateSecret());

        String path;

        // If there was "Path" in url, then use it
        if (Helpers.isEmpty(uri.getPath())) {
            // An empty path becomes /, and when there is a query, ? and the query are appended to
            // form the request target.
            path = Helpers.staticString("/");
        }
        else {
            path = uri.getPath();
        }

        // If there was "Query" in url, then append it to url
        if (!Helpers.isEmpty(uri.getQuery())) {

            path += Helpers.staticString("?") + uri.getQuery();
        }

        // If the url contains port as well
        String port;
        // Host carries a port only when the URL gave one; the default port chosen in open is not
        // added.
        if (uri.getPort() == null) {
            port = Helpers.staticString("");
        }
        else {
            port = Helpers.staticString(":") + uri.getPort();
        }

        String hostUri = uri.getHost() + port;
        // Origin always uses the http scheme with the same host and port, whatever the URL's
        // scheme was.
        String origin = "http://" + hostUri;

        byte[] handshake = WebSocketParser.generateHandshake(path, hostUri, origin, secretKey);

        socket.write(handshake);
    }

    /**
     ** Send a WebSocket pong message
     **/
    private void sendPong(GByteVector pongMsg)
    {
        lock.block();

        try {
            // No pong is written once the connection is marked down.
            if (!isConnected) {
                lock.unblock();
                return;
            }

            byte[] pong = WebSocketParser.prepareFrame(pongMsg.getBytes(), WebSocketParser.OP_PONG);

            socket.write(pong);
        }
        catch (Exception e) {
            // Do nothing
        }

        lock.unblock();
    }

    private String expectedAcceptKey()
    {
        // The key sent in the request is joined with the fixed GUID of the websocket handshake and
        // hashed with SHA-1; checkHandshakeResponse compares the server's Sec-WebSocket-Accept
        // value with this result.
        String expected = this.secretKey + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
        return Platform.sha1(expected);
    }
}
