/*
 * The constructor decodes the certificate text, parses it as X.509 and keeps only its public key.
 * encrypt then uses that key for each call.
 */
package com.briroto.android.hal.utils;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;

/**
 * Encrypts with the public key of an X.509 certificate given as Base64 text.
 */
public class Rsa
{
    public Rsa(String certificate) throws Exception
    {
        // Invalid Base64 gives null here, and the stream constructor below then throws, so the
        // constructor fails.
        byte[] der = Base64.decode(certificate);
        _key = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der)).getPublicKey();
    }

    /**
     * RSA with PKCS#1 padding over the UTF-8 bytes of the text, returned as Base64.
     */
    public String encrypt(String text) throws Exception
    {
        // A new Cipher on each call means no cipher state is shared between calls.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, _key);
        // PKCS#1 padding limits the input to the key size in bytes minus 11, for example 245 bytes
        // for a 2048-bit key; longer text makes doFinal throw.
        return Base64.encodeBytes(cipher.doFinal(text.getBytes("UTF-8")));
    }

    private final PublicKey _key;
}
