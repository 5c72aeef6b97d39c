/*
 * Holds one Drive file's metadata as a mutable bean. Each scalar field starts null and each list
 * starts empty, so an absent value reads as null or an empty list.
 */
package jp.sysara.pandora.googledrive.scheme

class Item {
    var alternateLink: String? = null

    var appDataContents: Boolean? = null

    var copyable: Boolean? = null

    var createdDate: String? = null

    var downloadUrl: String? = null

    var editable: Boolean? = null

    var embedLink: String? = null

    var etag: String? = null

    var explicitlyTrashed: Boolean? = null

    /**
     * Per-format download URLs, held in ExportLinks.
     */
    var exportLinks: ExportLinks? = null

    var fileExtension: String? = null

    /**
     * Size held as text, so parse it before doing any arithmetic.
     */
    var fileSize: String? = null

    var headRevisionId: String? = null

    var iconLink: String? = null

    var id: String? = null

    var kind: String? = null

    /**
     * Flags such as trashed, starred and hidden, held in Labels.
     */
    var labels: Labels? = null

    var lastModifyingUser: LastModifyingUser? = null

    var lastModifyingUserName: String? = null

    var lastViewedByMeDate: String? = null

    var markedViewedByMeDate: String? = null

    var md5Checksum: String? = null

    var mimeType: String? = null

    var modifiedByMeDate: String? = null

    var modifiedDate: String? = null

    var originalFilename: String? = null

    var ownerNames: List<String> = ArrayList()

    var owners: List<Owner> = ArrayList()

    var parents: List<Parent> = ArrayList()

    /**
     * Also held as text rather than as a number.
     */
    var quotaBytesUsed: String? = null

    var selfLink: String? = null

    var shared: Boolean? = null

    var thumbnailLink: String? = null

    var title: String? = null

    var userPermission: UserPermission? = null

    var version: String? = null

    var webContentLink: String? = null

    var writersCanShare: Boolean? = null

    var properties: List<Property> = ArrayList()
}
