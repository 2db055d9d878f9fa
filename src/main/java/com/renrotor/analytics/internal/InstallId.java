/*
 * Derives a per-product install id as the lowercase hex SHA-256 of a fixed prefix, the product id
 * and a machine id. On Windows the machine id comes from the registry through a native call,
 * otherwise from the first non-empty of two Linux machine-id files; when neither yields one, a
 * random UUID is saved in the given preferences node and reused on later calls. Trimming and
 * lowercasing both parts keeps the hash the same for " App " and "app".
 */
package com.renrotor.analytics.internal;

import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.UUID;
import java.util.prefs.Preferences;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_INT;

/**
 * A stable install identifier without phoning home: SHA-256 over the product id
 * and the OS machine id (or a saved random fallback), so one value can never be
 * correlated across {@code product_id}s.
 */
public final class InstallId {

    private static final String SAVED_ID = "machine_id_fallback";

    private InstallId() {}

    public static String of(String productId, Preferences node) {
        var machineId = readMachineId();
        if (machineId == null) {
            // Reached when no machine id is readable; the saved value keeps the id stable across
            // runs.
            machineId = node.get(SAVED_ID, null);
            if (machineId == null) {
                machineId = UUID.randomUUID().toString();
                node.put(SAVED_ID, machineId);
            }
        }
        // Input looks like "renrotor-analytics:app:<machine id>" and yields 64 hex characters; a
        // different product id gives an unrelated value on the same machine.
        return sha256("renrotor-analytics:" + productId.trim().toLowerCase()
                + ":" + machineId.trim().toLowerCase());
    }

    private static String readMachineId() {
        // Case-sensitive prefix test on os.name, unlike SystemInfo, which lowercases first.
        if (System.getProperty("os.name", "").startsWith("Windows")) {
            return WindowsMachineGuid.read();
        }
        for (var path : new String[] { "/etc/machine-id", "/var/lib/dbus/machine-id" }) {
            try {
                var id = Files.readString(Path.of(path)).trim();
                if (!id.isEmpty()) return id;
            } catch (IOException | SecurityException ignored) {
            }
        }
        return null;
    }

    private static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Reads the Windows MachineGuid via the FFM API; null on failure. */
    private static final class WindowsMachineGuid {

        private static final int HKEY_LOCAL_MACHINE = 0x80000002;
        private static final int RRF_RT_REG_SZ = 0x00000002;      // string values
        private static final int RRF_SUBKEY_WOW6464KEY = 0x00010000; // 64-bit view for a 32-bit JVM

        private static final int BUFFER_BYTES = 256;

        static String read() {
            // The confined arena frees every native allocation and the library lookup when the try
            // block ends.
            try (var arena = Arena.ofConfined()) {
                var linker = Linker.nativeLinker();
                var advapi32 = SymbolLookup.libraryLookup("advapi32", arena);

                var regGetValue = linker.downcallHandle(advapi32.findOrThrow("RegGetValueW"),
                        FunctionDescriptor.of(JAVA_INT,
                                ADDRESS, ADDRESS, ADDRESS, JAVA_INT, ADDRESS, ADDRESS, ADDRESS));

                var buffer = arena.allocate(BUFFER_BYTES);
                var size = arena.allocate(JAVA_INT);
                size.set(JAVA_INT, 0, BUFFER_BYTES);

                // invokeExact needs the argument types and the int cast to match the descriptor
                // exactly; the size cell starts at 256 bytes, room for 128 UTF-16 units, and a
                // nonzero return means failure and gives null.
                var result = (int) regGetValue.invokeExact(
                        MemorySegment.ofAddress(HKEY_LOCAL_MACHINE),
                        arena.allocateFrom("SOFTWARE\\Microsoft\\Cryptography", StandardCharsets.UTF_16LE),
                        arena.allocateFrom("MachineGuid", StandardCharsets.UTF_16LE),
                        RRF_RT_REG_SZ | RRF_SUBKEY_WOW6464KEY,
                        MemorySegment.NULL, buffer, size);
                if (result != 0) return null;

                var value = buffer.getString(0, StandardCharsets.UTF_16LE).trim();
                return value.isEmpty() ? null : value;
            } catch (Throwable ignored) {
                return null;
            }
        }
    }
}
