/*
 * Tests the LDAP CRL store against an in-memory UnboundID directory server on the loopback
 * address. The server holds one CRL under the binary attribute option, one without it, and one
 * entry with no CRL. A second URL points at a port whose listener has already been closed, which
 * stands for a server that is down. Messages from the SessionConfig logger are collected in a
 * shared list that is cleared after each test, so tests can check which connection errors were
 * reported.
 */
package progress.message.net.ssl;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import progress.message.zclient.SessionConfig;

class LDAPCRLStoreTest
{
    static final String TEST_CA = "cn=Test CA,dc=example,dc=com";
    static final String SECOND_CA = "cn=Second CA,dc=example,dc=com";
    static InMemoryDirectoryServer server;
    static String url;
    static String deadUrl;
    static byte[] testCrl;
    static byte[] secondCrl;

    /**
     * Static because the handler is registered once for the whole class; clearLog keeps entries
     * from leaking from one test into the next.
     */
    static final List<String> log = new ArrayList<>();
    static final Handler handler = new Handler()
    {
        public void publish(LogRecord record) { log.add(record.getMessage()); }
        public void flush() {}
        public void close() {}
    };

    @BeforeAll
    static void startServer() throws Exception
    {
        testCrl = Files.readAllBytes(FSCRLStoreTest.TEST_CA);
        secondCrl = Files.readAllBytes(FSCRLStoreTest.SECOND_CA);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Schema checking is off so the entries below can use their object classes and attribute
        // options without a matching schema.
        config.setSchema(null);
        // A store that leaves its connections open runs out of these within one test.
        config.setMaxConnections(2);
        config.addAdditionalBindCredentials("cn=admin", "secret");
        // Port 0 lets the system pick a free port; the real port is read back once listening
        // starts.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", loopback, 0, null));
        server = new InMemoryDirectoryServer(config);
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        server.add(new Entry(TEST_CA, new Attribute("objectClass", "cRLDistributionPoint"), new Attribute("certificateRevocationList;binary", testCrl)));
        server.add(new Entry(SECOND_CA, new Attribute("objectClass", "cRLDistributionPoint"), new Attribute("certificateRevocationList", secondCrl)));
        server.add("dn: cn=No CRL,dc=example,dc=com", "objectClass: cRLDistributionPoint");
        server.startListening();
        url = "ldap://" + loopback.getHostAddress() + ":" + server.getListenPort();
        // Binds a socket to a free port and closes it at once, leaving a port with nothing
        // listening, so connections to deadUrl should fail.
        try (ServerSocket s = new ServerSocket(0, 1, loopback))
        {
            deadUrl = "ldap://" + loopback.getHostAddress() + ":" + s.getLocalPort();
        }
        Logger.getLogger(SessionConfig.class.getName()).addHandler(handler);
    }

    @AfterAll
    static void stopServer()
    {
        Logger.getLogger(SessionConfig.class.getName()).removeHandler(handler);
        server.shutDown(true);
    }

    @AfterEach
    void clearLog()
    {
        log.clear();
    }

    /**
     * Tests pass null as the backup when only the primary is used.
     */
    static LDAPCRLStore store(LDAPCRLStoreParameters primary, LDAPCRLStoreParameters backup)
    {
        LDAPCRLStore store = new LDAPCRLStore();
        store.setPrimaryCRLStoreParameters(primary);
        store.setBackupCRLStoreParameters(backup);
        return store;
    }

    @Test
    void primaryServesCRLsAnonymouslyAndWithSimpleBind() throws Exception
    {
        // The second constructor argument is 1 with no credentials and 2 with a DN and password;
        // the same lookups must pass for both.
        for (LDAPCRLStoreParameters params : new LDAPCRLStoreParameters[] { new LDAPCRLStoreParameters(url, 1, null, null, null),
                new LDAPCRLStoreParameters(url, 2, "cn=admin", "secret", null) })
        {
            LDAPCRLStore store = store(params, null);
            store.init();
            store.bind(new CRLCache());
            assertArrayEquals(testCrl, store.getCRLByDP(TEST_CA));
            assertArrayEquals(secondCrl, store.getCRLByDP(SECOND_CA));
            // An entry without a CRL attribute and an entry that does not exist must both give
            // null.
            assertNull(store.getCRLByDP("cn=No CRL,dc=example,dc=com"));
            assertNull(store.getCRLByDP("cn=Missing,dc=example,dc=com"));
        }
    }

    @Test
    void backupServesWhenThePrimaryIsDown() throws Exception
    {
        LDAPCRLStore store = store(new LDAPCRLStoreParameters(deadUrl, 1, null, null, null), new LDAPCRLStoreParameters(url, 1, null, null, null));
        store.init();
        // Init must log the primary's connection failure as the localized message followed by the
        // dead URL, and the lookup must still be served from the backup.
        assertTrue(log.contains(prAccessor.getString("LDAP_SERVER_INFO_CONNECT_ERROR") + deadUrl));
        assertArrayEquals(testCrl, store.getCRLByDP(TEST_CA));
    }

    @Test
    void badParametersAndUnreachableServersEndInit()
    {
        LDAPCRLStoreParameters good = new LDAPCRLStoreParameters(url, 1, null, null, null);
        // A simple-bind primary without a password and a backup without a DN are both rejected by
        // init, and the empty log shows nothing was reported for either.
        assertThrows(InvalidCRLStoreParametersException.class, () -> store(new LDAPCRLStoreParameters(url, 2, "cn=admin", null, null), null).init());
        assertThrows(InvalidCRLStoreParametersException.class, () -> store(good, new LDAPCRLStoreParameters(url, 2, null, "secret", null)).init());
        assertEquals(new ArrayList<>(), log);

        LDAPCRLStoreParameters dead = new LDAPCRLStoreParameters(deadUrl, 1, null, null, null);
        // With both servers down, init throws with the localized unreachable message instead of
        // returning.
        InvalidCRLStoreParametersException e = assertThrows(InvalidCRLStoreParametersException.class, () -> store(dead, dead).init());
        assertEquals(prAccessor.getString("LDAP_SERVERS_UNREACHABLE_ERROR"), e.getMessage());
    }
}
