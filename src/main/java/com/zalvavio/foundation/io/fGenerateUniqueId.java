package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fBaseTransportObject;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.zip.CRC32;

public class fGenerateUniqueId {
	private static SecureRandom sSecureRandom = null;
	
	/**
	 * Generate a unique long for a fBaseTransportObject object
	 * @param obj
	 * @return
	 */
	public static long generate(fBaseTransportObject obj) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(100);
			// A plain uncompressed stream is used, so the id depends only on the object's
			// serialized bytes.
			fEventOutputStream eos = new fEventOutputStream(baos);
			obj.writeExternal(eos);
			eos.flush();
			
			CRC32 crc = new CRC32();
			byte[] arr = baos.toByteArray();
			crc.update(arr);
			// The first 32-bit CRC shifted left 24 occupies bits 24..55. For example, a CRC of 0x1
			// becomes 0x1000000.
			long result = (crc.getValue()<<24);
			
			//Feed the data again in reverse order for extra spread
			for(int i=arr.length;i!=0;i--) {
				// The CRC keeps its state, so this second value covers the bytes forward then
				// reversed and overlaps bits 24..31 when added.
				crc.update(arr[i-1]);
			}
			baos.reset();
			result += crc.getValue();
			return result;

		} catch (Exception e) {
			//Fall back to the current time
			return System.currentTimeMillis();
		}
	}
	
	/**
	 * Generate a random int; the generator is seeded from the given String on first use
	 * @param uniqueString
	 * @return int 
	 */
	public static int generate(String uniqueString) {
		// Only the first string ever seeds the generator; later strings are ignored.
		if (sSecureRandom == null) {
			sSecureRandom = new SecureRandom(fStringByteConverter.convert(uniqueString));
		}
		
		// The result is always in 0..Integer.MAX_VALUE-1, never negative.
		return sSecureRandom.nextInt(Integer.MAX_VALUE);
	}
}
