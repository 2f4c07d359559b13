/* Stand-in of the server's namespace name: "folder.sub:service" or a folder "folder.sub". */
package com.wm.lang.ns;

public final class NSName {
	private final String name;

	private NSName(String name) {
		this.name = name;
	}

	public static NSName create(String name) {
		return new NSName(name);
	}

	/** Gives why the name is not valid, or null when it is. */
	public static String validateName(String name) {
		if (name == null || !name.matches("[A-Za-z_$][\\w$-]*(\\.[A-Za-z_$][\\w$-]*)*(:[A-Za-z_$][\\w$-]*)?"))
			return "'" + name + "' is not a valid namespace name";
		return null;
	}

	public String getFullName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof NSName && name.equals(other.toString());
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
