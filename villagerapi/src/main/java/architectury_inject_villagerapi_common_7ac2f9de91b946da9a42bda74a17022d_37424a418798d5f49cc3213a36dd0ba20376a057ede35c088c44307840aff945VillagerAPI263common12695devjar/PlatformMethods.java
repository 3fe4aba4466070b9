/*
 * Always reports "fabric" as the current platform target, whatever environment runs it.
 */
package architectury_inject_villagerapi_common_7ac2f9de91b946da9a42bda74a17022d_37424a418798d5f49cc3213a36dd0ba20376a057ede35c088c44307840aff945VillagerAPI263common12695devjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "fabric";
    }
}
