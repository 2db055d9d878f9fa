/*
 * Reports platform, OS name and architecture from JVM system properties, reading /etc/os-release
 * for the Linux name.
 */
package com.renrotor.analytics.internal;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/** OS / platform details (macos, windows, linux). */
public final class SystemInfo {

    private SystemInfo() {}

    public static String platform() {
        var name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.startsWith("windows")) return "windows";
        // Every OS name that does not start with windows or mac is reported as linux.
        return name.startsWith("mac") ? "macos" : "linux";
    }

    public static String os() {
        return switch (platform()) {
            case "windows" -> System.getProperty("os.name", "Windows");
            case "macos" -> "macOS " + System.getProperty("os.version", "");
            default -> linuxName();
        };
    }

    public static String arch() {
        return System.getProperty("os.arch", "");
    }

    private static String linuxName() {
        try {
            for (var line : Files.readAllLines(Path.of("/etc/os-release"))) {
                if (line.startsWith("PRETTY_NAME=")) {
                    // Strips quotes, so PRETTY_NAME="Example OS 1" yields Example OS 1; an empty
                    // value keeps scanning, and no match or a read error falls back to Linux plus
                    // os.version.
                    var name = line.substring("PRETTY_NAME=".length()).replace("\"", "").trim();
                    if (!name.isEmpty()) return name;
                }
            }
        } catch (IOException | SecurityException ignored) {
        }
        return "Linux " + System.getProperty("os.version", "");
    }
}
