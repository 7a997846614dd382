package progress.message.net.ssl;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The parsed CRLs of the stores, kept by issuer name (RFC 2253 form), and the cache's policies.
 */
public class CRLCache
{
    private final Hashtable m_crlByIssuer = new Hashtable();
    private final Vector m_policies = new Vector();
    private boolean m_debug = false;

    /**
     * Parses one CRL (DER or PEM) and keeps it. Returns its issuer's name, or null when the bytes
     * hold no CRL.
     */
    public synchronized String populate(byte[] crlData)
    {
        X509CRL crl = parse(crlData);
        if (crl == null)
            return null;
        String issuer = crl.getIssuerX500Principal().getName();
        m_crlByIssuer.put(issuer, crl);
        if (m_debug)
            System.out.println("Cached CRL from " + issuer);
        return issuer;
    }

    public String getIssuerName(byte[] crlData)
    {
        X509CRL crl = parse(crlData);
        return crl == null ? null : crl.getIssuerX500Principal().getName();
    }

    public synchronized void reset()
    {
        m_crlByIssuer.clear();
    }

    public synchronized void init(CRLCachePolicy[] policies) throws CRLCacheUpdateException
    {
        m_policies.clear();
        for (int i = 0; i < policies.length; i++)
            m_policies.add(policies[i]);
    }

    public synchronized void addPolicy(CRLCachePolicy policy) throws CRLCacheUpdateException
    {
        m_policies.add(policy);
    }

    public void setDebug(boolean on)
    {
        m_debug = on;
    }

    private static X509CRL parse(byte[] crlData)
    {
        try
        {
            return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(crlData));
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
