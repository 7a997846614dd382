package progress.message.net.ssl;

/**
 * A source of CRLs that fills a CRLCache.
 */
public abstract class CRLStore
{
    public abstract void init() throws InvalidCRLStoreParametersException;

    public abstract void cleanup();

    public abstract void bind(CRLCache cache);

    public abstract byte[] getCRLByIssuer(String issuerName);

    public abstract byte[] getCRLByDP(String distributionPoint);
}
