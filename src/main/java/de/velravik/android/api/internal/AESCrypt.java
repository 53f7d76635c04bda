package de.velravik.android.api.internal;

import org.spongycastle.crypto.BlockCipher;
import org.spongycastle.crypto.BufferedBlockCipher;
import org.spongycastle.crypto.CipherParameters;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.engines.AESFastEngine;
import org.spongycastle.crypto.modes.SICBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;

/**
 * Helper class for AES encryption/decryption
 */
class AESCrypt {

    /**
     * Key state is static and shared through the single instance. setKey and setIV each rebuild
     * parametersWithIV from the key and IV current at that moment.
     */
    private static CipherParameters cipherParameters;
    private static ParametersWithIV parametersWithIV;
    private static AESCrypt instance;
    private boolean isInitialized = false;
    private byte[] iv;

    private AESCrypt() {
        this.isInitialized = true;
    }

    /**
     * Singleton
     *
     * @return instance of AESCrypt class
     */
    public static AESCrypt Instance() {
        if (instance == null) {
            instance = new AESCrypt();
        }
        return instance;
    }

    /*** Return the initialization state.
     *
     * @return Initialization state.
     */
    public boolean isInitialized() {
        return this.isInitialized;
    }

    /*** Set the encryption key.
     * <br>
     * <br><b>Important:</b> Must be called before calling the encryption
     * methods.
     *
     * @param key the encryption key
     */
    public void setKey(byte[] key) {
        cipherParameters = new KeyParameter(key);
        // Pairs the new key with the IV stored right now. setIV rebuilds the pair afterwards, so
        // calling it after setKey leaves both values current.
        parametersWithIV = new ParametersWithIV(cipherParameters, iv);
    }

    /*** Set the initialization vector.
     * <br>
     * <br><b>Important:</b> Since the encryption key must also be set, call
     * this method after calling "setKey" to ensure that the correct
     * initialization vector is applied.
     *
     * @param iv Initialization vector.
     */
    public void setIV(byte[] iv) {
        this.iv = iv;
        // Rebuilds the pair with the key from the last setKey call.
        parametersWithIV = new ParametersWithIV(cipherParameters, iv);
    }

    /**
     * Encrypts the input byte array.
     *
     * @param input the input byte array
     * @return encrypted byte array
     */
    public byte[] encrypt(byte[] input) {
        // Each call builds a new cipher. SIC is counter mode, so no padding is added and the
        // output has the same length as the input.
        final BlockCipher blockCipher = new SICBlockCipher(new AESFastEngine());
        final BufferedBlockCipher bufferedBlockCipher = new BufferedBlockCipher(blockCipher);
        byte[] encrypted = null;
        try {
            // Uses the shared parametersWithIV field, which setKey and setIV maintain.
            encrypted = encrypt(input, bufferedBlockCipher, parametersWithIV);
        } catch (InvalidCipherTextException e) {
            // eat this one...
        }
        // Returns null if the cipher throws InvalidCipherTextException.
        return encrypted;
    }

    /**
     * Decrypts the input byte array.
     *
     * @param input the input byte array
     * @return decrypted byte array
     */
    public byte[] decrypt(byte[] input) {
        // Built from the current key and IV rather than read from the shared field. It holds the
        // same pair that setIV leaves in the field.
        final ParametersWithIV parametersWithIV = new ParametersWithIV(cipherParameters, iv);
        final BlockCipher blockCipher = new SICBlockCipher(new AESFastEngine());
        final BufferedBlockCipher bufferedBlockCipher = new BufferedBlockCipher(blockCipher);
        byte[] decrypted = null;
        try {
            decrypted = decrypt(input, bufferedBlockCipher, parametersWithIV);
        } catch (InvalidCipherTextException e) {
            // eat this one...
        }
        return decrypted;
    }

