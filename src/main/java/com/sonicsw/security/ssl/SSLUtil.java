package com.sonicsw.security.ssl;

import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class SSLUtil
{
    /**
     * Returns the property, or the default when the properties are null or lack the key.
     */
    public static String getProperty(Properties props, String key, String defaultValue)
    {
        return props == null ? defaultValue : props.getProperty(key, defaultValue);
    }

    /**
     * Splits a comma-separated list of cipher suite names; null gives an empty Vector.
     */
    public static Vector getCipherSuites(String cipherSuites, boolean debug)
    {
        Vector suites = new Vector();
        if (cipherSuites != null)
        {
            StringTokenizer st = new StringTokenizer(cipherSuites, ", ");
            while (st.hasMoreTokens())
                suites.add(st.nextToken());
        }
        if (debug)
            System.out.println("Cipher suites: " + suites);
        return suites;
    }
}
