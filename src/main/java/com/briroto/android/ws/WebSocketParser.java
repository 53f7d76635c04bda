/*
 * Static helpers for the websocket wire format used by WebSocketImpl. They read the bit fields of
 * the two header bytes, decode big-endian extended lengths and close codes, build the client
 * upgrade request, check the server's reply, and build outgoing frames. Every outgoing frame is
 * masked with a fresh 4-byte key, so its layout is header, then mask key, then masked payload. No
 * state is kept between calls.
 */
package com.briroto.android.ws;

import com.briroto.android.hal.ByteVector;
import com.briroto.android.hal.GByteVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

/*
  OpCode  ; Type of message (0x0 continuation, 0x1 text, 0x2 binary msg, 0x8 close, 0x9 ping, 0xA pong)
  FIN     ; Last frame of multi-frame message
  Mask    ; Whether or not message is "masked"
  Length  ; Length of message, either in 7 bits, 16 bits, or 64 bits (three different indicators)
  Payload ; The frame data
*/
public class WebSocketParser
{
    private static final int SIZE_ONE = 1;
    private static final int SIZE_TWO = 2;
    /**
     * FIN is bit 7 of the first header byte; MASK_FLAG below is bit 7 of the second byte, hence
     * the same value.
     */
    private static final int FIN_FLAG = 0x80;


    private static final int MASK_FLAG = 0x80;
    private static final int OPCODE_MASK = 0x0F;
    private static final int BYTE_MASK = 0xFF;
    private static final int PAYLOAD_LENGTH_MASK = 0x7F;

    public static final int OP_CONTINUATION = 0x0;
    public static final int OP_TEXT = 0x1;
    public static final int OP_BINARY = 0x2;
    public static final int OP_CLOSE = 0x8;
    public static final int OP_PING = 0x9;
    public static final int OP_PONG = 0xA;

    /**
     * Check valid header
     * @param header Header
     * @return True if valid, false otherwise
     */
    public static boolean parseHeaderIsValid(byte[] header) {
        // Needs at least two bytes; a header is rejected if any reserved bit is set or if the mask
        // bit of the second byte is set.
        if ((checkReserveBits(header[0])) || ((header[1] & 0x80) == 0x80)) {
            return false;
        }

        return true;
    }

    /**
     * Check reserve bits
     * @param header Header
     * @return True if any reserve bit is set, false otherwise
     */
    public static boolean checkReserveBits(byte header) {
        // 0x70 selects bits 4 to 6, the three reserved bits between FIN and the opcode.
        return (header & 0x70) != 0;
    }

    /**
     * Parse FIN flag
     * @param header Header
     * @return True if set, false otherwise
     */
    public static boolean parseFin(byte header) {
        return ((header & FIN_FLAG) == FIN_FLAG);
    }

    /**
     * Parse OP Code
     * @param headerByte Header byte
     * @return One of the "OP_" constants
     */
    public static int parseOpCode(byte headerByte) {
        // Keeps the low four bits; for example, 0x89 gives 9, a ping.
        return (headerByte & OPCODE_MASK);
    }

    /**
     * Parse payload length
     * @param headerByte Header byte
     * @return Payload length
     */
    public static int parsePayloadLength(byte headerByte) {
        // Keeps the low seven bits and drops the mask bit; for example, 0xFE gives 126.
        return (headerByte & PAYLOAD_LENGTH_MASK);
    }

    /**
     * Prepare reasonCode
     * @param reasonCode Reason code
     * @return byte array
     */
    public static byte[] prepareReasonCode(int reasonCode) {

        // A code over 65535 does not fit in two bytes, so the result is null.
        if (reasonCode > 65535) {
            return null;
        }

        byte[] reasonCodeBytes = new byte[2];
        // High byte first; for example, 1002 becomes 0x03 0xEA.
        reasonCodeBytes[0] = (byte)(reasonCode >> 8);
        reasonCodeBytes[1] = (byte)reasonCode;

        return reasonCodeBytes;
    }

