// Stand-in for FML's ModLoadingContext: the mod being constructed.
package net.neoforged.fml;

public final class ModLoadingContext {
    /**
     * Shared across threads, unlike FML's per-thread context.
     */
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private ModContainer active;

    public static ModLoadingContext get() { return INSTANCE; }
    public ModContainer getActiveContainer() { return active; }
    void setActiveContainer(ModContainer container) { this.active = container; }
}
