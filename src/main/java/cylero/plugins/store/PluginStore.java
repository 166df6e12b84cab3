/*
 * Keeps plugin JARs in a plugins directory: it lists them with their sidecar .plugin.meta
 * properties, installs a JAR by staging it in a cache directory and moving it in, and removes a
 * JAR together with its sidecar. When a registry file exists, installs and removals are also
 * mirrored through PluginCatalog by copying or deleting the JAR in its catalog directory and
 * upserting or removing the matching entry. Lookups rescan the directory on every call, so the
 * three paths are the only state.
 */
package cylero.plugins.store;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Stream;

import cylero.errors.ErrorCode;
import cylero.errors.CyleroException;
import cylero.platform.CyleroHome;

/**
 * Repositório em disco de JARs em {@code plugins/} e cache em {@code cache/}, com espelho opcional no catálogo.
 */
public final class PluginStore {

    private final Path pluginsDir;
    private final Path cacheDir;
    private final Path registryFile;

    public PluginStore() {
        var home = CyleroHome.get();
        this.pluginsDir = home.pluginsDirectory();
        this.cacheDir = home.cacheDirectory();
        // Stays null when no catalog is located, which turns catalog mirroring off in
        // rememberInCatalog and forgetFromCatalog.
        this.registryFile = PluginCatalog.locateFromHome(home.rootDirectory()).orElse(null);
    }

    public PluginStore(Path pluginsDir, Path cacheDir) {
        this(pluginsDir, cacheDir, null);
    }

    public PluginStore(Path pluginsDir, Path cacheDir, Path registryFile) {
        // Paths are normalized and made absolute so the startsWith containment checks in
        // installFromFile and remove compare like with like.
        this.pluginsDir = pluginsDir.normalize().toAbsolutePath();
        this.cacheDir = cacheDir.normalize().toAbsolutePath();
        this.registryFile = registryFile == null ? null : registryFile.normalize().toAbsolutePath();
    }

    public List<InstalledPluginRef> listInstalled() throws IOException {
        if (!Files.isDirectory(pluginsDir)) {
            return List.of();
        }
        List<InstalledPluginRef> result = new ArrayList<>();
        try (Stream<Path> stream = Files.list(pluginsDir)) {
            // Only direct children whose names end in .jar count. Their order follows Files.list,
            // which guarantees no sort.
            stream.filter(p -> p.getFileName().toString().endsWith(".jar"))
                    .forEach(jar -> result.add(toRef(jar)));
        }
        return result;
    }

