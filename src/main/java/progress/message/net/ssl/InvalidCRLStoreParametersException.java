/*
 * Checked exception, with a message, that a CRLStore's init throws.
 */
package progress.message.net.ssl;

public class InvalidCRLStoreParametersException extends Exception
{
    public InvalidCRLStoreParametersException(String message)
    {
        super(message);
    }
}
