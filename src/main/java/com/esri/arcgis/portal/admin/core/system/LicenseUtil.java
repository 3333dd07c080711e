/*
 * Reads the product license from a keycodes file, turns it into a LicenseInfo with per-level
 * features, user limits and an expiration, and keeps the result in static state. The static
 * initializer starts a one-thread scheduler that calls reloadLicenseInfo every
 * refreshIntervalMillis. That call rebuilds the cache only when the file's modification time moves
 * forward, and otherwise only recounts registered users through the sharing API. The public
 * isLicensed and getLicenseInfo overloads either reuse the cached object while it is valid or
 * force a reload, a keycodes merge or a user recount. Property names, environment variable names,
 * path parts and the date pattern are produced at class load by XOR over character arrays.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.AdminProperties;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.client.SharingAPIClient;
import com.esri.arcgis.portal.admin.core.security.User;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.util.ConfigUtil;
import com.esri.arcgis.portal.util.StringUtil;
import com.esri.license.License;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class LicenseUtil {

    private static final String prefix = decodeToString(decodeToChars(""));
    /**
     * Entries by use: 0 is a system property key, 5 a marker looked for in its value, 1 and 2
     * environment variable names, 3 and 4 path parts, 6 and 7 the expiration sentinels checked in
     * isFeatureActive and createFeature, and 8 the date pattern.
     */
    private static final String[] strings = new String[]{
        decodeToString(decodeToChars("")),
        decodeToString(decodeToChars("")),
        decodeToString(decodeToChars("")),
        decodeToString(decodeToChars("")),
        decodeToString(decodeToChars("")),
        decodeToString(decodeToChars("")),
        decodeToString(decodeToChars("")),
        decodeToString(decodeToChars("")),
        decodeToString(decodeToChars(""))};
    private static final ThreadFactory daemonThreadFactory = ConfigUtil.getDaemonThreadFactory();
    /**
     * A single worker thread runs every periodic reload, so two scheduled reloads never overlap
     * each other; callers can still run at the same time.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, daemonThreadFactory);

    /**
     * Set once in the static block; every existence and modification-time check reads this path.
     */
    private static Path licenseFile = null;
    private static Date defaultExpiration = null;
    /**
     * Shared by the scheduler thread and all callers; the synchronized methods replace it, and
     * isLicensed also assigns it directly.
     */
    private static LicenseInfo cachedLicenseInfo = null;
    private static Logger logger = LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir());
    /**
     * The value 30000 ms is 30 seconds; it is read only when the schedule is registered, so
     * changing the field later has no effect.
     */
    private static long refreshIntervalMillis = 30000;
    /**
     * Last modification time seen; null means the file has not been read yet, which forces the
     * next reload to rebuild.
     */
    private static FileTime lastModifiedTime = null;

    static {
        // The steps run in order. If parsing the default expiration throws, licenseFile is not set
        // and no refresh is scheduled; the failure is only logged at debug level.
        try {
            defaultExpiration = new SimpleDateFormat(strings[8], Locale.US).parse(decodeToString(decodeToChars("")));
            String codesDir = AdminProperties.get(decodeToString(decodeToChars("")));
            licenseFile = Paths.get(ConfigUtil.getKeyCodesDir(codesDir) + File.separator + decodeToString(decodeToChars("")));
            // The initial delay of 0 makes the first reload run at once on the scheduler thread,
            // then at a fixed rate.
            scheduler.scheduleAtFixedRate(new Runnable() {

                // Built at class load of this task with a five-value key of its own; prepended to
                // debug messages from failed refreshes.
                private static final String logPrefix;

                static {
                    // same scheme as decodeToString, with a key of its own
                    char[] chars = "".toCharArray();
                    int index = 0;
                    while (index < chars.length) {
                        int key;
                        // The key cycles with the position, so index 7 uses 7 % 5 = 2 and gets key
                        // 31.
                        switch (index % 5) {
                            case 0:
                                key = 86;
                                break;
                            case 1:
                                key = 26;
                                break;
                            case 2:
                                key = 31;
                                break;
                            case 3:
                                key = 25;
                                break;
                            default:
                                key = 95;
                                break;
                        }
                        chars[index] ^= key;
                        index++;
                    }
                    logPrefix = new String(chars).intern();
                }

                @Override
                public void run() {
                    // Catching here is required: if an exception escaped run, the scheduled
                    // executor would suppress every later execution of this task.
                    try {
                        reloadLicenseInfo();
                    } catch (Exception e) {
                        logger.debug(logPrefix + e.getLocalizedMessage());
                    }
                }
            }, 0, refreshIntervalMillis, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            logger.debug(e.getLocalizedMessage());
        }
    }

    /**
     *
     * @return boolean isLicensed Returns true if a license is found on the system for this product and the license is valid.
     */
    public static boolean isLicensed() {
        // Uses the cached info while it is valid, so this can return without touching the file.
        return isLicensed(false);
    }

    /**
     *
     * @param forceRefresh A flag for refreshing the current license information, if set to true, the license is checked in an uncached way.
     * @return boolean isLicensed Returns true if a license is found for this product on the system, and is valid.
     */
    public static boolean isLicensed(boolean forceRefresh) {
        // Either branch may throw PortalException from reloadLicenseInfo, for example when the
        // file is missing; the exception reaches the caller.
        if (forceRefresh) {
            cachedLicenseInfo = reloadLicenseInfo();
        } else {
            cachedLicenseInfo = getValidLicenseInfo();
        }
        // The flag comes from isLicenseValid, which looks only at the level 2 feature.
        return cachedLicenseInfo.isValid();
    }

    /**
     * Unlike isLicensed(), the no-argument form always goes through reloadLicenseInfo, which
     * checks the file each call.
     */
    public static LicenseInfo getLicenseInfo() {
        return reloadLicenseInfo();
    }

    public static LicenseInfo getLicenseInfo(boolean forceRefresh) {
        if (forceRefresh) {
            return reloadLicenseInfo();
        }
        return getValidLicenseInfo();
    }

    /**
     * Steps run in order: fetch the valid cached info, merge keycodes if the file changed, then
     * recount users. With both flags false this is the same as getValidLicenseInfo.
     */
    public static LicenseInfo getLicenseInfo(boolean forceCheckKeycodesFile, boolean forceCheckCurrentLicensedUsersInfo) {
        LicenseInfo licenseInfo = getValidLicenseInfo();
        if (forceCheckKeycodesFile) {
            licenseInfo = refreshFromKeycodes();
        }
        if (forceCheckCurrentLicensedUsersInfo) {
            licenseInfo = refreshLicensedUsers();
        }
        return licenseInfo;
    }

    private static LicenseInfo getValidLicenseInfo() {
        // An invalid cached license does not stick. Each call on an unlicensed system reloads, so
        // a newly installed license is seen at once.
        if (cachedLicenseInfo == null || !cachedLicenseInfo.isValid()) {
            return reloadLicenseInfo();
        }
        return cachedLicenseInfo;
    }

    /**
     * Synchronized on the class, like refreshLicensedUsers and refreshFromKeycodes; the lock is
     * reentrant, so their calls into one another do not block.
     */
    private static synchronized LicenseInfo reloadLicenseInfo() {
        try {
            //check existance of the license file
            if (!Files.exists(licenseFile)) {
                cachedLicenseInfo = null;
                logger.log(Level.SEVERE, AdminLogCode.UNABLE_TO_GET_LICENSE_FROM_LOCAL_MACHINE, new String[0]);
                throw new PortalException(AdminLogCode.UNABLE_TO_GET_LICENSE_FROM_LOCAL_MACHINE);
            }

            FileTime newLastModifiedTime = Files.getLastModifiedTime(licenseFile);

            // Only a strictly newer time rebuilds. A file replaced by one with an equal or older
            // time keeps the current cache, for example an old copy restored in place.
            if (cachedLicenseInfo == null || lastModifiedTime == null || newLastModifiedTime.compareTo(lastModifiedTime) > 0) {
                cachedLicenseInfo = buildLicenseInfo();
                lastModifiedTime = newLastModifiedTime;
            } else {
                // An unchanged file only refreshes the per-level user counts on the existing
                // object.
                refreshLicensedUsers();
            }

        } catch (IOException ex) {
            // An I/O failure also drops the cache, so the next request rebuilds from scratch.
            cachedLicenseInfo = null;
            throw new PortalException(ex.getLocalizedMessage(), ex);
        }
        return cachedLicenseInfo;
    }

    private static synchronized LicenseInfo refreshLicensedUsers() {
        LicenseInfo ret = null;
        // With no cache, getValidLicenseInfo reloads first, which already counts users; the count
        // below then runs a second time.
        if (cachedLicenseInfo == null) {
            ret = getValidLicenseInfo();
        } else {
            ret = cachedLicenseInfo;
        }
        // Mutates the object in place, so callers holding the previous reference see the new
        // counts.
        ret = countRegisteredUsers(ret);
        cachedLicenseInfo = ret;
        return cachedLicenseInfo;
    }

    private static synchronized LicenseInfo refreshFromKeycodes() {
        // If the cache was empty or invalid, this call has already rebuilt it and updated
        // lastModifiedTime, so the merge below is skipped.
        LicenseInfo ret = getValidLicenseInfo();
        try {
            //check existance of the license file
            if (!Files.exists(licenseFile)) {
                logger.log(Level.SEVERE, AdminLogCode.UNABLE_TO_GET_LICENSE_FROM_LOCAL_MACHINE, new String[0]);
                throw new PortalException(AdminLogCode.UNABLE_TO_GET_LICENSE_FROM_LOCAL_MACHINE);
            }

            FileTime newLastModifiedTime = Files.getLastModifiedTime(licenseFile);

            if (lastModifiedTime == null || newLastModifiedTime.compareTo(lastModifiedTime) > 0) {
                ret = mergeLicenseFeatures(ret);
                lastModifiedTime = newLastModifiedTime;
            }
        } catch (IOException ex) {
            throw new PortalException(ex.getLocalizedMessage(), ex);
        }
        cachedLicenseInfo = ret;
        return ret;
    }

    /**
     * Each feature with a level is handed to addFeature with the same-level feature from a fresh
     * load. Features without a level are not touched. Only the user limit and the validity are
     * copied over; the expiration is not, and user counts are not recounted.
     */
    private static LicenseInfo mergeLicenseFeatures(LicenseInfo licenseInfo) {
        // merge features from keycodes with the features of the current license
        LicenseInfo newLicenseInfo = LicenseUtil.loadLicenseInfo();
        for (LicenseInfo.Feature feature : licenseInfo.getFeatures()) {
            LicenseInfo.LicenseLevel level = feature.getLevel();
            if (level != null) {
                LicenseInfo.Feature newFeature = newLicenseInfo.getFeatureByLevel(level);
                licenseInfo.addFeature(newFeature.getLicenseInfoFeature(), newFeature.getLicensedUserInfoFeature());
            }
        }

        licenseInfo.setMaxRegisteredUsers(newLicenseInfo.getMaxRegisteredUsers());
        licenseInfo.setValid(newLicenseInfo.isValid());
        return licenseInfo;
    }

    /**
     * Null input is returned unchanged. Only features with both a level and a LicenseInfoFeature
     * are queried.
     */
    private static LicenseInfo countRegisteredUsers(LicenseInfo licenseInfo) {

        if (licenseInfo != null) {
            int totalCount = 0;
            for (LicenseInfo.Feature feature : licenseInfo.getFeatures()) {
                LicenseInfo.LicenseLevel level = feature.getLevel();
                LicenseInfoFeature licenseInfoFeature = feature.getLicenseInfoFeature();
                if (level != null && licenseInfoFeature != null) {
                    LicensedUserInfoFeature userFeature = createUserFeature(level);
                    if (userFeature != null) {
                        licenseInfo.addFeature(licenseInfoFeature, userFeature);
                        int c = userFeature.getCurrentRegisteredUsers();
                        // Negative counts are left out of the total. For example, LEVEL1 with 3
                        // users and LEVEL2 with 5 gives 8.
                        if (c > 0) {
                            totalCount += c;
                        }
                    }
                }
            }
            // A total of 0 leaves the object's current registered user count as it was.
            if (totalCount > 0) {
                licenseInfo.setCurrentRegisteredUsers(totalCount);
            }
        }
        return licenseInfo;
    }

    /**
     * Returns null when the level has no user level, when no client could be made (the count stays
     * -1), or when the reported count is negative. A new SharingAPIClient is created on each call.
     */
    private static LicensedUserInfoFeature createUserFeature(LicenseInfo.LicenseLevel level) {
        LicensedUserInfoFeature licenseUserInfoFeature = null;
        User.UserLevel userlevel = toUserLevel(level);
        if (userlevel != null) {
            SharingAPIClient client = createSharingClient();
            int numberOfUsers = -1;
            if (client != null && userlevel != null) {
                numberOfUsers = client.getUsersCountInLevel(userlevel.getValue());
            }
            if (numberOfUsers >= 0) {
                licenseUserInfoFeature = new LicensedUserInfoFeature();
                licenseUserInfoFeature.setCurrentRegisteredUsers(numberOfUsers);
                licenseUserInfoFeature.setLevel(level);
            }
        }
        return licenseUserInfoFeature;
    }

    private static LicenseInfo buildLicenseInfo() {
        // Loading and counting are separate so that mergeLicenseFeatures can load without querying
        // users.
        LicenseInfo info = loadLicenseInfo();
        return countRegisteredUsers(info);
    }

    private static LicenseInfo loadLicenseInfo() {
        // If createLicense returns null, this empty object is returned without setting validity,
        // limit or expiration.
        LicenseInfo ret = new LicenseInfo();
        try {
            License license = createLicense();
            if (license != null) {
                ArrayList<License.EsriFeatureCode> codes = license.getAllAvailableFeatures();
                // -1 means no valid feature was seen; otherwise it holds the sum over valid
                // features. For example, valid limits of 10 and 5 give 15.
                int maxUsers = -1;
                for (License.EsriFeatureCode code : codes) {
                    LicenseInfoFeature feature = createFeature(license, code);
                    if (feature != null) {
                        // The overall expiration is taken from level 2 only and stored as epoch
                        // milliseconds in string form.
                        if (code == License.EsriFeatureCode.esriPortalLvl2) {
                            ret.setExpiration(String.valueOf(feature.getExpiration().getTime()));
                        }
                        if (feature.isValid()) {
                            maxUsers = maxUsers == -1 ? feature.getMaxRegisteredUsers() : maxUsers + feature.getMaxRegisteredUsers();
                        }
                        LicensedUserInfoFeature licenseUserInfoFeature = new LicensedUserInfoFeature();
                        // -1 marks the count as not yet known; countRegisteredUsers replaces it
                        // per level when the sharing API answers.
                        licenseUserInfoFeature.setCurrentRegisteredUsers(-1);
                        licenseUserInfoFeature.setLevel(feature.getLevel());
                        ret.addFeature(feature, licenseUserInfoFeature);
                    }
                }
                // Validity is decided by isLicenseValid alone, not by the validity of the features
                // collected above.
                ret.setValid(isLicenseValid(license));
                ret.setMaxRegisteredUsers(maxUsers);
            }
        } catch (Exception ex) {
            throw new PortalException(ex);
        }
        return ret;
    }

    private static LicenseInfoFeature createFeature(License license, License.EsriFeatureCode code) {
        LicenseInfoFeature feature = null;
        // Stays null for any code other than the two portal levels; such features are then skipped
        // by counting and merging.
        LicenseInfo.LicenseLevel levelName = null;
        try {
            if (license != null) {
                String version = Integer.toString(license.getVersion());
                String address = version.substring(0, version.length() - 1) + "" + version.substring(version.length() - 1, version.length());
                String date = license.getExpirationDate(code);
                // The sentinel stands for the default expiration; any other value is parsed as
                // epoch milliseconds, and a non-numeric one throws and is wrapped below.
                Date expiration = date.equals(strings[7]) ? defaultExpiration : new Date(Long.parseLong(date));
                boolean status = isFeatureActive(license, code);
                if (code == License.EsriFeatureCode.esriPortalLvl1) {
                    levelName = LicenseInfo.LicenseLevel.LEVEL1;
                } else if (code == License.EsriFeatureCode.esriPortalLvl2) {
                    levelName = LicenseInfo.LicenseLevel.LEVEL2;
                }
                feature = new LicenseInfoFeature(levelName,
                        code.name(), license.getFeatureDisplayName(code),
                        expiration,
                        license.getFeatureUserCount(code), address, status);
            }
        } catch (Exception ex) {
            throw new PortalException(ex);
        }
        return feature;
    }

    /**
     * Valid only when level 2 allows at least one user and is active. Any exception counts as not
     * valid rather than being passed on.
     */
    private static boolean isLicenseValid(License license) {
        try {
            if (license == null) {
                return false;
            }
            //check level 2 for validity
            int userCount = license.getFeatureUserCount(License.EsriFeatureCode.esriPortalLvl2);
            if (userCount < 1) {
                return false;
            }
            if (!isFeatureActive(license, License.EsriFeatureCode.esriPortalLvl2)) {
                return false;
            }
            //the license is active.
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private static License createLicense() {
        License retVal = null;
        String propertyKey = strings[0];
        String propertyValue = StringUtil.normalize(System.getProperty(propertyKey), StringUtil.NormalizationType.LOWER);
        try {
            // When the lowercased property value contains the marker, the license is opened with
            // an empty path. Otherwise the path comes from one environment variable, falling back
            // to another plus a suffix, with a final part appended.
            if (propertyValue.contains(strings[5])) {
                retVal = new License("", License.EsriApplication.esriArcGISPortal, 105);
            } else {
                String address = System.getenv(strings[1]);
                if (address == null || address.equals("")) {
                    address = System.getenv(strings[2]) + strings[4];
                }
                address = address + strings[3];
                retVal = new License(address, License.EsriApplication.esriArcGISPortal, 105);
            }
        } catch (Exception ex) {
            //if there is no license on the system please return null
            ex.printStackTrace();
        }
        return retVal;
    }

    private static boolean isFeatureActive(License license, License.EsriFeatureCode feature) throws IOException, ParseException {
        if (license == null) {
            return false;
        }
        // Only a success status is checked further; any other status means inactive.
        License.esriLicenseStatus status = license.canIRun(feature);
        if (status == License.esriLicenseStatus.licenseStatusSuccess) {
            String date = license.getExpirationDate(feature);
            // This compares against strings[6], while createFeature compares against strings[7].
            Date expiration = date.equals(strings[6]) ? defaultExpiration : new Date(Long.parseLong(date));
            Date today = new Date();

            //check for expiration
            if (today.before(expiration)) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    private static User.UserLevel toUserLevel(LicenseInfo.LicenseLevel level) {
        // Callers pass only non-null levels; a switch on a null enum would throw
        // NullPointerException. Levels other than the two listed map to null.
        switch (level) {
            case LEVEL1:
                return User.UserLevel.LEVEL1;
            case LEVEL2:
                return User.UserLevel.LEVEL2;
        }
        return null;
    }

    private static SharingAPIClient createSharingClient() {
        SharingAPIClient client = null;
        try {
            // Failure is logged at debug level and yields null, so user counts for that level stay
            // unknown.
            client = new SharingAPIClient(ConfigStoreFactory.getConfigStoreConnection());
        } catch (Exception e) {
            logger.debug(e.getLocalizedMessage());
        }
        return client;
    }

    // a single character gets an extra XOR before decodeToString; longer and empty strings pass unchanged
    private static char[] decodeToChars(String s) {
        char[] chars = s.toCharArray();
        for (int index = 0; index < chars.length && chars.length < 2; index++) {
            chars[index] ^= 0x4f;
        }
        return chars;
    }

    /**
     * Each character is XORed in place with a key chosen by index % 5, so index 6 uses key 10. XOR
     * is its own inverse, so applying it twice gives back the input. The result is interned.
     */
    private static String decodeToString(char[] chars) {
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 61;
                    break;
                case 1:
                    key = 10;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 62;
                    break;
                default:
                    key = 79;
                    break;
            }
            chars[index] ^= key;
            index++;
        }
        return new String(chars).intern();
    }
}
