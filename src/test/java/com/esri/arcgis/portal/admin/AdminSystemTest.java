/*
 * Checks system helpers on a site whose config store is a file-system store in a fresh temporary
 * folder. The database admin account must be saved encrypted, LicenseUtil's check must end without
 * hanging, and KeyUtil must round-trip a key. createSite sets portal.home and writes the
 * connection file before each test, and restoreHome resets the properties.
 */
package com.esri.arcgis.portal.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.TestSettings;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.system.LicenseUtil;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.rest.util.KeyUtil;
import com.esri.arcgis.portal.util.Cryptographer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminSystemTest {

    @TempDir
    Path tmp;

    private final TestSettings settings = new TestSettings();

    @BeforeEach
    void createSite() throws Exception {
        settings.set("portal.home", tmp.toString());
        TestSettings.connect(Files.createDirectories(tmp.resolve("store")));
    }

    @AfterEach
    void restoreHome() {
        settings.restore();
    }

    @Test
    void dbAdminAccountIsStoredEncrypted() throws Exception {
        // the web service refuses every account before this (blank pattern), so the manager is called directly
        new SystemManager().updateDBAdminAccountLocal("dbadmin", "s3cret");
        JSONObject account = ConfigStoreFactory.getConfigStore().getDocument("dbadmin");
        assertFalse("s3cret".equals(account.getString("password")));
        assertEquals("s3cret", new Cryptographer().decrypt(account.getString("password")));
    }

    @Test
    void licenseUtilNeverAnswersLicensedAndReturns() {
        // its blank date pattern leaves the licence path unset: the check fails at once, never licensed
        assertTimeoutPreemptively(Duration.ofSeconds(20),
                () -> assertThrows(NullPointerException.class, () -> LicenseUtil.isLicensed(true)));
    }

    @Test
    void keyUtilEncryptThenDecryptGivesTheKeyBack() {
        assertEquals("site-key", KeyUtil.decryptKey(KeyUtil.encryptKey("site-key", true)));
        assertEquals("site-key", KeyUtil.decryptKey(KeyUtil.encryptKey("site-key", false)));
        assertFalse("site-key".equals(KeyUtil.encryptKey("site-key", false)));
    }
}
