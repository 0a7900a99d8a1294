/*
 * Decides how the QM server subprocess is started. buildCommand looks for qmdb-server.exe in a
 * qmdb directory beside the running launcher, and for the native launcher library, taken from the
 * --launcher.library entry of eclipse.commands or else an eclipse_*.dll in a Win32 fragment of the
 * equinox launcher bundle. Only when both are found does it fill a bundled .ini template with
 * startup path, library, VM, VM arguments, delegate main class, classpath and server arguments,
 * write it into the meta directory and return a command running the launcher with that .ini;
 * otherwise the caller's fallback command is returned unchanged.
 */
package com.renritor.ee.qm.launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.Log;
import org.jkiss.utils.StringUtils;
import org.osgi.framework.Bundle;

/**
 * Builds the command line used to start the QM server subprocess, through the
 * native QM server launcher and a generated {@code .ini} when available.
 */
final class QMDBLauncherSupport {

    private static final String ECLIPSE_LAUNCHER_PROPERTY = "eclipse.launcher";
    private static final String ECLIPSE_VM_PROPERTY = "eclipse.vm";
    private static final String ECLIPSE_COMMANDS_PROPERTY = "eclipse.commands";
    private static final String LAUNCHER_LIBRARY_ARG = "--launcher.library";
    private static final String LAUNCHER_INI_ARG = "--launcher.ini";
    private static final String DELEGATE_MAIN_CLASS = "com.renritor.ee.qm.app.QMDBServerLauncher";
    private static final String WINDOWS_LAUNCHER_INI = "qmdb-launcher.ini";
    private static final String WINDOWS_LAUNCHER_TEMPLATE = "resources/qmdb/windows/qmdb-launcher.ini.template";
    private static final String LAUNCHER_BUNDLE_ID = "org.jkiss.dbeaver.launcher";
    private static final String QM_SERVER_LAUNCHER_DIR = "qmdb";
    private static final String QM_SERVER_LAUNCHER_NAME = "qmdb-server.exe";
    private static final String EQUINOX_LAUNCHER_BUNDLE_ID = "org.eclipse.equinox.launcher";
    private static final String WINDOWS_NATIVE_FRAGMENT_MARKER = ".win32.";
    private static final String WINDOWS_NATIVE_LIB_PREFIX = "eclipse_";
    private static final String WINDOWS_NATIVE_LIB_SUFFIX = ".dll";

    private QMDBLauncherSupport() {
    }

    /**
     * Command for server startup. Uses the native QM server launcher with a
     * generated {@code .ini} when both the launcher and its library are found,
     * otherwise returns {@code fallbackCommand}.
     */
    @NotNull
    static List<String> buildCommand(
        @NotNull Log log,
        @NotNull Path metaDir,
        @NotNull List<String> fallbackCommand,
        @NotNull String javaExecutable,
        @NotNull List<String> javaVmArgs,
        @NotNull String classpath,
        @NotNull List<String> serverArgs
    ) throws IOException {
        Path launcherPath = findCurrentLauncherPath();
        String launcherLibrary = findCurrentLauncherLibrary();
        // If either piece is missing no .ini is written and the caller's own command is used as
        // is.
        if (launcherPath == null || launcherLibrary == null) {
            return fallbackCommand;
        }
        // Resolved only after both lookups succeed, so a missing launcher bundle raises
        // IOException only on the native-launcher path.
        Path launcherStartupPath = resolveLauncherStartupPath();
        String vmPath = resolveCurrentVmPath(javaExecutable);
        Path launcherIni = writeLauncherIni(
            metaDir,
            launcherStartupPath,
            launcherLibrary,
            vmPath,
            javaVmArgs,
            classpath,
            serverArgs);
        log.trace("[QMDB] Resolved launcher executable: " + launcherPath);
        // The returned command carries only the ini path; VM, classpath and server arguments all
        // travel inside the generated file.
        return List.of(
            launcherPath.toString(),
            LAUNCHER_INI_ARG,
            launcherIni.toString());
    }

    @Nullable
    private static Path findCurrentLauncherPath() {
        String launcher = System.getProperty(ECLIPSE_LAUNCHER_PROPERTY);
        if (launcher == null || launcher.isBlank()) {
            return null;
        }
        // Example: an eclipse.launcher of C:\app\main.exe yields C:\app\qmdb\qmdb-server.exe,
        // which is used only if it exists as a regular file.
        Path parentLauncher = Path.of(launcher).toAbsolutePath().normalize();
        Path qmLauncher = parentLauncher.resolveSibling(QM_SERVER_LAUNCHER_DIR)
            .resolve(QM_SERVER_LAUNCHER_NAME);
        if (Files.isRegularFile(qmLauncher)) {
            return qmLauncher;
        }
        return null;
    }

    @Nullable
    private static String findCurrentLauncherLibrary() {
        String commands = System.getProperty(ECLIPSE_COMMANDS_PROPERTY);
        if (commands != null && !commands.isBlank()) {
            // eclipse.commands holds one argument per line, so it is split on any line break; the
            // loop stops one short of the end because the value sits on the following line.
            String[] args = commands.split("\\R");
            for (int i = 0; i < args.length - 1; i++) {
                if (LAUNCHER_LIBRARY_ARG.equals(args[i].trim())) {
                    // An empty value after the flag ends the search instead of scanning for a
                    // later flag, and control falls through to the bundle lookup.
                    String value = args[i + 1].trim();
                    if (!value.isEmpty()) {
                        return value;
                    }
                    break;
                }
            }
        }
        return resolveLauncherLibraryFromBundle();
    }

