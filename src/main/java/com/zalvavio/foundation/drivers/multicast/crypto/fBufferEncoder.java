package com.zalvavio.foundation.drivers.multicast.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Encrypts the payload of multicast packets with a shared key and salt.
 */
public abstract class fBufferEncoder extends fCryptoHelper {

	/**
	 * Replaces the key and salt.
	 * @param keyBytes the raw key
	 * @param saltBytes the salt the initial vector is made from
	 */
	public abstract void changeKey(byte[] keyBytes, byte[] saltBytes) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException;

	/**
	 * @param seq the packet's sequence number
	 * @param buf the buffer
	 * @param off the first byte to encrypt
	 * @param len how many bytes to encrypt
	 * @return the cipher text
	 */
	public abstract byte[] encode(long seq, byte[] buf, int off, int len) throws IllegalBlockSizeException, BadPaddingException;

	/**
	 * @param sequence the packet's sequence number
	 * @param dataArray the bytes to encrypt
	 * @return the cipher text
	 */
	public abstract byte[] encode(long sequence, byte[] dataArray) throws IllegalBlockSizeException, BadPaddingException;
}
