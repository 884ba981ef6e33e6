package de.seldelia.idm.software.archive.api;

/**
 * Implemented by the Read.groovy script of an Infoman EFM bundle: turns a stored read response
 * into "key:value", which becomes the write command AT&lt;key&gt;=&lt;value&gt;.
 */
public interface InfomanEFMRead {

	/**
	 * @param cmd the text of the line before its first ':', or null
	 * @param readResponse the stored line
	 */
	String processCommandReadResponse(String cmd, String readResponse);
}
