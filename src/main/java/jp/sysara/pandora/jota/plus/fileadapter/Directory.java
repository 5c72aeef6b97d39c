package jp.sysara.pandora.jota.plus.fileadapter;

/**
 * Holds the one JotaDirectory, bound to the directory service on first use.
 */
public class Directory {

	public static final String separator = "/";

	private static JotaDirectory sDirectory;

	/**
	 * Returns null when the directory service cannot be bound.
	 */
	public static synchronized JotaDirectory getInstance() {
		if ( sDirectory == null ){
			try {
				sDirectory = new JotaDirectory();
			} catch (JotaDirectory.CantBindException e) {
				e.printStackTrace();
			}
		}
		return sDirectory;
	}

	/**
	 * Unbinds the service; the next getInstance() binds it again.
	 */
	public static synchronized void destroy() {
		if ( sDirectory != null ){
			sDirectory.unbind();
			sDirectory = null;
		}
	}
}
