package de.seldelia.idm.remote.server.services;

import de.seldelia.util.ByteUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * generates SHA-1 sums using MessageDigest from java.security
 */
public class ShaSumGenerator {
	
	private static final Logger log = Logger.getLogger(ShaSumGenerator.class.getName());
	
	/**
	 * generates and returns the SHA-1 sum from a given string
	 * @param input (the string from which the SHA sum is to be generated)
	 * @return the SHA sum of the given string
	 */
	public static String plainStringToSHA1(String input) {
		// getBytes uses the platform default charset, so the same string can hash differently on
		// systems with different default encodings.
		return createSHA1Sum(input.getBytes());
	}

	/**
	 * generates and returns the SHA-1 sum of the given byte array
	 * @param bytes (the byte array from which the SHA sum is to be generated)
	 * @return the SHA sum of the given byte array
	 */
	public static String createSHA1Sum(byte[] bytes) {
		MessageDigest md = null;
		byte[] byteHash = null;
		try {
			md = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			log.log(Level.SEVERE, "NoSuchAlgorithmException caught!", e);
		}
		md.reset();
		md.update(bytes);
		// SHA-1 always yields a 20-byte digest, whatever the input length.
		byteHash = md.digest();

		return ByteUtil.toHexString(byteHash);
	}

}
