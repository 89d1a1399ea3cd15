/*
 * Downloads and verifies an update only if creating the workflow succeeded.
 */
package app.renbero.desktop

import app.renbero.desktop.update.DesktopUpdateWorkflow

internal suspend fun downloadUpdateJob(updateWorkflow: Result<DesktopUpdateWorkflow>) {
    updateWorkflow.getOrNull()?.downloadAndVerify()
}
