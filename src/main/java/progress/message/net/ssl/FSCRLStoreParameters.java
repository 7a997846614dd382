package progress.message.net.ssl;

public class FSCRLStoreParameters
{
    private final String m_crlDir;

    /**
     * @param crlDir a folder of CRL files, or a comma-separated list of CRL files
     */
    public FSCRLStoreParameters(String crlDir)
    {
        m_crlDir = crlDir;
    }

    public String getCRLDir()
    {
        return m_crlDir;
    }
}
