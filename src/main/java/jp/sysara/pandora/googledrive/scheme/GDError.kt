/*
 * Error body: numeric code, message and a list of Error_ entries.
 */
package jp.sysara.pandora.googledrive.scheme

class GDError {
    var code: Int? = null

    var errors: List<Error_> = ArrayList()

    var message: String? = null
}
