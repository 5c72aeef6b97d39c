/*
 * Boolean flags on a Drive file, each null when unset.
 */
package jp.sysara.pandora.googledrive.scheme

class Labels {
    var hidden: Boolean? = null

    var restricted: Boolean? = null

    var starred: Boolean? = null

    var trashed: Boolean? = null

    var viewed: Boolean? = null
}
