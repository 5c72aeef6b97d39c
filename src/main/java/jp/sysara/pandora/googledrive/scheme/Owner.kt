package jp.sysara.pandora.googledrive.scheme

/**
 * An empty class that declares no properties, constructors or methods.
 */
class Owner
