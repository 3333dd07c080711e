/*
 * Lists the admin layer's log messages, each constant pairing a name with fixed English text that
 * message() returns as written, placeholders included. The messages cover directory checks,
 * template unzipping and copying, shared content folder checks and content import. They also cover
 * the local licence and the storing or removal of curated-content access credentials.
 */
package com.esri.arcgis.portal.admin;

import com.esri.arcgis.discovery.logging.LogCode;

/** Log codes of the portal administration. */
public enum AdminLogCode implements LogCode {
    /**
     * The placeholder stands where a directory kind goes, so one code serves any directory.
     */
    DIR_PATH_EMPTY("The path of the {0} directory is empty."),
    COPYING_DIRECTORY_INACCESSIBLE("The directory to copy cannot be accessed."),
    UNZIPPING_TEMPLATE_CONTENT("Unzipping the template content."),
    UNABLE_TO_UNZIP_PORTAL_CONTENT("Unable to unzip the portal content."),
    COPYING_TEMPLATE_CONTENT("Copying the template content."),
    /**
     * Two placeholders: the directory, then a detail after the colon.
     */
    FAILED_TO_REGISTER_PORTAL_DIR("Failed to register the directory {0}: {1}"),
    ERROR_AT_CHECK_UPDATE_URL("Error while updating the item URLs."),
    SHARED_CONTENT_FOLDER_EMPTY("The shared content folder is not set."),
    SHARED_CONTENT_FOLDER_NOT_EXISTS("The shared content folder does not exist."),
    SHARED_CONTENT_FOLDER_HAS_NO_WRITE_ACCESS("The shared content folder is not writable."),
    SHARED_CONTENT_FOLDER_HAS_NO_ITEMS_FOLDER("The shared content folder has no items folder."),
    SITE_INITIALIZED_BUT_CONTENT_NOT_ACCESSIBLE("The site is initialized but its content cannot be accessed."),
    RENAME_DIR_FAILED("Failed to rename the directory {0}."),
    IMPORT_CONTENT_FAILED("Failed to import the content."),
    UNABLE_TO_GET_LICENSE_FROM_LOCAL_MACHINE("Unable to read the licence of this machine."),
    LIVING_ATLAS_ACCESS_CREDENTIAL_STORED_SUCCESSFULLY("Stored the curated-content access credential of type {0}."),
    FAILED_TO_STORE_LIVING_ATLAS_ACCESS_CREDENTIAL("Failed to store the curated-content access credential of type {0}."),
    LIVING_ATLAS_ACCESS_CREDENTIAL_REMOVED_SUCCESSFULLY("Removed the curated-content access credential of type {0}."),
    FAILED_TO_REMOVE_LIVING_ATLAS_ACCESS_CREDENTIAL("Failed to remove the curated-content access credential of type {0}."),
    /**
     * Unlike the four credential codes above it, this one has no {0} for a credential type.
     */
    FAILED_TO_GET_LIVING_ATLAS_ACCESS_CREDENTIAL("Failed to read the curated-content access credential.");

    private final String text;

    AdminLogCode(String text) {
        this.text = text;
    }

    /**
     * Keeps no per-call state, so the shared constants can be read from any thread.
     */
    public String message() {
        return text;
    }
}