    /**
     * Decrypts a base32 encoded string using AES and the initialized key and IV
     *
     * @param base32Encoded base32 encoded encrypted data
     * @return decrypted bytes, null if the input is null
     */
    public byte[] decryptBase32(String base32Encoded) {
        byte[] decoded = null, plain;
        if (base32Encoded == null)
            return null;

        try {
            // convert the base32 encoded string to a byte array
            decoded = IWBase32.decode(base32Encoded);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // decrypt the new array
        plain = decrypt(decoded);

        return plain;
    }

    /**
     * Encrypts a plain text string using AES and the initialized key and IV
     * and converts the result to base32
     *
     * @param plain plain text to be encrypted
     * @return encrypted string
     */
    public String encryptBase32(String plain) {
        String result = null;
        // check for null string
        if (plain == null)
            return result;

        // encrypt the plain text
        byte[] encrypted = encrypt(plain.getBytes());
        if (encrypted != null)
            result = IWBase32.encode(encrypted);

        return result;
    }

    /**
     * Encrypts a plain text byte array using AES and the initialized key and IV
     * and converts the result to base32
     *
     * @param plain byte array to be encrypted
     * @return base32 encoded encrypted data, cut to the length needed for the input size
     */
    public byte[] encryptBase32(byte[] plain) {
        byte[] result = null;
        // check for null array
        if (plain == null)
            return result;

        // encrypt the plain text
        final byte[] encrypted = encrypt(plain);
        if (encrypted != null) {
            final String encoded = IWBase32.encode(encrypted);
            if (null != encoded) {
                // Base32 carries 5 bits per character, so n bytes need ceil(n * 8 / 5) characters.
                // For example, 3 bytes is 24 bits, which gives 5 characters. Counter mode keeps
                // encrypted.length equal to plain.length, and anything the encoder adds past that
                // length is cut off.
                final int length = (int) Math.ceil(plain.length * 8.0d / 5.0d);
                result = encoded.substring(0, length).getBytes();
            }
        }

        return result;
    }

    private byte[] encrypt(byte[] input, BufferedBlockCipher bufferedBlockCipher, ParametersWithIV cipherParameters) throws InvalidCipherTextException {
        final boolean forEncryption = true;
        return process(input, bufferedBlockCipher, cipherParameters, forEncryption);
    }

    private byte[] decrypt(byte[] input, BufferedBlockCipher bufferedBlockCipher, ParametersWithIV cipherParameters) throws InvalidCipherTextException {
        final boolean forEncryption = false;
        return process(input, bufferedBlockCipher, cipherParameters, forEncryption);
    }

    /**
     * Runs a single pass: processBytes, then doFinal to flush the last partial block. The output
     * is trimmed to the bytes actually written.
     */
    private byte[] process(byte[] input, BufferedBlockCipher bufferedBlockCipher, ParametersWithIV cipherParameters, boolean forEncryption) throws InvalidCipherTextException {
        bufferedBlockCipher.init(forEncryption, cipherParameters);
        final int inputOffset = 0;
        final int inputLength = input.length;
        // getOutputSize is an upper bound, so fewer bytes may be written than allocated. The check
        // below trims the array in that case.
        final int maximumOutputLength = bufferedBlockCipher.getOutputSize(inputLength);
        byte[] output = new byte[maximumOutputLength];

        int outputOffset = 0;
        int outputLength = 0;

        int bytesProcessed = bufferedBlockCipher.processBytes(input, inputOffset, inputLength, output, outputOffset);
        outputOffset += bytesProcessed;
        outputLength += bytesProcessed;

        bytesProcessed = bufferedBlockCipher.doFinal(output, outputOffset);
        outputOffset += bytesProcessed;
        outputLength += bytesProcessed;

        if (outputLength != output.length) {
            byte[] truncatedOutput = new byte[outputLength];
            System.arraycopy(output, 0, truncatedOutput, 0, outputLength);
            output = truncatedOutput;
        }
        return output;
    }

}
