/*
 * Tells shared code which loader platform it runs on, answering with a fixed name in this build.
 */
package architectury_inject_villagerapi_common_1d66b3b569fb4e09b35617bf7f2b8ea3_011850f3ba0fd38dac5fe8371631ef9c349dc871152f6ead21fd09639c735399VillagerAPI264common126112devjar;

/**
 * Utility class for getting platform methods.
 */
public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "fabric";
    }
}
