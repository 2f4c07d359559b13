/*
 * Backs the package's admin services: each public method reads or writes the service pipeline
 * through IDataMap, and they share static state that holds the loaded License, the package version
 * and the cached install time. loadLicense fills both the license and packageVersion, so init, or
 * info, which loads on demand, must run before installAgent builds its zip name or getLicense
 * returns anything but null. The install time is written once to the server's DataStore and
 * cached, and it anchors the trial expiry computed in License. saveLicense validates, writes and
 * then reloads the license file.
 */
package iw.test;

import com.softwareag.util.IDataMap;
import com.webmethods.sc.distributedlocking.LockType;
import com.wm.app.b2b.server.DataStore;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import iw.test.util.pub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.ResourceBundle;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;

public final class admin {

	private static long installTime;
	private static String packageVersion;
	private static License license;
	/**
	 * Shared with License, which formats its log messages from this bundle.
	 */
	static ResourceBundle messages;

	static {
		// -1 marks the install time as not yet read.
		admin.installTime = -1L;
		admin.messages = ResourceBundle.getBundle("iw.test.messages");
	}

	/**
	 * Collects product, license and listener details and merges them into the caller's pipeline.
	 * getTestcaseLimit calls isValid, which may rewrite expiryTime, so the valid-until-ts read
	 * after it reflects any reset, while valid-until keeps the document's date.
	 */
	public static final void info(final IData pp) {
		final IDataMap output = new IDataMap();
		final IDataMap p = new IDataMap();
		final IDataMap licMap = new IDataMap();
		final IDataMap httpSettingsMap = new IDataMap();
		p.put("name", "IwTest");
		p.put("version", PackageManager.getPackage("IwTest").getProperty("version"));
		p.put("build", PackageManager.getPackage("IwTest").getProperty("build"));
		final long installTime = getInstallTime();
		p.put("installation-date", new Date(installTime).toString());
		p.put("installation-ts", installTime);
		if (admin.license == null) {
			loadLicense();
		}
		licMap.put("product", admin.license.getProduct());
		licMap.put("version", admin.license.getVersion());
		licMap.put("licensee", admin.license.getLicensee());
		licMap.put("features", admin.license.getFeatures());
		licMap.put("n", admin.license.getTestcaseLimit());
		licMap.put("type", admin.license.getType());
		licMap.put("valid-until", admin.license.getExpiryDate());
		licMap.put("valid-until-ts", admin.license.getExpiryTime());
		licMap.put("valid", admin.license.isValid());
		licMap.put("expired", admin.license.isExpired());
		licMap.put("version-ok", admin.license.isVersionOk());
		licMap.put("days-left", admin.license.getDaysLeft());
		output.put("product", p.getIData());
		output.put("license", licMap.getIData());
		// The listener value is split at "@" and its second part taken as the port, so
		// "HTTPSListener@5543" gives protocol https and port 5543; a value without "@" makes
		// http[1] throw.
		final String primaryListener = System.getProperty("watt.net.primaryListener");
		final String protocol = primaryListener.startsWith("HTTPS") ? "https" : "http";
		final String[] http = primaryListener.split("@");
		httpSettingsMap.put("server", getHostname());
		httpSettingsMap.put("port", http[1]);
		httpSettingsMap.put("protocol", protocol);
		output.put("host", httpSettingsMap.getIData());
		IDataUtil.merge(output.getIData(), pp);
	}

	public static final void init(final IData pp) {
		loadLicense();
	}

	/**
	 * Pushes the IwTestAgent zip that matches this package's version to the server named by
	 * $alias, then installs it there. $success is always set, and on any failure $message carries
	 * the exception.
	 */
	public static final void installAgent(final IData pp) {
		final IDataMap p = new IDataMap(pp);
		final String serverAlias = p.getAsNonEmptyString("$alias");
		String result = "true";
		try {
			final File pkgDir = PackageManager.getPackage("IwTest").getStore().getPackageDir();
			// packageVersion comes from loadLicense; until that has run, the name contains "null".
			final String pkgZip = "IwTestAgent_" + admin.packageVersion + ".zip";
			final String pkgZipPath = pkgDir.getAbsolutePath() + File.separatorChar + "resources" + File.separatorChar
					+ pkgZip;
			final byte[] pkgZipBytes = FileUtils.readFileToByteArray(new File(pkgZipPath));
			final IDataMap input = new IDataMap();
			input.put("$alias", serverAlias);
			input.put("$filedata", pkgZipBytes);
			input.put("outdir", "pkgin");
			input.put("pkgreq", "true");
			input.put("package", "IwTestAgent");
			input.put("outfile", pkgZip);
			input.put("$service", "wm.server.util:putPackageFile");
			input.put("$scope", "SESSION");
			input.put("throwExceptionOnError", "true");
			pub.invokeService("wm.server.util:putPackageFile", input.getIData());
			// The result is read back from the same map that was passed to the invoke, and a
			// missing or non-OK $result aborts before installation.
			final String updResult = input.getAsString("$result");
			if (!"OK".equals(updResult)) {
				throw new ServiceException(
						String.format(admin.messages.getString("m15"), "IwTestAgent", serverAlias));
			}
			logging.logMessage("iw.test.license", Level.DEBUG,
					String.format(admin.messages.getString("m13"), admin.packageVersion, serverAlias));
			final IDataMap resultPipe = new IDataMap();
			resultPipe.put("$alias", serverAlias);
			resultPipe.put("packageFile", pkgZip);
			resultPipe.put("activateOnInstall", "yes");
			resultPipe.put("$service", "pub.packages:installPackage");
			pub.invokeService("pub.packages:installPackage", resultPipe.getIData());
			resultPipe.put("$message", resultPipe.getAsString("message"));
			resultPipe.remove("$message");
			logging.logMessage("iw.test.license", Level.DEBUG,
					String.format(admin.messages.getString("m14"), admin.packageVersion, serverAlias));
			// On success the whole putPackageFile input, including the zip bytes, is merged into
			// the pipeline.
			IDataUtil.merge(input.getIData(), pp);
		} catch (Exception e) {
			result = "false";
			if (serverAlias == null) {
				p.put("$message",
						"Could not install IwTestAgent: " + e.getClass().getName() + ": " + e.getMessage());
			} else {
				p.put("$message", "Could not install IwTestAgent on '" + serverAlias + "': "
						+ e.getClass().getName() + ": " + e.getMessage());
			}
		}
		p.put("$success", result);
	}

