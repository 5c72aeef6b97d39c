/*
 * Performs the Drive operations for the rest of the package over one shared OkHttp client. Most go
 * through the Retrofit GoogleDriveApi, while download builds its request directly. Every method
 * takes a token plus Drive file ids and holds the same lock for its whole run, so requests made
 * through this object run one at a time. getList, download and lastModified report failure as
 * null. create, delete and copy throw IOException. update throws on an exception but returns false
 * on an unsuccessful response.
 */
package jp.sysara.pandora.googledrive

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import java.util.ArrayList
import jp.sysara.pandora.googledrive.scheme.GDFile
import jp.sysara.pandora.googledrive.scheme.GDList
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object GoogleSession {
    /**
     * The Drive server's address, from the system property googledrive.server.
     */
    private val server: String = System.getProperty("googledrive.server", "https://www.googleapis.com")

    private val moshi: Moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
    /**
     * Shared by the Retrofit instance and by the direct requests in download.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
            .build()

    /**
     * Endpoint paths in GoogleDriveApi begin with a slash, so Retrofit resolves them against the
     * root of server.
     */
    private val retrofit: Retrofit = Retrofit.Builder()
            .baseUrl(server)
            .addConverterFactory(
                    MoshiConverterFactory.create( moshi )
            )
            .client(client)
            .build()

    private val service: GoogleDriveApi = retrofit.create(GoogleDriveApi::class.java)

    // serializes all Drive requests
    private val lock = Unit


    @JvmStatic
    fun getList(token:String, parentid: String): ArrayList<GDFile>? {
        synchronized(lock) {
            return try {
                val list = ArrayList<GDFile>()
                var nextPageToken:String? = null

                // Fetches pages of up to 1000 entries until a response has no nextPageToken. For
                // example, 2500 children take three requests returning 1000, 1000 and 500.
                loop@while( true )
                {
                    // Matches children of parentid that are not trashed and are not Google Docs
                    // documents.
                    val query = "'" + parentid + "' in parents and trashed=false " +
                            "and mimeType!='application/vnd.google-apps.document'"
                    val response =
                        if( nextPageToken==null ) {
                            service.getFiles(token, 1000, query, GDList.FILE_FIELDS).execute()
                        }else {
                            service.getFiles(token, 1000, query, GDList.FILE_FIELDS,nextPageToken).execute()
                        }
                    if (response.isSuccessful) {
                        val body = response.body()
                        // A null body throws here and is caught below, so the whole method returns
                        // null.
                        for( r in body!!.files) {
                            list.add(r)
                        }
                        nextPageToken = body.nextPageToken
                    } else {
                        // An unsuccessful page fails the whole listing, as an exception does.
                        return null
                    }
                    if ( nextPageToken==null ) {
                        break@loop
                    }
                }

                list
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

    @JvmStatic
    fun download(token:String,fileid:String): InputStream? {
        synchronized(lock) {
            try {
                // alt=media asks for the file's content rather than its metadata.
                val url = "$server/drive/v3/files/$fileid?alt=media"
                val request = Request.Builder()
                        .url(url)
                        .addHeader("Authorization", "Bearer $token")
                        .get()
                        .build()

                val response = client.newCall(request).execute()
                return if (response.isSuccessful) {
                    // The response stays open until the caller closes the returned stream, and
                    // that stream is read after the lock is released.
                    response.body?.byteStream()
                } else {
                    response.close()
                    null
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return null
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun create(token:String,fileid:String,title:String): String {
        synchronized(lock) {
            try {
                // Builds e.g. {"name":"a.txt","mimeType":"text/plain","parents":[fileid]}, so
                // fileid is the folder that receives the new file.
                val jobj = JSONObject()
                jobj.put("name", title)
                jobj.put("mimeType", "text/plain")
                val jarray = JSONArray()
                jarray.put(0, fileid)
                jobj.put("parents", jarray)

                val body = jobj.toString().toByteArray(Charset.forName("UTF-8")).toRequestBody(
                    "application/json".toMediaType()
                )
                val response = service.insert(token, body).execute()
                if (response.isSuccessful) {
                    // A missing id throws IOException, which the catch below prints before a fresh
                    // IOException is thrown.
                    return response.body()?.id ?: throw IOException()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            throw IOException()
        }
    }


    @JvmStatic
    @Throws(IOException::class)
    fun update(token:String,fileid:String, inputStream: InputStream): Boolean {
        synchronized(lock) {
            try {
                val byteArrayOutputStream = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                // Buffers the whole stream in memory in 1024-byte reads. For example, 2500 bytes
                // take reads of 1024, 1024 and 452 before read returns -1.
                while (true) {
                    val n = inputStream.read(buffer)
                    if (n < 0) {
                        // end of stream
                        break
                    }
                    byteArrayOutputStream.write(buffer, 0, n)
                }
                byteArrayOutputStream.close()
                // The caller's stream is closed here once fully read.
                inputStream.close()

                val buf = byteArrayOutputStream.toByteArray()
                val body: RequestBody = buf.toRequestBody(
                    "application/octet-stream".toMediaType(),
                    0,
                    buf.size
                )

                val response =
                        service.upload("Bearer $token", fileid, body, "id,mimeType,modifiedTime,name,size").execute()
                // An unsuccessful HTTP response returns false; only an exception ends in
                // IOException.
                return response.isSuccessful
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            throw IOException()
        }
    }

    @Throws(IOException::class)
    fun delete(token:String,fileid:String) {
        synchronized(lock) {
            try {
                // Any exception from the call is printed and replaced by a new IOException.
                service.delete(fileid, token).execute()
                return
            } catch (e: Exception) {
                e.printStackTrace()
            }
            throw IOException()
        }
    }

    @JvmStatic
    fun lastModified(token:String,fileid:String):String? {
        synchronized(lock) {
            return try {
                // Returns modifiedTime as the string Drive sends, not a parsed time; an
                // unsuccessful response or an exception gives null.
                val response =
                    service.getFile(fileid,token, "id,mimeType,modifiedTime,name,size").execute()
                if (response.isSuccessful) {
                    response.body()?.modifiedTime
                } else {
                    null
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

    /**
     * Copies fromid into the folder toid under the name toname. Every failure ends in IOException.
     */
    @Throws(IOException::class)
    fun copy(token: String,fromid: String,toid:String,toname:String) {
        synchronized(lock) {
            try {
                val jobj = JSONObject()
                jobj.put("name", toname)
                // parents holds the single folder id toid, e.g. {"name":"a.txt","parents":[toid]}.
                jobj.put("parents", JSONArray().put(toid))
                val body = jobj.toString().toRequestBody("application/json".toMediaType())
                if (service.copy(fromid, token, body).execute().isSuccessful) {
                    return
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            throw IOException()
        }
    }
}
