/*
 * An empty class with no members; GDError.errors is typed as a list of it.
 */
package jp.sysara.pandora.googledrive.scheme

class Error_
