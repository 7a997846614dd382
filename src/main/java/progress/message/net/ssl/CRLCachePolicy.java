package progress.message.net.ssl;

/**
 * A policy that a CRLCache keeps.
 */
public interface CRLCachePolicy
{
}
