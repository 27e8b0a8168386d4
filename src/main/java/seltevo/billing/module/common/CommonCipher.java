package seltevo.billing.module.common;

/**
 * Cipher for stored server credentials. This client has none: it returns null, so DBInfoManager
 * stores credentials in the plain ".auth" form and ignores ".sauth" entries.
 */
public class CommonCipher
{
    public static String cipher(String value, boolean decipher)
    {
        return null;
    }
}
