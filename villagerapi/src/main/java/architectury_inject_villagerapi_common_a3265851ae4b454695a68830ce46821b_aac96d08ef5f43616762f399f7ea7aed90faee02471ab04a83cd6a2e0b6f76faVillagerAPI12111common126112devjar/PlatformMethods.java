/*
 * Returns the loader name as a fixed string. getCurrentTarget always answers "neoforge" and reads
 * no runtime state.
 */
package architectury_inject_villagerapi_common_a3265851ae4b454695a68830ce46821b_aac96d08ef5f43616762f399f7ea7aed90faee02471ab04a83cd6a2e0b6f76faVillagerAPI12111common126112devjar;

/**
 * Reports the name of the mod loader this jar was built for.
 */
public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "neoforge";
    }
}
