package jp.sysara.pandora.googledrive.scheme

/**
 * One Drive file or folder, holding only the properties requested in GDList.FILE_FIELDS. size is
 * a decimal String, and folders have none.
 */
data class GDFile(
        var id: String? = null,
        var name: String? = null,
        var mimeType: String? = null,
        var modifiedTime: String? = null,
        var size: String? = null
)
