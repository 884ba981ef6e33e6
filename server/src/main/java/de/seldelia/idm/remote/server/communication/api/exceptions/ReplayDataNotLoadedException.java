package de.seldelia.idm.remote.server.communication.api.exceptions;

/**
 * Checked exception for replay data that has not been loaded, so callers must catch or declare it.
 * Every constructor passes its arguments to Exception unchanged.
 */
public class ReplayDataNotLoadedException extends Exception
{
    /**
     * A fixed serial version keeps serialized instances readable. Changing it makes previously
     * serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = -4889620089912706556L;

    //~ Constructors -----------------------------------------------------------------------------------------------

    /**
     * Creates a new instance of ReplayDataNotLoadedException
     */
    public ReplayDataNotLoadedException()
    {
    }

    /**
     * Creates a new instance of ReplayDataNotLoadedException
     * 
     * @param message the message to be set
     */
    public ReplayDataNotLoadedException(final String message)
    {
        super(message);
    }

    /**
     * Creates a new instance of ReplayDataNotLoadedException
     * 
     * @param cause the cause to be set
     */
    public ReplayDataNotLoadedException(final Throwable cause)
    {
        super(cause);
    }

    /**
     * Creates a new instance of ReplayDataNotLoadedException
     * 
     * @param message the message to be set
     * @param cause the cause to be set
     */
    public ReplayDataNotLoadedException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
