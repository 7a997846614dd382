/*
 * Checked exception, without a message, declared by CRLCache's policy setters.
 */
package progress.message.net.ssl;

public class CRLCacheUpdateException extends Exception
{
}
