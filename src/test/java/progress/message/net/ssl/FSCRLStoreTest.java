/*
 * Tests a file-system CRL store. Each test builds a store from a directory or a comma-separated
 * list of files, runs init and then bind against a cache, and checks that lookups by issuer and by
 * distribution point return the exact bytes of the fixture files. One test swaps in a recording
 * cache to check which cache calls the store makes, and in what order.
 */
package progress.message.net.ssl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FSCRLStoreTest
{
    static final Path DIR = Paths.get("src/test/resources/crl");
    static final Path TEST_CA = DIR.resolve("test-ca.crl");
    static final Path SECOND_CA = DIR.resolve("second-ca.crl");

    /**
     * Builds a store that is ready for lookups, calling init before bind; the tests below rely on
     * that order.
     */
    static FSCRLStore bound(String crlDir) throws Exception
    {
        FSCRLStore store = new FSCRLStore(new FSCRLStoreParameters(crlDir));
        store.init();
        store.bind(new CRLCache());
        return store;
    }

    /**
     * Both lookup methods are compared against whole-file bytes, and an issuer that is not loaded
     * must give null rather than throw.
     */
    static void assertFindsBoth(FSCRLStore store) throws Exception
    {
        assertArrayEquals(Files.readAllBytes(TEST_CA), store.getCRLByIssuer("CN=Test CA"));
        assertArrayEquals(Files.readAllBytes(SECOND_CA), store.getCRLByDP("CN=Second CA"));
        assertNull(store.getCRLByIssuer("CN=Unknown CA"));
    }

    @Test
    void folderLoadsEveryCRLIntoTheCache() throws Exception
    {
        // Standard output is replaced so the store's cache messages can be checked afterwards; the
        // finally restores it even when a lookup assertion fails.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try
        {
            assertFindsBoth(bound(DIR.toString()));
        }
        finally
        {
            System.setOut(out);
        }
        assertTrue(buf.toString().contains("CRL from CN=Test CA is added to cache."));
        assertTrue(buf.toString().contains("CRL from CN=Second CA is added to cache."));
    }

    @Test
    void commaSeparatedListLoadsTheListedFiles() throws Exception
    {
        // Mixes an absolute path with a relative one, so both forms must resolve.
        assertFindsBoth(bound(TEST_CA.toAbsolutePath() + "," + SECOND_CA));
    }

    @Test
    void crlAddedAfterInitIsFoundByTheScan(@TempDir Path dir) throws Exception
    {
        Files.copy(TEST_CA, dir.resolve("a.crl"));
        FSCRLStore store = bound(dir.toString());
        // The second fixture is not in the directory yet, so this lookup must miss; after the copy
        // it must hit without another init.
        assertNull(store.getCRLByIssuer("CN=Second CA"));
        Files.copy(SECOND_CA, dir.resolve("b.crl"));
        assertArrayEquals(Files.readAllBytes(SECOND_CA), store.getCRLByIssuer("CN=Second CA"));
    }

    @Test
    void policiesReachTheCacheAndCleanupResetsIt() throws Exception
    {
        // Each recorded entry is the policy list given to init, a single added policy, or the
        // string reset.
        List<Object> calls = new ArrayList<>();
        CRLCache cache = new CRLCache()
        {
            public void init(CRLCachePolicy[] policies) { calls.add(Arrays.asList(policies)); }
            public void addPolicy(CRLCachePolicy policy) { calls.add(policy); }
            public void reset() { calls.add("reset"); }
        };
        CRLCachePolicy before = new CRLCachePolicy() {};
        CRLCachePolicy after = new CRLCachePolicy() {};
        FSCRLStore store = new FSCRLStore(new FSCRLStoreParameters(DIR.toString()));
        store.addCachePolicy(before);
        store.init();
        store.bind(cache);
        store.addCachePolicy(after);
        store.cleanup();
        // Expected: the policy added before init reaches the cache in the init array, the one
        // added after bind goes through addPolicy, and cleanup ends with reset.
        assertEquals(Arrays.asList(Arrays.asList(before), after, "reset"), calls);
    }
}
