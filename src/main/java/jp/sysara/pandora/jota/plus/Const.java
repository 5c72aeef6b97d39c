/*
 * Holds the interface version sent with connector intents and the network timeout values.
 */
package jp.sysara.pandora.jota.plus;

public class Const {
	// Intent extra
	public static final String EXTRA_IF_VERSION = "ifversion";

	public static final int CONNECTOR_IF_VERSION = 5;

	public static int SOCKET_TIMEOUT = 3*60*1000; // 3min
	public static int CONN_TIMEOUT = 30*1000; // 30sec
}
