// Stand-in for NeoForge's launcher class loader: defines the game's, NeoForge's and mods' classes itself and lets the real Mixin library transform them.
package net.neoforged.fml.startup;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Installed as the JVM's system class loader (-Djava.system.class.loader). Classes of the game, of
 * NeoForge and of mods are defined here, child first, after the mixins named by every mod's
 * META-INF/neoforge.mods.toml have been applied; everything else is left to the parent.
 */
public class StandinClassLoader extends ClassLoader {
    private static final String[] OWN = {"net.minecraft.", "com.mojang.", "net.neoforged.neoforge.", "net.neoforged.fml.",
            "top.theillusivec4.", "com.valtevio."};
    static StandinClassLoader INSTANCE;
    private IMixinTransformer transformer;
    private boolean booting;

    static {
        registerAsParallelCapable();
    }

    public StandinClassLoader(ClassLoader parent) {
        super(parent);
        INSTANCE = this;
    }

    static boolean isOwn(String name) {
        if (name.startsWith("net.neoforged.fml.startup.")) return false;
        for (String p : OWN) if (name.startsWith(p)) return true;
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isOwn(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes = readClass(name);
                if (bytes == null) throw new ClassNotFoundException(name);
                IMixinTransformer t = transformer();
                if (t != null) bytes = t.transformClassBytes(name, name, bytes);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    byte[] readClass(String name) {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    /** Boots Mixin once, before the first own class is defined, with the configs the mods ask for. */
    private synchronized IMixinTransformer transformer() {
        if (transformer != null || booting) return transformer;
        booting = true;
        MixinBootstrap.init();
        for (String config : mixinConfigs()) Mixins.addConfiguration(config);
        try {
            Method goTo = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            goTo.setAccessible(true);
            goTo.invoke(null, MixinEnvironment.Phase.INIT);
            goTo.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mixin environment could not reach the DEFAULT phase", e);
        }
        transformer = StandinMixinService.createTransformer();
        return transformer;
    }

    /** The `config` of every [[mixins]] entry in every mod's META-INF/neoforge.mods.toml. */
    static List<String> mixinConfigs() {
        List<String> out = new ArrayList<>();
        try {
            Enumeration<URL> tomls = INSTANCE.getParent().getResources("META-INF/neoforge.mods.toml");
            while (tomls.hasMoreElements()) {
                try (Reader r = new InputStreamReader(tomls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    Config toml = new TomlParser().parse(r);
                    List<Config> mixins = toml.get("mixins");
                    if (mixins != null) for (Config m : mixins) out.add(m.get("config"));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read mods.toml", e);
        }
        return out;
    }
}
