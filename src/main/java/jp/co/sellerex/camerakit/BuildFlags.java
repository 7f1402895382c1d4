/*
 * Holds build-time switches; isAdministrator always returns false in this build.
 */
package jp.co.sellerex.camerakit;

/**
 * Flags fixed when the library is built.
 */
class BuildFlags {

    /**
     * @return true for the administrator's build; this is the public build.
     */
    static boolean isAdministrator() {
        return false;
    }

}
