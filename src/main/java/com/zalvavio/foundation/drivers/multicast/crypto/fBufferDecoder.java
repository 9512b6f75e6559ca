package com.zalvavio.foundation.drivers.multicast.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Decrypts the payload of multicast packets with a shared key and salt.
 */
public abstract class fBufferDecoder extends fCryptoHelper {

	/**
	 * Replaces the key and salt.
	 * @param keyBytes the raw key
	 * @param saltBytes the salt the initial vector is made from
	 */
	public abstract void changeKey(byte[] keyBytes, byte[] saltBytes) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException;

	/**
	 * @param seq the packet's sequence number
	 * @param buf the cipher text, from offset 0
	 * @param len its length
	 * @return the plain bytes
	 */
	public abstract byte[] decode(long seq, byte[] buf, int len) throws IllegalBlockSizeException, BadPaddingException;
}
