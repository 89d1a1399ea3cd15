/*
 * Checks for updates only if creating the workflow succeeded.
 */
package app.renbero.desktop

import app.renbero.desktop.update.DesktopUpdateWorkflow

internal suspend fun checkUpdateJob(updateWorkflow: Result<DesktopUpdateWorkflow>) {
    updateWorkflow.getOrNull()?.check()
}
