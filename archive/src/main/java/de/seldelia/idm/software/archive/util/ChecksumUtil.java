package de.seldelia.idm.software.archive.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;

import org.apache.commons.io.IOUtils;
import org.openide.util.Exceptions;

/**
 * Utility to generate and parse SHA1 checksums.
 */
public class ChecksumUtil {

    /**
     * Generates the SHA 1 checksum of the given byte array.
     * 
     * @param data the bytes to generate the checksum of.
     * @return the generated SHA 1 checksum.
     */
    public static String generateSHA1Checksum(byte[] data) {
        StringBuilder buffer = new StringBuilder();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(data);

            byte[] mdBytes = md.digest();
            for (byte mdByte : mdBytes) {
                // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1,
                // giving exactly two digits per byte. For example 0x0a becomes 266, then "10a",
                // then "0a". If the digest fails, the result is an empty string.
                buffer.append(Integer.toString((mdByte & 0xff) + 0x100, 16).substring(1));
            }
        } catch (Exception ex) {
            Exceptions.printStackTrace(ex);
        }

        return buffer.toString();
    }

    /**
     * Generates the SHA 1 checksum of the given file.
     * 
     * @param file the file to generate the checksum of.
     * @return the generated SHA1 checksum.
     */
    public static String generateSHA1Checksum(File file) {
        FileInputStream fStream = null;
        ByteArrayOutputStream bOut = null;
        try {
            fStream = new FileInputStream(file);
            
            bOut = new ByteArrayOutputStream();
            int input;
            // Reads the whole file into memory one byte at a time before hashing.
            while ((input = fStream.read()) != -1) {
                bOut.write(input);
            }

            byte[] bytes = bOut.toByteArray();
            return generateSHA1Checksum(bytes);
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        } finally {
            IOUtils.closeQuietly(fStream);
            IOUtils.closeQuietly(bOut);
        }
        // Reached only after an IOException, so callers must handle null.
        return null;
    }
    
    /**
     * Parses a given *.sha1 file to extract the sha1 checksum.
     * 
     * @param file the sha1 file containing the checksum
     * @return the checksum, or an empty string if it could not be parsed
     */
    public static String parseSHA1Checksum(File file) {
        FileReader reader = null;
        BufferedReader bf = null;
        StringBuilder builder = new StringBuilder();
        
        try {
            reader = new FileReader(file);
            bf = new BufferedReader(reader);
            final String checksumStr = bf.readLine();
            // Takes the first line up to its first space, e.g. "abc123 bundle.zip" gives "abc123".
            // A missing line throws here, and the result is an empty string. A line without a space
            // holds only the checksum and is taken whole.
            builder.append(checksumStr.split(" ", 2)[0]);
        } catch (Exception ex) {
            Exceptions.printStackTrace(ex);
        } finally {
            IOUtils.closeQuietly(reader);
        }
        
        return builder.toString();
    }
}
