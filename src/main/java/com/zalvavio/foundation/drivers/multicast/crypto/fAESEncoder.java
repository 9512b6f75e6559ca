/*
 * Encrypts multicast buffers with AES as the counterpart of fAESDecoder. It uses the same key
 * wrapping, the same transformation from fMulticastConfig and the same salt-to-IV derivation, so a
 * decoder built from the same key and salt can read its output.
 */
package com.zalvavio.foundation.drivers.multicast.crypto;

import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.memory.fMemoryManager;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

public class fAESEncoder extends fBufferEncoder
{
    private Cipher myCipher;

    public fAESEncoder(byte[] keyBytes, byte[] saltBytes) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException
    {
        changeKey(keyBytes, saltBytes);
    }
    
    public void changeKey(byte[] keyBytes, byte[] saltBytes) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException
    {
        Key key = produceKey(keyBytes, "AES");
        this.myCipher = Cipher.getInstance(fMulticastConfig.sEncryptionAESEncryptionPadding);

        byte[] iv = fMemoryManager.getInstance().allocateBuffer(16);
        // Same IV derivation as the decoder; changing it on one side only makes the two sides
        // produce different IVs.
        for(int i=0;i<(saltBytes.length*4);i++)
        {
            iv[i%iv.length] ^= saltBytes[i%saltBytes.length];
        }
        IvParameterSpec paramSpec = new IvParameterSpec(iv);
        // Mode 1 is Cipher.ENCRYPT_MODE.
        this.myCipher.init(1, key, paramSpec);
    }


    /**
     * Encrypts len bytes starting at off. doFinal resets the cipher, so each call starts over with
     * the same IV.
     */
    public byte[] encode(long seq, byte[] buf, int off, int len) throws IllegalBlockSizeException, BadPaddingException
    {
        byte[] tmp2 = this.myCipher.doFinal(buf, off, len);
        return tmp2;
    }

    /**
     * Encrypts the whole array, following the same reset-per-call rule as the offset form.
     */
    @Override
    public byte[] encode(long sequence, byte[] dataArray) throws IllegalBlockSizeException, BadPaddingException
    {
        byte[] cipherText = myCipher.doFinal(dataArray);
        return cipherText;
    }
}
