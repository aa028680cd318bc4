// Stand-in for FML's mod loading: reads each mod's neoforge.mods.toml, constructs its @Mod class with a mod bus, registers its @EventBusSubscriber classes on the game bus, collects payloads and loads server configs.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("FML");
    private static final List<ModContainer> MODS = new ArrayList<>();
    private static final List<Path> ROOTS = new ArrayList<>();

    private ModLoader() {}

    public static List<Path> modRoots() { return ROOTS; }
    public static List<ModContainer> mods() { return MODS; }

    public static synchronized void loadMods() throws IOException {
        if (!MODS.isEmpty()) return;
        Enumeration<URL> tomls = ModLoader.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
        while (tomls.hasMoreElements()) {
            URL url = tomls.nextElement();
            Path root;
            try {
                // The mod root is taken as two folders above META-INF/neoforge.mods.toml, so a mod
                // packed in a jar fails here, although FML loads mods from jars.
                root = Path.of(url.toURI()).getParent().getParent();
            } catch (URISyntaxException | IllegalArgumentException e) {
                throw new IOException("Mods are loaded from folders by this host: " + url, e);
            }
            ROOTS.add(root);
            Config toml;
            try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                toml = new TomlParser().parse(r);
            }
            List<Config> mods = toml.get("mods");
            for (Config mod : mods) loadMod(mod.get("modId"), root);
        }
        for (ModContainer c : MODS) c.getEventBus().post(new RegisterPayloadHandlersEvent());
    }

    private static void loadMod(String modId, Path root) throws IOException {
        List<String> modClasses = new ArrayList<>(), subscribers = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path f : files.filter(p -> p.toString().endsWith(".class")).toList()) {
                try (InputStream in = Files.newInputStream(f)) {
                    scan(new ClassReader(in), modId, modClasses, subscribers);
                }
            }
        }
        ModContainer container = new ModContainer(modId);
        MODS.add(container);
        ModList.get().add(modId);
        ModLoadingContext.get().setActiveContainer(container);
        try {
            for (String name : modClasses) {
                Class<?> clazz = Class.forName(name, true, ModLoader.class.getClassLoader());
                // Only a public constructor taking exactly one IEventBus is used here; NeoForge
                // also accepts constructors that take a ModContainer or Dist.
                clazz.getConstructor(IEventBus.class).newInstance(container.getEventBus());
            }
            for (String name : subscribers) NeoForge.EVENT_BUS.register(Class.forName(name, true, ModLoader.class.getClassLoader()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod " + modId, e);
        } finally {
            ModLoadingContext.get().setActiveContainer(null);
        }
        LOGGER.info("Loaded mod {} ({} event subscribers)", modId, subscribers.size());
    }

    /** Reads only the class file's annotations, so no class is loaded for the scan. */
    private static void scan(ClassReader reader, String modId, List<String> modClasses, List<String> subscribers) {
        String name = reader.getClassName().replace('/', '.');
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                boolean mod = descriptor.equals("Lnet/neoforged/fml/common/Mod;");
                boolean sub = descriptor.equals("Lnet/neoforged/fml/common/EventBusSubscriber;");
                if (!mod && !sub) return null;
                return new AnnotationVisitor(Opcodes.ASM9) {
                    private String id = "";

                    @Override public void visit(String key, Object value) { if (key.equals("value") || key.equals("modid")) id = (String) value; }

                    @Override
                    public void visitEnd() {
                        if (!id.isEmpty() && !id.equals(modId)) return;
                        (mod ? modClasses : subscribers).add(name);
                    }
                };
            }
        }, ClassReader.SKIP_CODE);
    }

    /** Each SERVER config is read from its file (written with defaults and comments when missing or corrected), then Loading is posted. */
    public static void loadServerConfigs(Path serverConfigDir) throws IOException {
        for (ModContainer c : MODS) {
            for (ModConfig config : c.getConfigs()) {
                if (config.getType() != ModConfig.Type.SERVER) continue;
                Path file = serverConfigDir.resolve(config.getFileName());
                Files.createDirectories(file.getParent());
                boolean existed = Files.exists(file);
                try (CommentedFileConfig data = CommentedFileConfig.builder(file, TomlFormat.instance()).preserveInsertionOrder().sync().build()) {
                    data.load();
                    if (config.getSpec().load(data) || !existed) {
                        if (existed) LOGGER.warn("Configuration file {} is not correct. Correcting", file);
                        data.save();
                    }
                }
                c.getEventBus().post(new ModConfigEvent.Loading(config));
            }
        }
    }
}
