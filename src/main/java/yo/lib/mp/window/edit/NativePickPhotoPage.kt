/*
 * Starts a new landscape from a photo picked through the host's dialog manager. doStart clears the
 * mask, turns off stuck checks on the GL task manager and adds a wait-screen ManualTask if the
 * host has none, then opens the picker. A picked JPEG is stored on the host. A TaskGroup then
 * acquires a new landscape id, sets it on the host and watches the pending save task that writes
 * the photo. The page ends when the group finishes without being cancelled. Picking no image sends
 * the user back.
 */
package yo.lib.mp.window.edit

import d8.LayoutSettings
import fh.PhotoPicker
import report.ErrorReporter
import n9.PickedImage
import rs.core.log
import rs.core.task.ManualTask
import rs.core.task.TaskGroup
import rs.core.task.TaskWatcher
import rs.lib.mp.ui.DialogButton
import yo.lib.mp.model.YoModel

class NativePickPhotoPage(val source: PhotoPicker.Source): NativePage() {
    override fun doStart() {
        host.maskPng = null
        glThreadController.post {
            val taskManager = host.win.stageManager.taskManager
            taskManager.checkStuck = false
            taskManager.queue.moveTo(taskManager.queue.position)
        }
        // An existing wait task is reused, so repeated starts do not add more.
        if (host.waitScreenManualTask == null) {
            val task = ManualTask()
            host.waitScreenManualTask = task
            glThreadController.post {
                val taskManager = host.win.stageManager.taskManager
                log("NativePickPhotoPage.doStart(), before toCheckStuck=false")
                taskManager.addTask(task, true)
            }
        }
        pickImage()
    }

    override fun doFinish() {

    }


    private fun pickImage() {
        host.win.dialogManager.pickPhoto(source, PickedImage.Format.JPEG) {
            log("AuthorLandscape.Wizard", "received image from $source")
            onImagePicked(it)
        }
    }

    private fun onImagePicked(image: PickedImage?) {
        host.photoJpg = image
        val photoJpg = image?.bytes
        log("photoJpg=$photoJpg")
        // A null image or null bytes counts as a cancelled pick.
        if (photoJpg == null) {
            host.onBackAction()
            return
        }

        val taskGroup = TaskGroup()
        taskGroup.name = "NativePickPhotoPage, create files"

        val landscapeIdTask = YoModel.landscapeManager.diskRepo.acquireNewId()
        landscapeIdTask.onFinishSignal.add { _ ->
            val landscapeId = landscapeIdTask.id
            // If no id comes back, the group is cancelled so its finish handler returns early.
            // Closing the error dialog reopens the picker.
            if (landscapeId == null) {
                ErrorReporter.report(IllegalStateException("acquireNewId() failed"))
                taskGroup.cancel()
                val builder = host.win.dialogManager.createDialog()
                builder.setTitle(LayoutSettings.localize("Error"))
                builder.setMessage("acquireNewId()")
                builder.addButton(DialogButton("OK"))
                builder.setCallback {
                    pickImage()
                }
                builder.show()
                return@add
            }

            host.setLandscapeId(landscapeId)

            log("landscapeIdTask.onFinish(), landscapeId=$landscapeId")
            val saveTask = host.requestPendingSaveTask()
            saveTask.includeNomediaFile = true
            // Reads host.photoJpg again, which was set in onImagePicked. checkNotNull throws if it
            // has been cleared since.
            saveTask.photoJpg = checkNotNull(host.photoJpg).bytes
            val watcher = TaskWatcher(saveTask)
            watcher.isWatcher = true
            taskGroup.add(watcher)
            host.checkNextDiskOperation()
        }

        taskGroup.add(landscapeIdTask)
        taskGroup.onFinishSignal.add { _ ->
            log("NativePickPhotoPage.onFinish saving")
            if (taskGroup.isCancelled) return@add
            // done is called only if the page is still running when the group finishes.
            if (isRunning) {
                host.requireLandscapeId()
                done()
            }
        }

        taskGroup.start()
    }
}
