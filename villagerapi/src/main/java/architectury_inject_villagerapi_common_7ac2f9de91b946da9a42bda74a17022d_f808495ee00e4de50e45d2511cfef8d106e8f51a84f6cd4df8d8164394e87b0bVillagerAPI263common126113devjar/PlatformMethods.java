/*
 * Reports the mod loader this build targets as a fixed string, always "neoforge", with no runtime
 * detection.
 */
package architectury_inject_villagerapi_common_7ac2f9de91b946da9a42bda74a17022d_f808495ee00e4de50e45d2511cfef8d106e8f51a84f6cd4df8d8164394e87b0bVillagerAPI263common126113devjar;

public final class PlatformMethods {
    
    /**
     * @return Mod loader for this build
     */
    public static String getCurrentTarget() {
        return "neoforge";
    }
    
}
