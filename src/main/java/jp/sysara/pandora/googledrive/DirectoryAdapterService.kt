/*
 * Exposes Google Drive as a bound IDirectoryAdapter service. onBind hands out a DirectoryAdapter
 * binder unless the caller asks for a newer interface version. Every adapter call first fetches a
 * token from GoogledriveSession and then works by path. Delete and copy resolve paths to Drive
 * file ids through GoogledriveSession and call GoogleSession. Results go back as booleans, or as
 * int codes for file transfers, which stream content through a content Uri that the caller
 * supplies.
 */
package jp.sysara.pandora.googledrive

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.os.RemoteException
import java.io.File
import jp.sysara.pandora.file.IDirectoryAdapter
import jp.sysara.pandora.jota.plus.Const

class DirectoryAdapterService : Service() {

    override fun onBind(intent: Intent): IBinder? {
        // A missing extra reads as 0. If the caller sends a version one above
        // Const.CONNECTOR_IF_VERSION, onBind returns null and the bind yields no binder.
        val ver = intent.getIntExtra(Const.EXTRA_IF_VERSION, 0)
        return if (ver > Const.CONNECTOR_IF_VERSION) {
            null
        } else {
            DirectoryAdapter()
        }
    }

    override fun onUnbind(intent: Intent): Boolean {
        return super.onUnbind(intent)
    }

    private inner class DirectoryAdapter : IDirectoryAdapter.Stub() {
        @Throws(RemoteException::class)
        override fun ListFiles(path: String?): Array<String>? {
            val token = GoogledriveSession.getToken(applicationContext)
            return GoogledriveSession.listFiles(this@DirectoryAdapterService, token, path)
        }

        @Throws(RemoteException::class)
        override fun delete(path: String): Boolean {
            val token = GoogledriveSession.getToken(applicationContext)

            val id = GoogledriveSession.getFileId(token,path,true)
            // A path with no lookup result, or one whose file does not exist, counts as already
            // deleted, so delete returns true.
            return if(id == null || !id.exist){
                true
            }else{
                try {
                    GoogleSession.delete(token!!, id.fileid!!)
                    // Drops the cached lookup for path only after the remote delete returns; if it
                    // throws, the entry stays and false is returned.
                    GoogledriveSession.sFileIdMap.remove(path)
                    true
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                }
            }
        }

        @Throws(RemoteException::class)
        override fun copy(fromPath: String, toPath: String): Boolean {
            val token = GoogledriveSession.getToken(applicationContext)
            val fromId = GoogledriveSession.getFileId(token,fromPath,true)
            if( fromId == null || !fromId.exist ){
                return  false
            }
            var toId = GoogledriveSession.getFileId(token,toPath,true)
            if( toId == null ){
                return  false
            }
            // An existing target is deleted first and then looked up again, and the id from that
            // second lookup is the one passed on as toid.
            if(toId.exist){
                delete(toPath)
                toId = GoogledriveSession.getFileId(token,toPath,true)!!
            }
            // The copy is named after the last path segment, e.g. /docs/a.txt gives a.txt.
            val name = File(toPath).name
            return try {
                GoogleSession.copy(token!!, fromId.fileid!!,toId.fileid!!,name)
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }

        @Throws(RemoteException::class)
        override fun isLoggedin(): Boolean {
            val token = GoogledriveSession.getToken(applicationContext)

            return token != null
        }

        @Throws(RemoteException::class)
        override fun lastModified(path: String): Long {
            val token = GoogledriveSession.getToken(applicationContext)

            return GoogledriveSession.lastModified( token, path)
        }

        override fun readFile(path: String, fileProvider: Uri): Int {
            try {
                val token = GoogledriveSession.getToken(applicationContext)
                val inputStream = GoogledriveSession.download( token, path)
                // use closes both the download stream and the output stream; any exception thrown
                // in this block returns 1, otherwise the result is 0.
                inputStream.use { input ->
                    contentResolver.openOutputStream(fileProvider)?.use { out ->
                        input.copyTo(out)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return 1
            }
            return 0
        }

        override fun writeFile(path: String, fileProvider: Uri, size: Long): Int {
            return try {
                val token = GoogledriveSession.getToken(applicationContext)
                // result is null when the resolver gives no stream. Only an upload result of true
                // gives 0, anything else gives 1, and an exception gives -1.
                val result = contentResolver.openInputStream(fileProvider)?.use { input ->
                    GoogledriveSession.upload(token,path,input)
                }
                if (result == true) {
                    0
                } else {
                    1
                }
            } catch (e: Exception) {
                e.printStackTrace()
                -1
            }
        }

    }
}
