/*
 * Decrypts multicast buffers with AES, using a key and an IV derived from the given salt. The
 * cipher transformation comes from fMulticastConfig, and changeKey rebuilds the cipher each time
 * it runs.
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

public class fAESDecoder extends fBufferDecoder
{
    private Cipher myCipher;

    public fAESDecoder(byte[] keyBytes, byte[] saltBytes) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException
    {
        changeKey(keyBytes, saltBytes);
    }

    
    public void changeKey(byte[] keyBytes, byte[] saltBytes) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException
    {
        // produceKey wraps the raw bytes as an AES key spec.
        Key key = produceKey(keyBytes, "AES");
        this.myCipher = Cipher.getInstance(fMulticastConfig.sEncryptionAESEncryptionPadding);

        byte[] iv = fMemoryManager.getInstance().allocateBuffer(16);
        // Folds the salt into the 16-byte IV by XORing salt bytes cyclically for four times the
        // salt length. fAESEncoder uses the same steps, so both sides get the same IV from the
        // same salt. An empty salt runs the loop zero times.
        for(int i=0;i<(saltBytes.length*4);i++)
        {
            iv[i%iv.length] ^= saltBytes[i%saltBytes.length];
        }
        IvParameterSpec paramSpec = new IvParameterSpec(iv);
        // Mode 2 is Cipher.DECRYPT_MODE.
        this.myCipher.init(2, key, paramSpec);
    }


    public byte[] decode(long seq, byte[] buf, int len) throws IllegalBlockSizeException, BadPaddingException
    {
        // doFinal returns the cipher to its initialised state, so each buffer is decrypted
        // independently with the same IV. Only bytes from index 0 up to len are read.
        byte[] tmp2 = this.myCipher.doFinal(buf, 0, len);
        return tmp2;
    }

}
