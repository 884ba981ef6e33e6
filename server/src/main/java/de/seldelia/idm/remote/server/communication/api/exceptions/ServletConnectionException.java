package de.seldelia.idm.remote.server.communication.api.exceptions;

/**
 * Checked connection failure that can also carry an HTTP status code and status text.
 */
public class ServletConnectionException extends Exception
{
    /**
     * Reason keys meant to be passed as the message. This class never reads them, so their string
     * values are the whole contract.
     */
    public static final String BAD_STATUS_CODE = "BadStatusCode";
    public static final String HTTP_ERROR = "HttpError";
    public static final String NO_SERVER_FOUND = "NoServerFound";
    public static final String OBJECT_RESPONSE_ERROR = "ObjectResponseError";
    public static final String OBJECT_CLASS_ERROR = "ObjectClassError";
    public static final String TIME_OUT = "TimeOut";
    public static final String SSL_HANDSHAKE_ERROR = "SslHandshakeError";
    public static final String CONNECT_ERROR = "ConnectError";
    public static final String UNKNOWN_EXCEPTION = "UnknownException";

    //~ Instance fields --------------------------------------------------------------------------------------------

    private int statusCode = -1;
    /**
     * Status code -1 and empty text remain unless the three-argument constructor is used. So -1
     * marks an exception built without a status.
     */
    private String statusText = "";

    //~ Constructors -----------------------------------------------------------------------------------------------

    /**
     * Creates a new instance of ServletConnectionException
     * 
     * @param message
     */
    public ServletConnectionException(final String message)
    {
        super(message);
    }

    /**
     * Creates a new instance of ServletConnectionException
     * 
     * @param message
     * @param cause
     */
    public ServletConnectionException(final String message, final Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Creates a new instance of ServletConnectionException
     * 
     * @param message
     * @param code
     * @param text
     */
    public ServletConnectionException(final String message, final int code, final String text)
    {
        // Only this constructor sets the status. text is stored as given, so getStatusText can
        // return null despite the empty default.
        super(message);
        statusCode = code;
        statusText = text;
    }

    //~ Methods ----------------------------------------------------------------------------------------------------

    /**
     * @return the statusCode
     */
    public int getStatusCode()
    {
        return statusCode;
    }

    /**
     * @return the statusText
     */
    public String getStatusText()
    {
        return statusText;
    }
}
