/*
 * Fetches CRLs from LDAP through JNDI, using a primary server and an optional backup. init
 * requires the primary parameters to be set, checks that simple-auth settings name a user and
 * password, then opens and closes one connection to prove a server answers. getCRLByDP opens its
 * own context for each lookup and reads the CRL attribute of the named entry. It prefers the
 * binary-tagged attribute and falls back to the plain one. connect tries the primary first on
 * every call and turns to the backup only after the primary fails.
 */
package progress.message.net.ssl;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import progress.message.zclient.SessionConfig;

/**
 * LDAP based CRL store.
 * 
 */
public class LDAPCRLStore extends CRLStore
{
    /**
     * Fixed from the parameters class when this class loads.
     */
    private static final boolean DEBUG = LDAPCRLStoreParameters.DEBUG;
    
    /**
     * Values for JNDI's SECURITY_AUTHENTICATION: no authentication, simple bind, and the SASL
     * EXTERNAL mechanism.
     */
    public static final String JNDI_LDAP_AUTH_NONE = "none";
    public static final String JNDI_LDAP_AUTH_SIMPLE = "simple";
    public static final String JNDI_LDAP_AUTH_EXTERNAL = "EXTERNAL";
    
    private LDAPCRLStoreParameters m_primaryConfig = null;
    private LDAPCRLStoreParameters m_backupConfig = null;
    
    public void setPrimaryCRLStoreParameters( LDAPCRLStoreParameters storeConfig )
    {
        if (DEBUG)
        {
            System.out.println( "Primary LDAP config: " + storeConfig );
        }
        
        m_primaryConfig = storeConfig;
    }
    
    public void setBackupCRLStoreParameters( LDAPCRLStoreParameters storeConfig )
    {
        if (DEBUG)
        {
            System.out.println( "Backup LDAP config: " + storeConfig );
        }
        
        m_backupConfig = storeConfig; 
    }
  
    CRLCache m_cache = null;
    boolean m_init = false;
    
    public void init() throws InvalidCRLStoreParametersException
    {   
        // auth type 2 is simple authentication and needs a user and password
        if ((m_primaryConfig.getAuthType()==2) &&
            ((m_primaryConfig.getPrincipal()==null) || (m_primaryConfig.getCredentials()==null)))
        {
            throw new InvalidCRLStoreParametersException( prAccessor.getString( "LDAP_CONFIG_ERROR_NO_USER_PASSWORD" ) + m_primaryConfig.getURL());
        } 
        
        // The backup is optional and is only validated when set.
        if (m_backupConfig!=null) 
        {
	        if ((m_backupConfig.getAuthType()==2) && 
	            ((m_backupConfig.getPrincipal()==null) || (m_backupConfig.getCredentials()==null)))
	        {
	            throw new InvalidCRLStoreParametersException( prAccessor.getString( "LDAP_CONFIG_ERROR_NO_USER_PASSWORD" ) + m_backupConfig.getURL() );
	        }
        }
        
        try
        {
        	SessionConfig.logMessage( prAccessor.getString( "LDAP_SERVER_INFO_CONNECTING" ) + m_primaryConfig.getURL(), SessionConfig.getLevelInfo() );
        	// Only checks that a server answers. The context is closed at once, and each
        	// getCRLByDP opens its own.
        	connect().close();
        }
        catch (NamingException ex)
        {
        	// Failure on both servers becomes a configuration exception. The JNDI detail is
        	// dropped.
        	throw new InvalidCRLStoreParametersException(prAccessor.getString("LDAP_SERVERS_UNREACHABLE_ERROR"));
        }
        
                
        // The cache is cleared only after the connection check succeeds.
        if (m_cache != null)
        {
            m_cache.reset();
        }
    }
    
    public synchronized void cleanup()
    {
    	if( m_cache == null)
    	{
    		return;
    	}
        m_cache.reset();
    }
     
    public synchronized void bind( CRLCache cache )
    {
        m_cache = cache;

        if ( DEBUG )
        {
        	// DEBUG can only turn cache debugging on here, never off.
        	m_cache.setDebug( true );
        }
    } 
    
    public byte[] getCRLByIssuer( String issuerName )
    {
       throw new RuntimeException( "Not implemented." );
    }
     
