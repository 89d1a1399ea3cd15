/*
 * Opens the verified installer only if the workflow Result succeeded, and otherwise returns null.
 */
package app.renbero.desktop

import app.renbero.desktop.update.DesktopUpdateWorkflow

internal fun openVerifiedInstaller(updateWorkflow: Result<DesktopUpdateWorkflow>) =
    updateWorkflow.getOrNull()?.openVerifiedInstaller()
