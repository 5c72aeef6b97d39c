/*
 * Holds a Drive file's export URLs for PDF, spreadsheet and CSV.
 */
package jp.sysara.pandora.googledrive.scheme

class ExportLinks {
    var applicationPdf: String? = null

    var applicationVndOpenxmlformatsOfficedocumentSpreadsheetmlSheet: String? = null

    var textCsv: String? = null
}
