/*
 * Stores CRLs read from a folder, or from a comma-separated list of files, named by the
 * parameters. init reads every loadable entry into a name-to-bytes map. bind, or init when a cache
 * is already bound, passes the cache policies and then each CRL to the CRLCache, and records
 * issuer-to-file and file-to-issuer maps from the issuer names the cache returns. init must run
 * before bind, since populateCache reads the map init creates. Lookups by issuer reread the mapped
 * file or scan unmapped ones.
 */
package progress.message.net.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * File system based CRL store.
 * 
 */
public class FSCRLStore extends CRLStore
{
    /**
     * Static, so setDebug switches output for every instance at once. It starts on.
     */
    private static boolean DEBUG = true;
    
    public static void setDebug( boolean on )
    {
        DEBUG = on;
    }
    
    /**
     * Holds either a folder path or a comma-separated list of file paths.
     */
    private String m_crlDir = null;
    
    // map file name to byte[]
    private Hashtable m_crlByFile = null;
    
    // map cert DN to filename
    private Hashtable m_fileByDn = null;
    /**
     * Filled with the file-to-issuer entries only for CRLs the cache accepted. The lookup scan
     * uses it to skip files already known.
     */
    private Hashtable m_dnByFile = null;
    
    private FSCRLStoreParameters m_params = null;
    
    public FSCRLStore( FSCRLStoreParameters params )
    {
    	m_params = params;
    }
 
    CRLCache m_cache = null;
    Vector m_policies = null;
    /**
     * Set at the start of init, before any file is read.
     */
    boolean m_init = false;
    
    public void init() throws InvalidCRLStoreParametersException
    {
         m_init = true;
         m_crlDir = m_params.getCRLDir();
                           
         m_crlByFile = new Hashtable();
         m_fileByDn = new Hashtable();
         m_dnByFile = new Hashtable(); 
         
         if (DEBUG)
         {
        	 System.out.println("Loading CRL(s) from " + m_crlDir);
         }
            
         String crls[] = null;
         File crlDir = new File( m_crlDir ); 
         // For a folder, list gives bare names, which loadCRL later resolves against m_crlDir.
         if (crlDir.isDirectory())
         {
        	 crls = crlDir.list();
         }
         else
         {
        	 // StringTokenizer drops empty tokens but does not trim them. For example, "a.crl,,
        	 // b.crl" gives "a.crl" and " b.crl".
        	 StringTokenizer st = new StringTokenizer( m_crlDir, "," );
        	 Vector tmp = new Vector();
        	 while (st.hasMoreTokens())
        	 {
        		 tmp.add(st.nextToken());
        	 }
 	         crls = new String[tmp.size()];
 	         tmp.copyInto(crls);
         }                                
         for ( int i=0; i<crls.length; i++ )
         {
         	 File crl = new File(crls[i]);
             byte[] crlData = null;
             // Directory entries are skipped. A file that fails to load comes back null and is
             // left out of the map.
             if (!crl.isDirectory())
             {
                crlData = loadCRL(crl); 
             }                             
             if ( crlData != null ) 
             {
                  m_crlByFile.put( crls[i], crlData );
             }
         }
                  
         if (DEBUG)
         {
         	System.out.println(m_crlByFile.size() + " CRL(s) loaded in total.");
         }
         
         // Re-running init while a cache is bound clears it and repopulates from the freshly read
         // files.
         if (m_cache != null)
         {
        	 m_cache.reset();
        	 populateCache();
         }
    }
    
    public synchronized void cleanup()
    {
    	if( m_cache == null)
    	{
    		return;
    	}
        // Only the cache is cleared. The loaded bytes and issuer maps are kept.
        m_cache.reset();
    }

    public void addCachePolicy(CRLCachePolicy policy)
    {
    	if ( m_policies == null )
    	{
    		m_policies = new Vector();
    	}
    	
    	// Policies are kept so that every later populateCache passes them to the cache.
    	m_policies.add(policy);
    	
    	if (getCache() != null)
    	{
    	    try
    	    {
                // If a cache is already bound, the policy is also added to it now. An update
                // failure is printed, not thrown.
                getCache().addPolicy(policy);
            }
            catch (CRLCacheUpdateException ex)
            {
                ex.printStackTrace();
            }
    	}
    }
 
    public void bind( CRLCache cache )
    {
    	m_cache = cache;
    	        
        // Needs init to have run first, since populateCache iterates m_crlByFile.
        populateCache();    
    }
    
