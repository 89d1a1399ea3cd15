package app.renbero.desktop.ble

import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

private fun defaultDesktopBleHelper(): Path {
    val os = System.getProperty("os.name").lowercase(Locale.ROOT)
    val name = if (os.contains("win")) "renbero-ble-winrt.exe" else "renbero-ble-corebluetooth"
    // A missing or blank resource directory fails with IllegalStateException.
    val root = System.getProperty("compose.application.resources.dir")
        ?.takeIf { it.isNotBlank() }
        ?.let(Path::of)
        ?: error("packaged BLE helper resource directory is unavailable")
    val bundled = root.resolve("ble").resolve(name)
    if (Files.isExecutable(bundled)) return bundled
    // On Windows the bundled path is used as is, executable or not. Only other systems copy it.
    if (os.contains("win")) return bundled
    // Non-executable bundled helper is copied to a user-writable location first.
    return DesktopNativeHelperMaterializer.materialize(
        bundled,
        Path.of(System.getProperty("user.home")).resolve("Library/Application Support/RenbeRo/native/ble-v1").resolve(name),
    )
}
