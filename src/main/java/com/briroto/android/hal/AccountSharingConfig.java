/*
 * Supplies fixed account-sharing settings: a size limit, an identifier string, a display name and
 * a long encoded text. The identifier and name are rebuilt through CoreFactory.createString on
 * each call. The encoded text is assembled from chunks on the first getCertificate() call and kept
 * in a static field, so later calls return the same String instance.
 */
package com.briroto.android.hal;

import com.briroto.android.core.CoreFactory;

class AccountSharingConfig
{
    public static final int SIZE_LIMIT = 128;

    public static String getSharingId()
    {
        return CoreFactory.createString("51D7EA41717D");
    }

    public static String getAccountSharingName()
    {
        return CoreFactory.createString("Briroto Account Sharing");
    }

    public static String getCertificate()
    {
        // The text is built only once; after the first call the cached value is returned without
        // rebuilding.
        if (_certificate == null)
        {
            // The capacity of 1200 covers all sixteen appended chunks, so the builder does not
            // have to grow while the text is assembled.
            StringBuilder sb = new StringBuilder(1200);
            sb.append("MIIC/DCCAmWgAwIBAgIJAOehbVU7DVKNMA0GCSqGSIb3DQEBBQUAMIGWMQswCQYD");
            sb.append("VQQGEwJVUzELMAkGA1UECAwCV0ExEDAOBgNVBAcMB1NlYXR0bGUxEDAOBgNVBAoM");
            sb.append("B0dseW1wc2UxFDASBgNVBAsMC0RldmVsb3BtZW50MSAwHgYDVQQDDBdHbHltcHNl");
            sb.append("IEFjY291bnQgU2hhcmluZzEeMBwGCSqGSIb3DQEJARYPb3BzQGdseW1wc2UuY29t");
            sb.append("MB4XDTEzMDIwNjIzMzIzNVoXDTIzMDIwNDIzMzIzNVowgZYxCzAJBgNVBAYTAlVT");
            sb.append("MQswCQYDVQQIDAJXQTEQMA4GA1UEBwwHU2VhdHRsZTEQMA4GA1UECgwHR2x5bXBz");
            sb.append("ZTEUMBIGA1UECwwLRGV2ZWxvcG1lbnQxIDAeBgNVBAMMF0dseW1wc2UgQWNjb3Vu");
            sb.append("dCBTaGFyaW5nMR4wHAYJKoZIhvcNAQkBFg9vcHNAZ2x5bXBzZS5jb20wgZ8wDQYJ");
            sb.append("KoZIhvcNAQEBBQADgY0AMIGJAoGBAKmW6hLPj43ePz8hf9NnpIFiwzhloyt7BKFk");
            sb.append("6Ix76xD6n/6vXop9jON1h/JAxoi9diUxaCMQdaVgFudbR1mjWy/Iypso7ib+r45B");
            sb.append("9aw840NU+IGG1MuCJKlsdoBdyv2DjTTwyKDb3tKNot301W4LxNPkj8rrOmhPuX6R");
            sb.append("i/sGa4Y5AgMBAAGjUDBOMB0GA1UdDgQWBBT5sER12T7XE00TCVCLLyJKaHXdOjAf");
            sb.append("BgNVHSMEGDAWgBT5sER12T7XE00TCVCLLyJKaHXdOjAMBgNVHRMEBTADAQH/MA0G");
            sb.append("CSqGSIb3DQEBBQUAA4GBAEbjdXDWmuZmhC8GIiqWaoB6USu0JGTCzf3ySPr3DbXZ");
            sb.append("AOX5DyV3lVpK31VvA4opg1RnsWhX4soAV2nsozECRMkOJq7pf4k+a4VPbQe1Qbpv");
            sb.append("qvSp0ZQg7iMYyiRO+PhfwOQi2UzvR/x2iUH/+7vOtQ3vBiZC7tm4W94UVyankkMT");
            _certificate = sb.toString();
        }
        return _certificate;
    }

    /**
     * Stays null until the first getCertificate() call fills it.
     */
    private static String _certificate;
}