    /**
     * Resolves {@code eclipse_*.dll} from the installed equinox launcher Win32 fragment.
     */
    @Nullable
    private static String resolveLauncherLibraryFromBundle() {
        Bundle host = Platform.getBundle(EQUINOX_LAUNCHER_BUNDLE_ID);
        if (host == null) {
            return null;
        }
        Bundle[] fragments = Platform.getFragments(host);
        if (fragments == null) {
            return null;
        }
        for (Bundle fragment : fragments) {
            String symbolicName = fragment.getSymbolicName();
            // Only fragments with .win32. in the symbolic name are searched for the library.
            if (symbolicName == null
                || !symbolicName.contains(WINDOWS_NATIVE_FRAGMENT_MARKER)) {
                continue;
            }
            Path fragmentPath = FileLocator.getBundleFileLocation(fragment)
                .map(File::toPath)
                .map(Path::toAbsolutePath)
                .map(Path::normalize)
                .orElse(null);
            // Jar-packaged fragments are skipped; the DLL is looked for only among the files of an
            // unpacked fragment directory.
            if (fragmentPath == null || !Files.isDirectory(fragmentPath)) {
                continue;
            }
            // Only the top level of the directory is listed, and the first eclipse_*.dll the
            // listing yields wins, in whatever order the file system returns entries.
            try (Stream<Path> stream = Files.list(fragmentPath)) {
                Optional<Path> dll = stream
                    .filter(p -> {
                        String name = p.getFileName().toString();
                        return name.startsWith(WINDOWS_NATIVE_LIB_PREFIX)
                            && name.endsWith(WINDOWS_NATIVE_LIB_SUFFIX);
                    })
                    .findFirst();
                if (dll.isPresent()) {
                    return dll.get().toString();
                }
            } catch (IOException ignored) {
                // try next fragment
            }
        }
        return null;
    }

    @NotNull
    private static String resolveCurrentVmPath(@NotNull String javaExecutable) {
        // eclipse.vm, when set and not blank, takes precedence over the Java executable the caller
        // passed in.
        String currentVm = System.getProperty(ECLIPSE_VM_PROPERTY);
        if (currentVm != null && !currentVm.isBlank()) {
            return currentVm;
        }
        return javaExecutable;
    }

    @NotNull
    private static Path resolveLauncherStartupPath() throws IOException {
        Bundle bundle = Platform.getBundle(LAUNCHER_BUNDLE_ID);
        if (bundle == null) {
            throw new IOException("Launcher bundle is not available: " + LAUNCHER_BUNDLE_ID);
        }
        Path bundlePath = FileLocator.getBundleFileLocation(bundle)
            .map(File::toPath)
            .map(Path::toAbsolutePath)
            .map(Path::normalize)
            .orElseThrow(() -> new IOException("Cannot resolve launcher bundle path: " + LAUNCHER_BUNDLE_ID));
        // When the bundle is an unpacked directory holding target/classes, as in a build output
        // layout, that classes directory becomes the startup path; a jar or any other directory is
        // used as is.
        if (Files.isDirectory(bundlePath)) {
            Path classes = bundlePath.resolve("target").resolve("classes");
            if (Files.isDirectory(classes)) {
                return classes.normalize();
            }
        }
        return bundlePath;
    }

    @NotNull
    private static Path writeLauncherIni(
        @NotNull Path metaDir,
        @NotNull Path startupPath,
        @NotNull String launcherLibrary,
        @NotNull String vmPath,
        @NotNull List<String> javaVmArgs,
        @NotNull String classpath,
        @NotNull List<String> serverArgs
    ) throws IOException {
        String template = readLauncherTemplate();
        // Server arguments are Unicode-escaped, and both list placeholders expand to one item per
        // line, matching the one-argument-per-line ini format; paths and classpath are inserted
        // verbatim.
        String launcherIni = template
            .replace("${startup}", startupPath.toString())
            .replace("${launcherLibrary}", launcherLibrary)
            .replace("${delegateMainClass}", DELEGATE_MAIN_CLASS)
            .replace("${delegateClasspath}", classpath)
            .replace("${delegateArgs}", serverArgs.stream()
                .map(StringUtils::escapeUnicode)
                .collect(Collectors.joining(System.lineSeparator())))
            .replace("${vm}", vmPath)
            .replace("${vmArgs}", String.join(System.lineSeparator(), javaVmArgs));
        Path iniFile = metaDir.resolve(WINDOWS_LAUNCHER_INI);
        // Writing to a .tmp sibling and then moving it means the launcher never reads a
        // half-written ini; the move replaces any ini left from an earlier start.
        Path tmpFile = iniFile.resolveSibling(iniFile.getFileName() + ".tmp");
        Files.writeString(tmpFile, launcherIni, StandardCharsets.UTF_8,
            StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
            StandardOpenOption.WRITE);
        try {
            Files.move(tmpFile, iniFile, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Falls back to a non-atomic replacing move where the file system cannot rename
            // atomically.
            Files.move(tmpFile, iniFile, StandardCopyOption.REPLACE_EXISTING);
        }
        return iniFile;
    }

    @NotNull
    private static String readLauncherTemplate() throws IOException {
        // The template is loaded through this class's class loader, so it must be packaged on this
        // bundle's classpath; a missing resource becomes IOException.
        try (InputStream inputStream = QMDBLauncherSupport.class.getClassLoader()
            .getResourceAsStream(WINDOWS_LAUNCHER_TEMPLATE)) {
            if (inputStream == null) {
                throw new IOException("Windows launcher template not found: " + WINDOWS_LAUNCHER_TEMPLATE);
            }
            return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

}
