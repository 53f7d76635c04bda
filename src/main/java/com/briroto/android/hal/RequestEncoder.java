/*
 * Builds RSA-encrypted JSON envelopes for account-sharing requests and computes the SHA-1 Base64
 * hashes used for package signatures and account hashes. buildRequest and buildIpcRequest each
 * serialize a body and encrypt it with a key built from AccountSharingConfig's certificate. The
 * ciphertext becomes the data field of a plain envelope that names the key id. The Rsa instance is
 * created on first use and reused for all later calls.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.content.pm.Signature;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.utils.Base64;
import com.briroto.android.hal.utils.Rsa;
import com.briroto.android.lib.json.JsonSerializer;

import java.security.MessageDigest;
import java.security.SecureRandom;

class RequestEncoder
{
    private static Rsa rsa = null;

    /**
     * Builds the encrypted requester envelope as a JSON string.
     */
    public static String buildRequest(Context context, String baseUrl, String apiKey, String secret)
            throws Exception
    {
        // Package request body
        GPrimitive body = CoreFactory.createPrimitive(2);
        // Only the API key and secret travel inside the encrypted data; the package, server and
        // key id in the envelope stay readable.
        body.put("requester_api_key", apiKey);
        body.put("secret", secret);

        // Package envelope
        GPrimitive envelope = CoreFactory.createPrimitive(2);
        envelope.put("requester_package", context.getPackageName());
        envelope.put("requester_server", baseUrl);
        envelope.put("requester_key_id", AccountSharingConfig.getAccountSharingName());
        envelope.put("data", encrypt(JsonSerializer.toString(body)));

        // Create JSON for packaged data
        return JsonSerializer.toString(envelope);
    }

    public static String buildIpcRequest(Context context, GPrimitive request, String[] sigHashes, String apiKey, GPrimitive invite)
        throws Exception
    {
        // Package sha1'd signature list
        GPrimitive signatures = CoreFactory.createPrimitive(1);
        // Adds one hash per signature in input order; a null sigHashes throws here, and an empty
        // array gives an empty list.
        for (int ii=0; ii<sigHashes.length; ++ii)
        {
            signatures.put(sigHashes[ii]);
        }

        // Package request body
        GPrimitive body = CoreFactory.createPrimitive(2);
        body.put("type", "ipc");
        body.put("request", request);
        body.put("requester_signatures", signatures);
        body.put("responder_package", context.getPackageName());
        body.put("responder_api_key", apiKey);
        body.put("responder_account", invite);

        // Package envelope
        GPrimitive envelope = CoreFactory.createPrimitive(2);
        envelope.put("responder_key_id", AccountSharingConfig.getAccountSharingName());
        // Only the key id is left outside the encryption; the request, signatures, responder
        // details and invite travel inside data.
        envelope.put("data", encrypt(JsonSerializer.toString(body)));

        // Create JSON for packaged data
        return JsonSerializer.toString(envelope);
    }

    /**
     * Encrypts the body with the RSA key from the account sharing configuration.
     */
    private static String encrypt(String body)
            throws Exception
    {
        if (rsa == null)
        {
            rsa = new Rsa(AccountSharingConfig.getCertificate());
        }

        return rsa.encrypt(body);
    }

    public static String generateNonce()
            throws Exception
    {
        String nonce;

        try
        {
            // 8 random bytes, b64 encoded; falls back to the current time
            SecureRandom sr;
            sr = SecureRandom.getInstance("SHA1PRNG");
            byte[] bytes = new byte[8];
            sr.nextBytes(bytes);
            nonce = Base64.encodeBytes(bytes, Base64.URL_SAFE);
        }
        catch (Throwable t)
        {
            // The fallback is the current time in milliseconds as hex; for example, 255 ms gives
            // ff.
            nonce = Long.toHexString(System.currentTimeMillis());
        }

        return nonce;
    }

    /**
     * Returns Base64 encoded SHA1 hash of each {@link Signature}
     * @param sigs package {@link Signature}s
     * @return List of SHA1 hashes
     * @throws Exception
     */
    public static String[] hashSignatures(Signature[] sigs)
            throws Exception
    {
        // Output order matches sigs; a null array throws, and an empty one yields an empty result.
        String[] ret = new String[sigs.length];
        for (int i = 0; i < sigs.length; ++i)
        {
            ret[i] = sha1Base64(sigs[i].toByteArray());
        }

        return ret;
    }

    /**
     * Returns SHA1 hash, Base64 encoded
     * @param bytes Input data
     * @return SHA1 Base64 hash of bytes
     * @throws Exception
     */
    public static String sha1Base64(byte[] bytes)
            throws Exception
    {
        // Hashes the whole array; SHA-1 gives a 20-byte digest for any input length, so equal
        // inputs always produce equal strings.
        MessageDigest msgDigest = MessageDigest.getInstance("SHA-1");
        msgDigest.update(bytes, 0, bytes.length);
        return Base64.encodeBytes(msgDigest.digest(), Base64.NO_OPTIONS);
    }
}