    public byte[] getCRLByDP( String distributionPoint )
    {   
        if (DEBUG)
        {
            System.out.println("Retrieving CRL from " + distributionPoint );
        } 
        DirContext ctx = null;
        try  
        { 
            ctx = connect();
            // distributionPoint is used as the DN of the entry whose attributes are read.
            Attributes attrs = ctx.getAttributes( distributionPoint );
            int size = attrs.size();
            
            if (DEBUG)
            {
                System.out.println("Total number of attributes from " + "DirContext.getAttributes(" + distributionPoint + ") = " + size );
                int i = 0;
                NamingEnumeration iter = attrs.getIDs();
                while ( iter.hasMore() )
                {
                	System.out.println("attributes[" + i++ + "]: " + iter.next() );
                }
            }
            
            Attribute crlAttr = null;
            if( size>0 ) 
            {
            	// The binary-tagged name is tried first. The plain name is tried only if that
            	// finds nothing, and null is returned if neither exists.
            	String attrName = "certificateRevocationList;binary";
            	crlAttr = attrs.get( attrName );
            	
            	if ( crlAttr==null )
            	{
            		if ( DEBUG )
            		{
            			System.out.println("CRL attribute \"" + attrName + "\" not found, try again w/o the binary option..." );
            		}
            		
            		attrName = "certificateRevocationList";
            		crlAttr = attrs.get( attrName );
            	}
            	
            	if ( crlAttr==null )
            	{
            		if ( DEBUG )
            		{
            			System.out.println("Failed to obtain the CRL attribute from " + distributionPoint );
            		}
            		
            		return null;
            	}
            }
            
            // An entry with no attributes arrives here with crlAttr null. The NullPointerException
            // thrown below is not a NamingException, so it reaches the caller after the finally
            // block closes the context.
            if (crlAttr == null)
            {
            	throw new NullPointerException( "'crlAttr' is null at " + LDAPCRLStore.class.getName() + ".getCRLByDP(String distributionPoint)");
            }
            
            // Only the attribute's first value is taken, cast to byte[]. A null value is returned
            // as null.
            byte[] crl = (byte[])crlAttr.get();
            if ( DEBUG && crl == null)
            {
            	System.out.println("Empty (null) CRL from " + distributionPoint );
            }
            
            return crl;
        }

        catch (NamingException ex)
        {
            if (DEBUG)
            {
                System.out.println("Failed to retrieve CRL using DN " + distributionPoint + " : " + ex.getMessage() );
            }
            // Naming failures return null, including both servers being unreachable in connect.
            return null;
        }    
        finally
        {
            if (ctx != null)
            {
                try
                {
                    // Each lookup closes the context it opened, and close errors are ignored.
                    ctx.close();
                }
                catch (NamingException ex) { }
            }
        }
    }
    
    private DirContext connect() throws NamingException
    {
        try 
        {
            return connect( m_primaryConfig );
        }
        catch ( NamingException ex )
        {
            SessionConfig.logMessage( prAccessor.getString( "LDAP_SERVER_INFO_CONNECT_ERROR" ) + m_primaryConfig.getURL(), SessionConfig.getLevelWarning() );
            
            if ( m_backupConfig == null )
            {
                // Without a backup, the primary's exception propagates.
                throw ex;
            }
            
            try 
            {
                SessionConfig.logMessage( prAccessor.getString( "LDAP_SERVER_INFO_CONNECTING" ) + m_backupConfig.getURL() , SessionConfig.getLevelInfo() );
                return connect( m_backupConfig ); 
            }
            
            catch ( NamingException ex2 )
            {
                SessionConfig.logMessage( prAccessor.getString( "LDAP_SERVER_INFO_CONNECT_ERROR" ) + m_backupConfig.getURL() , SessionConfig.getLevelSevere() );
                // The backup's exception is the one rethrown, and the primary's is lost. The
                // primary is logged as a warning and the backup as severe.
                throw ex2;
            }
        } 
    }
    
    private DirContext connect( LDAPCRLStoreParameters configuration ) throws NamingException
    {
        Hashtable env = new Hashtable();
        env.put( Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory" );

        env.put( Context.PROVIDER_URL , configuration.getURL() );
        if (configuration.getProtocol() != null)
        {
            env.put( Context.SECURITY_PROTOCOL, configuration.getProtocol() );
            // Setting a protocol also calls populateSSLProperties on the parameter object before
            // the context is built.
            configuration.populateSSLProperties();
        }
        
        // auth types: 1 = none, 2 = simple, 3 = external
        if (configuration.getAuthType() == 1 )
        {
            env.put(Context.SECURITY_AUTHENTICATION, JNDI_LDAP_AUTH_NONE);
        }
        else if ( configuration.getAuthType() == 2 )
        {
            env.put(Context.SECURITY_AUTHENTICATION, JNDI_LDAP_AUTH_SIMPLE);
            env.put( Context.SECURITY_PRINCIPAL, configuration.getPrincipal() );
            env.put( Context.SECURITY_CREDENTIALS, configuration.getCredentials() );
        }
        else if ( configuration.getAuthType() == 3 )
        {
            // An auth type outside 1 to 3 sets no SECURITY_AUTHENTICATION, leaving the provider's
            // default.
            env.put(Context.SECURITY_AUTHENTICATION, JNDI_LDAP_AUTH_EXTERNAL); 
        }
        
        // Constructing the context is what contacts the server, so connection failures surface
        // here as a NamingException.
        return new InitialDirContext( env );
    }
}