    /**
     * Parse reason code
     * @param buffer Reason code buffer
     * @return Reason code
     */
    public static int parseReasonCode(GByteVector buffer) {

        int reasonCodeSize = 2;

        // Validate buffer size
        if (buffer.size() < reasonCodeSize) {
            // An empty or one-byte close payload is treated as a normal closure.
            return 1000;
        }

        // The first two bytes form the code; for example, 0x03 0xE9 gives 1001.
        return (int)decodeBigEndian(buffer.getBytes(), reasonCodeSize, 0);
    }


    /**
     * Parse reason string
     * @param buffer Reason string buffer
     * @param validate Validate UTF-8
     * @return Reason string
     */
    public static String parseReasonString(GByteVector buffer, boolean validate) {

        String reasonString;
        // The reason text follows the 2-byte code, so with two or fewer bytes the reason is the
        // empty string. A null from stringEncode is passed on, and WebSocketImpl treats it as an
        // invalid payload.
        int reasonStringSize = buffer.size() - 2;

        if (reasonStringSize > 0) {
            GByteVector reasonBytes = new ByteVector(reasonStringSize);
            reasonBytes.appendRange(buffer.getBytes(), 2, reasonStringSize);
            reasonString = reasonBytes.stringEncode(Helpers.staticString("UTF-8"), validate);
        } else {
            reasonString = Helpers.staticString("");
        }

        return reasonString;
    }


    /**
     * Reads a number of bytes from offset as an unsigned big-endian value, most significant byte
     * first; in this class the byte count is 2 or 8.
     */
    private static long decodeBigEndian(byte[] input, int endian, int offset){

        long result = 0;

        // shift starts at (count - 1) * 8, which is 8 for two bytes, so 0x01 0x2C yields 256 + 44
        // = 300.
        for(int i = 0, shift = (endian - 1) * 8; i < endian; i++, shift -= 8) {
            result |= ( ((long)(input[offset + i] & 0xFF)) << shift);
        }

        // Signed -> Unsigned
        if (endian == 2) {
            // Keeps the low 16 bits for two-byte values; an 8-byte value whose first byte has its
            // top bit set ends up negative.
            result = result & 0x000000000000FFFFL;
        }

        return result;
    }


    /**
     * Calculate header size according to the payload length
     * @param payloadLen length of the payload
     * @return header size
     */
    public static int getHeaderLengthFromPayloadLength(long payloadLen) {
        // Header sizes without the mask key: 2 bytes up to 125, 4 bytes with a 16-bit length up to
        // 65535, and 10 bytes with a 64-bit length beyond that.
        if (payloadLen <= 125) {
            return SIZE_ONE + SIZE_ONE;
        }

        if (payloadLen <= 65535) {
            return SIZE_ONE + SIZE_ONE + SIZE_TWO;
        }

        return SIZE_ONE + SIZE_ONE + 8;
    }

    /**
     * Parse the length of the extended payload
     * @param buffer the buffer with the data of the payload
     * @param size size of the extended payload
     * @param offset offset where the extended payload starts
     * @return extended payload length
     */
    public static long parseExtendedPayloadLength(GByteVector buffer, int size, int offset) {
        return decodeBigEndian(buffer.getBytes(), size, offset);
    }

    public static int calculateFrameSize(int payloadLength) {
        // Adds the 4-byte mask key to payload and header; for example, 200 bytes give 200 + 4 + 4
        // = 208.
        return payloadLength + (getHeaderLengthFromPayloadLength(payloadLength)) + 4; // mask size
    }

