/*
 * Declares the Retrofit calls against the Drive v3 REST API that GoogleSession makes: listing,
 * reading metadata, creating, copying, deleting and uploading file content. All calls except
 * upload pass the token as the access_token query parameter. Upload sends it in the Authorization
 * header, so its caller adds the Bearer prefix. The fields parameters name which response fields
 * Drive returns.
 */
package jp.sysara.pandora.googledrive

import jp.sysara.pandora.googledrive.scheme.GDError
import jp.sysara.pandora.googledrive.scheme.GDFile
import jp.sysara.pandora.googledrive.scheme.GDList
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface GoogleDriveApi {

    /**
     * Fetches the first page of a listing; q is the search query and pageSize caps the entries per
     * page.
     */
    @GET("/drive/v3/files")
    fun getFiles(@Query("access_token") token: String?,
                 @Query("pageSize") max_result: Int,
                 @Query("q") query:String,
                 @Query("fields") fields:String
    ): Call<GDList>

    /**
     * Same listing with pageToken, used to fetch each page after the first.
     */
    @GET("/drive/v3/files")
    fun getFiles(@Query("access_token") token: String?,
                 @Query("pageSize") max_result: Int,
                 @Query("q") query:String,
                 @Query("fields") fields:String,
                 @Query("pageToken") pageToken:String?
    ): Call<GDList>

    @DELETE("/drive/v3/files/{fileid}")
    fun delete(@Path("fileid")fileid: String,
               @Query("access_token") token: String?
    ): Call<GDError>

    @GET("/drive/v3/files/{fileid}")
    fun getFile(
        @Path("fileid")fileid: String,
        @Query("access_token") token: String?,
        @Query("fields") fields: String
    ): Call<GDFile>

    @POST("/drive/v3/files")
    fun insert(@Query("access_token") token: String?, @Body json: RequestBody?): Call<GDFile>

    /**
     * Copies fileid; the JSON body carries the new name and parents.
     */
    @POST("/drive/v3/files/{fileid}/copy")
    fun copy(@Path("fileid") fileid: String,
             @Query("access_token") token: String?,
             @Body json: RequestBody?
    ): Call<GDFile>

    /**
     * PATCH with uploadType=media replaces the content of the existing file fileid with the raw
     * request body.
     */
    @PATCH("/upload/drive/v3/files/{fileid}?uploadType=media")
    fun upload(
        @Header("Authorization") token: String?,
        @Path("fileid") fileid: String,
        @Body file: RequestBody,
        @Query("fields") fields: String
    ): Call<GDFile>

}
