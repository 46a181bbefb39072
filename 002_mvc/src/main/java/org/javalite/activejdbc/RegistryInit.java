package org.javalite.activejdbc;

/**
 * Opens ActiveJDBC's package-private Registry.init(dbName) to the aspects, which register the
 * model metadata of dbName at start-up while a connection is attached under that name.
 */
public final class RegistryInit {

	private RegistryInit() {
	}

	public static void init(String dbName) {
		Registry.instance().init(dbName);
	}
}
