/*
 * Tests INIFileConfiguration through the Configuration interface by writing INI text to a
 * temporary file and reading keys back. Each test builds its configuration with load, then checks
 * plain strings, comma-separated lists, int, long and boolean getters with and without defaults,
 * and service entries built from dotted keys in one section. The failure cases require
 * ConfigException for malformed values even when a default is given, while an absent key returns
 * the supplied default.
 */
package com.quadeno.csm.configuration;

import static org.junit.Assert.*;

import com.quadeno.csm.thrift.TServiceConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class INIFileConfigurationTest {

    /**
     * JUnit makes a fresh folder before each test and deletes it afterwards, so the fixed file
     * name in load never clashes across tests; calling load twice in one test would fail because
     * newFile refuses an existing name.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Configuration load(String text) throws Throwable {
        File f = tmp.newFile("test.ini");
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return new INIFileConfiguration(f.getPath());
    }

    @Test
    public void readsValuesWithAndWithoutDefaults() throws Throwable {
        // big is beyond the int range, so it is read only through getLong; off = 0 checks that a
        // numeric zero reads as false.
        Configuration c = load("[app]\nname = demo\nlist = a,b,c\nport = 8080\nbig = 12345678901\n"
                + "on = yes\noff = 0\n");
        assertEquals("demo", c.getConfig("app", "name"));
        assertNull(c.getConfig("app", "missing"));
        assertEquals(Arrays.asList("a", "b", "c"), Arrays.asList(c.getListConfig("app", "list")));
        assertEquals(8080, c.getInt("app", "port"));
        assertEquals(8080, c.getInt("app", "port", 1));
        assertEquals(1, c.getInt("app", "missing", 1));
        assertEquals(12345678901L, c.getLong("app", "big"));
        assertEquals(5L, c.getLong("app", "missing", 5L));
        assertTrue(c.getBool("app", "on"));
        assertFalse(c.getBool("app", "off"));
        assertTrue(c.getBool("app", "missing", true));
    }

    @Test
    public void badOrMissingValuesThrow() throws Throwable {
        // Yes with a capital letter must be rejected although lowercase yes is accepted above.
        Configuration c = load("[app]\nint = 12a\nlong = 9x\nbool = Yes\n");
        assertThrows(ConfigException.class, () -> c.getInt("app", "int"));
        assertThrows(ConfigException.class, () -> c.getInt("app", "int", 1));
        assertThrows(ConfigException.class, () -> c.getInt("app", "missing"));
        assertThrows(ConfigException.class, () -> c.getLong("app", "long"));
        assertThrows(ConfigException.class, () -> c.getLong("app", "long", 1L));
        assertThrows(ConfigException.class, () -> c.getLong("app", "missing"));
        assertThrows(ConfigException.class, () -> c.getBool("app", "bool"));
        assertThrows(ConfigException.class, () -> c.getBool("app", "bool", true));
        assertThrows(ConfigException.class, () -> c.getBool("app", "missing"));
        // Constructing from a path that was never created must fail at once, not on the first
        // read.
        assertThrows(ConfigException.class,
                () -> new INIFileConfiguration(new File(tmp.getRoot(), "none.ini").getPath()));
    }

    @Test
    public void servicesConfig() throws Throwable {
        Configuration c = load("[services]\nuser.host = localhost\nuser.port = 9090\nuser.framed = false\n"
                + "user.altHost = 127.0.0.1\nuser.altPort = 9091\nplain.host = localhost\nplain.port = 9092\n"
                + "broken.host = localhost\nbroken.port = 1\nbroken.altHost = localhost\n");
        TServiceConfig user = c.getServiceConfig("services", "user");
        // The expected 1000, 1000, 10 and 2 are values the loader must fill in, because the
        // section gives no keys for them.
        assertEquals(new TServiceConfig("services", "user", "localhost", 9090, 1000, 1000, false, 10, 2)
                .setAltHost("127.0.0.1").setAltPort(9091), user);
        // plain omits framed yet must read as framed, unlike user, which sets it false.
        TServiceConfig plain = c.getServiceConfig("services", "plain");
        assertTrue(plain.isFramed());
        assertFalse(plain.isSetAltHost());
        assertFalse(plain.isSetAltPort());
        assertThrows(ConfigException.class, () -> c.getServiceConfig("services", "none"));
        // broken gives altHost without altPort, and that half-set pair must be rejected.
        assertThrows(ConfigException.class, () -> c.getServiceConfig("services", "broken"));
    }
}
