// Stand-in for Forge's net.minecraftforge.fml.loading.FMLLoader (not the real class): production flag only.
package net.minecraftforge.fml.loading;

public final class FMLLoader {
    private FMLLoader() {
    }

    /** True unless the system property {@code fml.production} is set to {@code false}. */
    public static boolean isProduction() {
        // Forge derives this from the launch target instead.
        return !"false".equalsIgnoreCase(System.getProperty("fml.production"));
    }
}
