/*
 * Pass-through decoder that getCryptoHelper's getDecoder returns for non-AES modes: key changes
 * are ignored and decode hands back its input unchanged.
 */
package com.zalvavio.foundation.drivers.multicast.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class fNullDecoder extends fBufferDecoder
{
    public fNullDecoder() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException
    {
        
    }

    public void changeKey(byte[] keyBytes, byte[] saltBytes) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException
    {
        
    }

    public byte[] decode(long seq, byte[] buf, int len) throws IllegalBlockSizeException, BadPaddingException
    {
        // Returns the same array, not a copy, and ignores len, so callers see the whole buffer.
        return buf;
    }
}
