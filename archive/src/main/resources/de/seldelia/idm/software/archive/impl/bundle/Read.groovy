import de.seldelia.idm.software.archive.api.InfomanEFMRead

/**
 * Read script of Infoman EFM 1.0.0: the stored read responses are already "key:value".
 */
class Read implements InfomanEFMRead {

    String processCommandReadResponse(String cmd, String readResponse) {
        return readResponse
    }
}