    /**
     * Copia JAR para {@code cache/} (ficheiro temporário) e por fim para {@code plugins/}.
     */
    public Path installFromFile(Path sourceJar) throws CyleroException, IOException {
        if (sourceJar == null || !Files.isRegularFile(sourceJar)) {
            throw new CyleroException(ErrorCode.INVALID_PATH);
        }
        String fileName = sourceJar.getFileName().toString();
        // Rejecting .. in the name, plus the startsWith check below, keeps the destination inside
        // pluginsDir.
        if (!fileName.endsWith(".jar") || fileName.contains("..")) {
            throw new CyleroException(ErrorCode.INVALID_PATH);
        }
        Files.createDirectories(pluginsDir);
        Files.createDirectories(cacheDir);
        Path dest = pluginsDir.resolve(fileName).normalize();
        if (!dest.startsWith(pluginsDir.normalize().toAbsolutePath())) {
            throw new CyleroException(ErrorCode.INVALID_PATH);
        }
        // The random UUID gives each attempt its own staging file, such as chat.jar.<uuid>.part,
        // so repeated or concurrent attempts do not collide.
        Path tmp = cacheDir.resolve(fileName + "." + UUID.randomUUID() + ".part");
        try {
            Files.copy(sourceJar, tmp, StandardCopyOption.REPLACE_EXISTING);
            // The move replaces an existing JAR of the same name. ATOMIC_MOVE keeps a half-copied
            // file out of plugins/, and if the file system cannot move atomically, Files.move
            // throws an IOException that is handled below.
            Files.move(tmp, dest, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            rememberInCatalog(sourceJar, fileName);
            return dest;
        } catch (IOException e) {
            try {
                Files.deleteIfExists(tmp);
            } catch (IOException ignored) {
                // best-effort
            }
            throw new CyleroException(ErrorCode.PLUGIN_INSTALL_FAILED, e);
        }
    }

    public void remove(Path jarInPluginsDir) throws CyleroException, IOException {
        Path normalized = jarInPluginsDir.normalize().toAbsolutePath();
        Path pluginsAbs = pluginsDir.normalize().toAbsolutePath();
        // Both sides are normalized, so a path such as plugins/../x.jar resolves outside the
        // directory and is rejected.
        if (!normalized.startsWith(pluginsAbs) || !normalized.getFileName().toString().endsWith(".jar")) {
            throw new CyleroException(ErrorCode.INVALID_PATH);
        }
        try {
            Files.deleteIfExists(normalized);
            Files.deleteIfExists(PluginMetadataWriter.metaPathFor(normalized));
            forgetFromCatalog(normalized.getFileName().toString());
        } catch (IOException e) {
            throw new CyleroException(ErrorCode.PLUGIN_REMOVE_FAILED, e);
        }
    }

    public boolean exists(String arquivoId) throws IOException {
        return findJarByArquivoId(arquivoId).isPresent();
    }

    /**
     * Reads every sidecar on each call and returns the first JAR, in listing order, whose
     * arquivoId equals id. A null or blank id returns empty without scanning.
     */
    public Optional<Path> findJarByArquivoId(String id) throws IOException {
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }
        for (InstalledPluginRef ref : listInstalled()) {
            if (ref.getArquivoId().map(id::equals).orElse(false)) {
                return Optional.of(ref.getJarPath());
            }
        }
        return Optional.empty();
    }

    private InstalledPluginRef toRef(Path jar) {
        Properties meta = loadMeta(PluginMetadataWriter.metaPathFor(jar));
        String fileName = jar.getFileName().toString();
        return new InstalledPluginRef(
                jar,
                fileName,
                optional(meta, "arquivoId"),
                optional(meta, "version"),
                optional(meta, "name"),
                optional(meta, "displayName"),
                optional(meta, "identifier"),
                optional(meta, "author"));
    }

    /**
     * Blank values count as absent, and present values are trimmed, so " 1.2 " becomes 1.2.
     */
    private static Optional<String> optional(Properties meta, String key) {
        String v = meta.getProperty(key);
        if (v == null || v.isBlank()) {
            return Optional.empty();
        }
        return Optional.of(v.trim());
    }

    /**
     * Always returns a Properties object, empty when the sidecar is missing or unreadable, so
     * listing never fails because of metadata.
     */
    private Properties loadMeta(Path metaPath) {
        Properties props = new Properties();
        if (!Files.isRegularFile(metaPath)) {
            return props;
        }
        try (InputStream in = Files.newInputStream(metaPath)) {
            props.load(in);
        } catch (IOException e) {
            // metadado ilegível: ignora
        }
        return props;
    }

    private void rememberInCatalog(Path sourceJar, String fileName) throws IOException {
        if (registryFile == null || !Files.isRegularFile(registryFile)) {
            return;
        }
        Path catalogDir = PluginCatalog.catalogDirectory(registryFile);
        Files.createDirectories(catalogDir);
        // The catalog keeps its own copy of the JAR under the same name, overwriting any earlier
        // copy, before the entry is upserted with the file's stem and fixed values.
        Files.copy(sourceJar, catalogDir.resolve(fileName), StandardCopyOption.REPLACE_EXISTING);
        PluginCatalog.upsert(registryFile, new PluginCatalog.Entry(
                PluginCatalog.stemOf(fileName),
                PluginCatalog.CATALOG_PATH,
                "jar",
                fileName,
                "Social"));
    }

    private void forgetFromCatalog(String fileName) throws IOException {
        if (registryFile == null || !Files.isRegularFile(registryFile)) {
            return;
        }
        // Deletes the catalog copy first, then the catalog entries that refer to this JAR file
        // name.
        Files.deleteIfExists(PluginCatalog.catalogDirectory(registryFile).resolve(fileName));
        PluginCatalog.removeMatchingJar(registryFile, fileName);
    }
}
