package progress.message.net.ssl;

/**
 * Where and how LDAPCRLStore reaches one LDAP server.
 */
public class LDAPCRLStoreParameters
{
    public static boolean DEBUG = false;

    private final String m_url;
    private final int m_authType;
    private final String m_principal;
    private final String m_credentials;
    private final String m_protocol;
    private String m_trustStore = null;
    private String m_trustStorePassword = null;

    /**
     * @param authType 1 none, 2 simple, 3 external
     * @param protocol the security protocol, such as "ssl", or null for plain LDAP
     */
    public LDAPCRLStoreParameters(String url, int authType, String principal, String credentials, String protocol)
    {
        m_url = url;
        m_authType = authType;
        m_principal = principal;
        m_credentials = credentials;
        m_protocol = protocol;
    }

    public void setTrustStore(String trustStore, String password)
    {
        m_trustStore = trustStore;
        m_trustStorePassword = password;
    }

    public String getURL()
    {
        return m_url;
    }

    public int getAuthType()
    {
        return m_authType;
    }

    public String getPrincipal()
    {
        return m_principal;
    }

    public String getCredentials()
    {
        return m_credentials;
    }

    public String getProtocol()
    {
        return m_protocol;
    }

    /**
     * Hands the trust store to JSSE, whose default socket factory the JNDI LDAP provider uses.
     */
    public void populateSSLProperties()
    {
        if (m_trustStore != null)
        {
            System.setProperty("javax.net.ssl.trustStore", m_trustStore);
            if (m_trustStorePassword != null)
                System.setProperty("javax.net.ssl.trustStorePassword", m_trustStorePassword);
        }
    }

    public String toString()
    {
        return m_url;
    }
}
