/*
 * Manages the list of remote server aliases that the UI can target, kept as one
 * semicolon-separated string in the config property ui.resource.aliases. add accepts an alias only
 * if the server's own remote alias list contains it, merges it with the stored entries in a set
 * and writes the joined result back through saveAliases; remove filters the stored entries and
 * saves them the same way. Each service reports $success and $message in the pipeline, and
 * getAliases puts "(local)" first when the agent package is enabled on this server.
 */
package iw.test;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.log4j.Level;

public final class alias {

	private static ResourceBundle messages;

	static {
		alias.messages = ResourceBundle.getBundle("iw.test.messages");
	}

	/**
	 * Duplicates collapse in the set, and empty entries from a doubled or trailing semicolon are
	 * dropped, so stored "a;;b" plus "c" saves a, b and c; the saved order follows HashSet
	 * iteration, not insertion.
	 */
	public static final void add(final IData pp) {
		final IDataMap p = new IDataMap(pp);
		final String newAlias = p.getAsNonEmptyString("alias");
		if (newAlias != null) {
			try {
				final boolean validServer = isKnownServer(newAlias);
				if (validServer) {
					final String aliasesString = config.getSettings().getProperty("ui.resource.aliases");
					final String[] aliases = aliasesString.split(";");
					final Set<String> aliasesSet = new HashSet<String>();
					aliasesSet.add(newAlias);
					for (final String entry : aliases) {
						if (entry.length() > 0) {
							aliasesSet.add(entry);
						}
					}
					saveAliases(aliasesSet);
					p.put("$success", "true");
					p.put("$message", String.format(alias.messages.getString("al1"), newAlias));
					logging.logMessage("iw.test.admin", Level.INFO,
							String.format(alias.messages.getString("al1"), newAlias));
				} else {
					p.put("$success", "false");
					p.put("$message", String.format(alias.messages.getString("al2"), newAlias));
					logging.logMessage("iw.test.admin", Level.ERROR,
							String.format(alias.messages.getString("al2"), newAlias));
				}
			} catch (Exception e) {
				p.put("$success", "false");
				p.put("$message", String.format(alias.messages.getString("al3"), e.getMessage()));
				logging.logMessage("iw.test.admin", Level.ERROR,
						String.format(alias.messages.getString("al3"), e.getMessage()));
			}
		} else {
			p.put("$success", "false");
			p.put("$message", String.format(alias.messages.getString("al4")));
			logging.logMessage("iw.test.admin", Level.ERROR,
					String.format(alias.messages.getString("al4")));
		}
	}

	public static final void list(final IData pp) {
		final IDataMap p = new IDataMap(pp);
		p.put("aliases", getAliases());
	}

	/**
	 * Only exact matches are removed. Unlike add, empty entries are kept, so an empty stored value
	 * is saved back as an empty string.
	 */
	public static final void remove(final IData pp) {
		final IDataMap p = new IDataMap(pp);
		final String delAlias = p.getAsNonEmptyString("alias");
		if (delAlias != null) {
			final String aliasesString = config.getSettings().getProperty("ui.resource.aliases");
			final String[] aliases = aliasesString.split(";");
			final Set<String> resultSet = new HashSet<String>();
			for (final String entry : aliases) {
				if (!entry.equals(delAlias)) {
					resultSet.add(entry);
				}
			}
			try {
				saveAliases(resultSet);
				p.put("$success", "true");
				final String msg = String.format(alias.messages.getString("al5"), delAlias);
				p.put("$message", msg);
				logging.logMessage("iw.test.admin", Level.INFO, msg);
			} catch (ServiceException e) {
				p.put("$success", "false");
				p.put("$message", String.format(alias.messages.getString("al6"), delAlias, e.getMessage()));
			}
		} else {
			p.put("$success", "false");
			p.put("$message", String.format(alias.messages.getString("al7")));
		}
	}

	/**
	 * A disabled or missing IwTestAgent package leaves out "(local)"; with the agent enabled,
	 * stored "x;y" gives ["(local)", "x", "y"].
	 */
	public static String[] getAliases() {
		final ArrayList<String> result = new ArrayList<String>();
		final com.wm.app.b2b.server.Package thisPkg = PackageManager.getPackage("IwTestAgent");
		if (thisPkg != null && thisPkg.isEnabled()) {
			result.add("(local)");
		}
		if (config.getSettings().getProperty("ui.resource.aliases") != null && config
				.getSettings().getProperty("ui.resource.aliases").length() > 0) {
			final String[] cfgArray = config.getSettings().getProperty("ui.resource.aliases")
					.split(";");
			for (final String value : cfgArray) {
				result.add(value);
			}
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Joins the entries with semicolons and drops the trailing one when the set is non-empty, so
	 * {a, b} becomes "a;b" in set order and an empty set becomes "".
	 */
	private static void saveAliases(final Set<String> aliasesSet) throws ServiceException {
		final StringBuffer sb = new StringBuffer();
		for (final String alias : aliasesSet) {
			sb.append(alias);
			sb.append(";");
		}
		if (aliasesSet.size() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		config.setResourceAliases(sb.toString());
	}

	/**
	 * Makes a case-sensitive exact match against the servers array returned by
	 * wm.server.remote:getServerAliases, and the loop stops at the first hit.
	 */
	private static boolean isKnownServer(final String alias) throws Exception {
		final IDataMap resp = new IDataMap(
				Service.doInvoke(NSName.create("wm.server.remote:getServerAliases"), IDataFactory.create()));
		final String[] servers = resp.getAsStringArray("servers");
		boolean res = false;
		for (final String server : servers) {
			if (server.equals(alias)) {
				res = true;
				break;
			}
		}
		return res;
	}
}