    /**
     * Generate handshake message
     * @param path Path
     * @param host Host
     * @param origin Origin
     * @param secret Secret key
     * @return Handshake message byte array
     */
    public static byte[] generateHandshake(String path, String host, String origin, String secret) {
        // The request ends with an empty line; the Sec-WebSocket-Key value is what WebSocketImpl
        // later hashes to check the reply.
        StringBuilder handshake = new StringBuilder(256);

        handshake.append("GET " + path + " HTTP/1.1\r\n");
        handshake.append("Upgrade: websocket\r\n");
        handshake.append("Connection: Upgrade\r\n");
        handshake.append("Host: " + host + "\r\n");
        handshake.append("Origin: " + origin + "\r\n");
        handshake.append("Sec-WebSocket-Key: " + secret + "\r\n");
        handshake.append("Sec-WebSocket-Version: 13" + "\r\n");
        handshake.append("\r\n");

        return Helpers.toByteArray(handshake.toString());
    }

    /**
     * Generate secret key
     * @return Secret key
     */
    public static byte[] generateSecret() {
        // Sixteen random bytes form the key that is Base64-encoded into Sec-WebSocket-Key.
        byte[] secret = new byte[16];

        for (int i = 0; i < 16; i++) {
            // 0-255 because bytes are signed.
            secret[i] = (byte) (Platform.random() * 256);
        }

        return secret;
    }

    /**
     * Parse http response headers
     * @param buffer Http response headers
     * @return Headers up to and including the terminating empty line if end detected, null otherwise
     */
    public static String parseHandshakeResponse(GByteVector buffer)
    {
        String handshake = null;
        byte[] end = { '\r', '\n', '\r', '\n' };

        boolean found = false;
        byte[] data = new byte[buffer.size()];
        int i, e;
        // e counts how many bytes of CR LF CR LF have matched in a row and drops to 0 on any other
        // byte; when the loop stops, i is one past the final LF.
        for (i = 0, e = 0; !found && i < data.length; i++)
        {
            data[i] = buffer.get(i);
            if (data[i] == end[e]) {
                e++;
                if (e == end.length) {
                    found = true;
                }
            }
            else {
                e = 0;
            }
        }

        if (found) {
            // Only the header bytes are turned into the returned string, not any frame bytes
            // buffered after them.
            GByteVector headerBytes = new ByteVector(i);
            headerBytes.appendRange(data, 0, i);
            handshake = headerBytes.stringEncode(Helpers.staticString("UTF-8"));
        }

        return handshake;
    }

    /**
     * Check http response headers
     * @param headers Http response headers
     * @param secretKey Secret key
     * @return True if correct, false otherwise
     */
    public static boolean checkHandshakeResponse(String headers, String secretKey)
    {
        boolean response = false;
        int newline = 0;
        // The first 101 must appear before the first CR LF, which ties it to the status line.
        int responseCode = headers.indexOf("101", 0);

        if ( (responseCode < 0) || ((newline = headers.indexOf("\r\n", 0)) < 0) || (responseCode > newline) ) {
            return false;
        }

        String acceptKey = Helpers.staticString("Sec-WebSocket-Accept");
        // The header name is matched without regard to case.
        int startIndex = indexOfIgnoreCase(headers, acceptKey);

        if (startIndex < 0) {
            return false;
        }
        newline = headers.indexOf("\r\n", startIndex);
        // The value starts one character after the name, past the colon, and runs to the end of
        // that line; spaces around it are trimmed before the comparison.
        int startValueIndex = startIndex + acceptKey.length() + 1; //(':' char)
        if ( (newline < 0) ||  (newline < startValueIndex) ) {
            return false;
        }
        String key = Helpers.substrend(headers, startValueIndex, newline);

        // The key is compared with the hash computed by WebSocketImpl.expectedAcceptKey.
        if ( (key != null) && (Helpers.safeEquals(key.trim(), secretKey)) ) {
            response = true;
        }

        return response;
    }

    private static int indexOfIgnoreCase(String text, String sub)
    {
        // A linear scan with regionMatches that ignores case; it returns the first match index, or
        // -1.
        for (int i = 0; i + sub.length() <= text.length(); i++) {
            if (text.regionMatches(true, i, sub, 0, sub.length())) {
                return i;
            }
        }
        return -1;
    }

