/*
 * Crypto helpers for the multicast driver: AES key generation, a counter-style IV builder, raw-key
 * wrapping, and factories that map mode strings to encoder, decoder and digest objects. The
 * factories pass the key and IV bytes straight to the AES classes, which use the IV bytes as the
 * salt for their own IV derivation.
 */
package com.zalvavio.foundation.drivers.multicast.crypto;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.memory.fMemoryManager;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class fCryptoHelper
{
    /**
     * A bits value of 0 returns null. An unsupported size or a missing algorithm is logged and
     * also gives null, so callers must check the result.
     */
    public static byte[] generateNewAESKey(int bits)
    {
        if (bits==0)
        {
            return null;
        }
        try
        {
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            kgen.init(bits);
            SecretKey skey = kgen.generateKey();
            return skey.getEncoded();
        }
        catch (Exception e)
        {
            fConstants.logger.warn(e);
            return null;
        }
    }

    /**
     * Builds a 16-byte IV from random bytes. The counter goes big-endian into bytes 0-3, bytes
     * 8-14 are zeroed and byte 15 is set to 1, while bytes 4-7 stay random. For example, counter
     * 258 gives bytes 0-3 of 00 00 01 02.
     */
    protected IvParameterSpec createCtrIvForAES(int counter, SecureRandom random)
    {
        byte[] iv = fMemoryManager.getInstance().allocateBuffer(16);
        random.nextBytes(iv);

        iv[0] = (byte) (counter >> 24);
        iv[1] = (byte) (counter >> 16);
        iv[2] = (byte) (counter >> 8);
        iv[3] = (byte) (counter >> 0);

        for (int i = 0; i != 7; i++)
        {
            iv[8 + i] = 0;
        }

        iv[15] = 1;

        return new IvParameterSpec(iv);
    }
    
    /**
     * SecretKeySpec rejects a null or empty key; that error is logged and null is returned instead
     * of an exception.
     */
    protected Key produceKey(byte[] raw, String alg)
    {
        Key result = null;

        try
        {
            result = new SecretKeySpec(raw, alg);

        }
        catch (Exception e)
        {
            fConstants.logger.warn(e);
        }

        return result;
    }
    
    public static fBufferEncoder getEncoder(String mode, byte[] key, byte[] iv)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException
    {
        // The mode match ignores case; any mode other than AES returns null.
        if (mode.equalsIgnoreCase("AES"))
        {
            return new fAESEncoder(key, iv);
        }
        return null;
    }

    public static fBufferDecoder getDecoder(String mode, byte[] key, byte[] iv)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException
    {
        if (mode.equalsIgnoreCase("AES"))
        {
            return new fAESDecoder(key, iv);
        }
        // Unlike getEncoder, a non-AES mode yields a pass-through decoder rather than null.
        return new fNullDecoder();
    }
    
    public static fDigest getDigest(String mode, byte[] saltBytes) throws NoSuchAlgorithmException
    {
        // The mode match is case-sensitive. "NULL" returns null, while any unrecognised mode
        // returns an fNullDigest.
        if (mode.equals("SHA"))
        {
            return new fSHA1Digest(saltBytes);
        }
        else if (mode.equals("MD5"))
        {
            return new fMD5Digest(saltBytes);
        }
        else if (mode.equals("CRC"))
        {
            return new fCrc32Digest(saltBytes);
        }
        else if (mode.equals("NULL"))
        {
            return null;
        }
        return new fNullDigest(saltBytes);
    }
}
