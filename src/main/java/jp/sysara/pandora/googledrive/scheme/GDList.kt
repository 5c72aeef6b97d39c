/*
 * One page of Drive files plus the token for the next page.
 */
package jp.sysara.pandora.googledrive.scheme

data class GDList(
        var nextPageToken: String? = null,
        var files: List<GDFile> = ArrayList()
) {
    companion object {
        /**
         * Field selector limiting each file to five properties.
         */
        val FILE_FIELDS = "files(id,mimeType,modifiedTime,name,size),nextPageToken"
    }
}