    public static byte[] prepareFrame(byte[] data, int opCode)
    {
        byte[] frame;

        int messageLen = data.length;

        // Init mem space
        frame = new byte[calculateFrameSize(messageLen)];

        int headerLen = getHeaderLengthFromPayloadLength(messageLen);
        // The layout is header bytes, then the 4-byte mask key at headerLen, then the payload at
        // headerLen + 4.
        int maskStart = headerLen + 4;

        // ANDing 0xFF with FIN plus the opcode leaves exactly those bits, so every frame is sent
        // final and unfragmented; text gives 0x81 and close gives 0x88.
        frame[0]= (byte)0xFF;
        frame[0] &= (byte)(FIN_FLAG | opCode);

        if (messageLen <= 125) {
            // The mask bit is set in the second byte of every frame, matching the mask key written
            // below.
            frame[1] = (byte) (MASK_FLAG | messageLen);
        }
        else if (messageLen <= 65535) {
            frame[1] = (byte)(MASK_FLAG | 126);
            // A 16-bit length, high byte first; 300 gives 0x01 and 0x2C.
            frame[2] = (byte)Math.floor(messageLen / 256);
            frame[3] = (byte)(messageLen & BYTE_MASK);
        }
        else {
            // 64-bit extended payload length, big-endian
            frame[1] = (byte)(MASK_FLAG | 127);
            // Eight length bytes, high byte first; because messageLen is an int, the first four
            // are always 0.
            frame[2] = (byte)((int) Math.floor((double) messageLen / Math.pow(2, 56)) & BYTE_MASK);
            frame[3] = (byte)((int) Math.floor((double) messageLen / Math.pow(2, 48)) & BYTE_MASK);
            frame[4] = (byte)((int) Math.floor((double) messageLen / Math.pow(2, 40)) & BYTE_MASK);
            frame[5] = (byte)((int) Math.floor((double) messageLen / Math.pow(2, 32)) & BYTE_MASK);
            frame[6] = (byte)((int) Math.floor((double) messageLen / Math.pow(2, 24)) & BYTE_MASK);
            frame[7] = (byte)((int) Math.floor((double) messageLen / Math.pow(2, 16)) & BYTE_MASK);
            frame[8] = (byte)((int) Math.floor((double) messageLen / Math.pow(2, 8)) & BYTE_MASK);
            frame[9] = (byte)(messageLen & BYTE_MASK);
        }

        // Write message raw to the mem space
        Helpers.copyByteArray(data, 0, frame, maskStart, messageLen);

        // Append mask key
        byte[] maskKey = WebSocketParser.generateMaskKey();
        // The payload is copied first and the mask key is written in front of it, so masking then
        // runs over the payload region only.
        Helpers.copyByteArray(maskKey, 0, frame, headerLen, maskKey.length);

        // Encode message raw with mask_key
        WebSocketParser.applyMask(frame, maskKey, maskStart);

        return frame;
    }

    /**
     * Generate mask key
     * @return Mask key
     */
    private static byte[] generateMaskKey()
    {
        int length = 4;
        byte[] key = new byte[length];

        for (int i = 0; i < length; i++) {
            // Four random bytes; each frame gets a new key.
            key[i] = (byte)Math.floor(Platform.random() * 256);
        }

        return key;
    }

    /**
     * Apply mask
     * @param frame Frame
     * @param key Key
     * @param start Start
     * @return Masked array
     */
    private static byte[] applyMask(byte[] frame, byte[] key, int start)
    {
        // XORs each byte from start to the end of the frame with key[i % 4], in place, and returns
        // the same array.
        int length = frame.length - start;
        for (int i = 0; i < length; i++) {
            frame[start + i] = (byte)(frame[start + i] ^ key[i % 4]);
        }
        return frame;
    }
}
