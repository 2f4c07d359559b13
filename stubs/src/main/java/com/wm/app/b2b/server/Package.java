/* Stand-in of a server package: its folder, its manifest values and whether it is enabled. */
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;

import java.io.File;
import java.util.Properties;

public class Package extends com.wm.lang.ns.NSPackage {
	final File dir;
	final Properties manifest;
	boolean enabled = true;

	Package(String name, File dir, Properties manifest) {
		super(name);
		this.dir = dir;
		this.manifest = manifest;
	}

	public Object getProperty(String key) {
		return manifest.getProperty(key);
	}

	public String getVersion() {
		return manifest.getProperty("version");
	}

	public boolean isEnabled() {
		return enabled;
	}

	public Store getStore() {
		return new Store();
	}

	public class Store {
		public File getPackageDir() {
			return dir;
		}

		/** Whether a node of this name belongs to this package. */
		public boolean descriptionPathExists(NSName name) {
			return com.wm.app.b2b.server.ns.Namespace.current().getPackageOf(name) == Package.this;
		}
	}
}