	/**
	 * The text is parsed by License.load first and the result discarded; unparsable input throws
	 * there, before the file is written. The license is reloaded after writing, and also when no
	 * license was given.
	 */
	public static final void saveLicense(final IData pp) {
		final IDataMap p = new IDataMap(pp);
		final String json = p.getAsNonEmptyString("license");
		String result = "true";
		String resultString = "License saved";
		FileOutputStream outStream = null;
		try {
			if (json == null) {
				result = "false";
				resultString = "No license provided";
			} else {
				License.load(json);
				final File out = new File("config/iw-test-license.json");
				(outStream = new FileOutputStream(out)).write(json.getBytes("utf-8"));
				outStream.flush();
			}
			loadLicense();
		} catch (Exception e) {
			result = "false";
			resultString = "Could not save license: " + e.getClass() + ": " + e.getMessage();
		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (Exception ex) {
				}
			}
		}
		p.put("$success", result);
		if (resultString != null) {
			p.put("$message", resultString);
		}
	}

	/**
	 * Any failure loading the config file falls back to a trial. For a permanent license only one
	 * that verifies reaches the expiry test; one that fails logs m6 with the fallback limit of 50.
	 */
	private static void loadLicense() {
		admin.packageVersion = ((com.wm.app.b2b.server.Package) Namespace.current().getPackage("IwTest")).getVersion();
		logging.logMessage("iw.test.license", Level.INFO,
				String.format(admin.messages.getString("m1"), admin.packageVersion));
		try {
			admin.license = License.load(new File("config/iw-test-license.json"));
		} catch (Exception e) {
			admin.license = License.createTrial();
		}
		if ("temporary".equals(admin.license.getType())) {
			if (admin.license.isExpired()) {
				logging.logMessage("iw.test.license", Level.WARN,
						String.format(admin.messages.getString("m2"), 50));
			} else {
				logging.logMessage("iw.test.license", Level.WARN,
						String.format(admin.messages.getString("m3"), admin.license.getTestcaseLimit(),
								admin.license.getDaysLeft()));
			}
		} else if (admin.license.isValid()) {
			if (admin.license.getExpiryTime() < System.currentTimeMillis()) {
				logging.logMessage("iw.test.license", Level.WARN, String.format(admin.messages.getString("m4"),
						admin.license.getTestcaseLimit(), 50));
			} else {
				logging.logMessage("iw.test.license", Level.INFO,
						String.format(admin.messages.getString("m5"), admin.license.toString()));
			}
		} else {
			logging.logMessage("iw.test.license", Level.WARN,
					String.format(admin.messages.getString("m6"), 50));
		}
	}

	/**
	 * On a fresh server the first call stores the current time under key iw/test as "it"; later
	 * calls and later restarts read it back, and the value is cached in the static field. On any
	 * error it returns -1 and retries on the next call; a trial built then counts its 90 days from
	 * -1 ms and is already expired.
	 */
	static long getInstallTime() {
		if (admin.installTime != -1L) {
			return admin.installTime;
		}
		try {
			if (!DataStore.keyExists("iw", "test")) {
				admin.installTime = System.currentTimeMillis();
				final IDataMap dm = new IDataMap();
				dm.put("it", admin.installTime);
				DataStore.insert("iw", "test", dm.getIData());
			} else {
				final IDataMap m = new IDataMap(
						DataStore.select("iw", "test", LockType.SHARED, 10));
				admin.installTime = m.getAsLong("it");
			}
		} catch (Exception e) {
			e.printStackTrace();
			admin.installTime = -1L;
		}
		return admin.installTime;
	}

	/**
	 * Runs the hostname command and takes the first line of its output; a failure yields
	 * "unknown", while a command that prints nothing yields null.
	 */
	private static String getHostname() {
		String hostname = "unknown";
		try {
			final Runtime runtime = Runtime.getRuntime();
			final Process p = runtime.exec("hostname");
			p.waitFor();
			final BufferedReader buf = new BufferedReader(new InputStreamReader(p.getInputStream()));
			hostname = buf.readLine();
			buf.close();
		} catch (Exception e) {
			logging.logMessage("iw.test.license", Level.ERROR,
					"Could not establish hostname: " + e.getClass().getName() + ": " + e.getMessage());
		}
		return hostname;
	}

	/**
	 * Null until loadLicense has run through init, info or saveLicense.
	 */
	public static License getLicense() {
		return admin.license;
	}
}
