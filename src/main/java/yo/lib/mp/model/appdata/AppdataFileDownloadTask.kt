package yo.lib.mp.model.appdata

import java.io.File
import rs.core.file.FileDownloadTask
import rs.core.file.FileManager

/**
 * Downloads a file of the app-data server (serverPath under AppdataServer.SERVER_URL) into the
 * download cache, where fileId keeps versions apart; a file already there is not downloaded again.
 */
class AppdataFileDownloadTask(serverPath: String, fileId: Long) :
    FileDownloadTask("${AppdataServer.SERVER_URL}/$serverPath", File(FileManager.appdataDir(), "files/$fileId/" + serverPath.substringAfterLast('/')))