    private void populateCache()
    {
        if (m_policies != null)
        {
            try 
            {
                // Policies go to the cache before any CRL, and an init failure is printed while
                // population still goes on.
                m_cache.init((CRLCachePolicy[])m_policies.toArray(new CRLCachePolicy[m_policies.size()]));
            }
            catch (CRLCacheUpdateException ex)
            {
                ex.printStackTrace();
            }
        }
             
        Iterator keys = m_crlByFile.keySet().iterator();
        while (keys.hasNext()) 
        {
            String crl = (String)keys.next();
            String issuerName = m_cache.populate((byte[]) m_crlByFile.get(crl) ); 
            // A null issuer means the cache did not take the CRL, so no mapping is made and later
            // lookups for it take the scanning path.
            if (issuerName != null)
            {
                if (DEBUG)
                {
                    System.out.println("CRL from " + issuerName + " is added to cache.");
                }
                // If two files carry the same issuer, the later one in Hashtable order replaces
                // the file mapping, and that order is not fixed.
                m_fileByDn.put( issuerName, crl ); 
                m_dnByFile.put( crl, issuerName );
            }                                                                                   
        }   
    }
    
    public CRLCache getCache()
    {
        return m_cache;
    }
    
    public byte[] getCRLByIssuer( String issuerName )
    {
        if (DEBUG)
        {
            System.out.println("Retrieving CRL issued by " + issuerName);
        }
        
        String crl = (String)m_fileByDn.get( issuerName );
        if ( crl != null )
        {
            // Rereads the file from disk on each call rather than returning the bytes from init,
            // so edits are seen. An unreadable file gives null.
            return loadCRL(new File(crl));
        }
        else 
        {
            // we need to dynamically load the CRL cache
            // we need to read, decode all CRLs that aren't
            // yet known for this CRL provider
            String crlFiles[] = new File(m_crlDir).isDirectory() ? new File(m_crlDir).list() : m_crlDir.split(",");
            
            // Scans the folder's files, or the listed ones, not yet mapped and returns the first
            // one whose issuer matches. The match is not added to the maps, so the next lookup
            // scans again.
            for (int i= 0; i<crlFiles.length; i++)
            {
                // split(",") keeps empty entries, unlike init. "a,,b" yields an empty name, which
                // loadCRL fails on and which is then skipped.
                if (!m_dnByFile.containsKey(crlFiles[i]))
                {
                    byte[] crlData = loadCRL(new File(crlFiles[i]));
                    if (crlData != null)
                    {
                        // Needs a bound cache to decode the issuer name.
                        String testName = getCache().getIssuerName(crlData);
                        if (DEBUG && testName != null)
                        {
                        	System.out.println("Found CRL issued by " + testName);
                        }
                        
                        if (testName != null && testName.equals(issuerName))
                        {
                            if (DEBUG)
                            {
                            	System.out.println("Returning CRL issued by " + testName);
                            }
                            return crlData;
                        }
                    }
                }
            }
        }
         
        if (DEBUG)
        {
            System.out.println("Failed to locate CRL issued by " + issuerName);
        }
        
        return null;
    }
    
	@Override
	public byte[] getCRLByDP(String distributionPoint)
	{
        // The distribution point is used as an issuer key, so it only matches a CRL whose issuer
        // name, as the cache reports it, is the same string.
        return getCRLByIssuer(distributionPoint);
	}

    private byte[] loadCRL( File crlFile ) 
    {
        FileInputStream inputStream = null;
        try
        {
            // Names are resolved against m_crlDir when it is a folder; listed paths are used as
            // they are. Any failure closes the stream and returns null.
            inputStream = new FileInputStream(new File(m_crlDir).isDirectory() ? new File(m_crlDir, crlFile.getPath()) : crlFile);
            // The buffer is sized from available(), and the data is read with a single read call.
            byte[] crlData = new byte[inputStream.available()];
            inputStream.read(crlData,0,crlData.length);
            inputStream.close();
            return crlData;
        }
        catch (Exception e)
        {
            if( inputStream != null )
            {
                try 
                {
                    inputStream.close();
                }
                catch( IOException ioex )
                {}
            }
            
            if (DEBUG)
            {
                e.printStackTrace();
            }
            
            // Callers treat null as "no CRL from this file".
            return null;
        }    
    }
}
