/*
 * Reports which mod loader this build targets; it always returns the fixed string "neoforge".
 */
package architectury_inject_villagerapi_common_02882afba5a74a74b0b3f54931034f46_60940c3461a138b00a63c455ca3817adcd52ecb456187fcc4c4ca7e6af586617VillagerAPI1211common12696devjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "neoforge";
    }
}
