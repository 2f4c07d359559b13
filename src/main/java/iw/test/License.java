/*
 * Represents the product license, built either from a parsed license document or as a 90-day trial
 * counted from the server's recorded install time. load turns a File or String into a License and
 * falls back to a trial when nothing usable was parsed. isValid checks a permanent license's RSA
 * signature against a certificate in the package resources, and it changes the object: a failed
 * check resets expiry to the trial window and the testcase limit to 50, and an expired trial loses
 * its features. getTestcaseLimit builds on isValid, isExpired and isVersionOk, which reads the
 * installed package version.
 */
package iw.test;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.SneakyThrows;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.apache.log4j.Level;

public final class License {

	private String product;
	private String version;
	private String licensee;
	private String[] features;
	private String signature;
	private long expiryTime;
	private String expiryDate;
	private int testcaseCount;
	private String type;

	/**
	 * Used only by load for permanent licenses; the testcaseCount of -1 is what getTestcaseLimit
	 * returns for a license that passes every check.
	 */
	private License(String p_product, String p_version, String p_licensee, String[] p_features, String p_signature, long p_expiryTime,
			String p_expiryDate) {
		this.product = p_product;
		this.version = p_version;
		this.licensee = p_licensee;
		this.features = p_features;
		this.signature = p_signature;
		this.expiryTime = p_expiryTime;
		this.expiryDate = p_expiryDate;
		this.testcaseCount = -1;
		this.type = "permanent";
	}

	/**
	 * Trial defaults: expiry is install time plus 90 days in milliseconds (1000*60*60*24*90 =
	 * 7,776,000,000), and expiryDate is that instant formatted as yyyy-MM-dd in the default time
	 * zone.
	 */
	private License() {
		this.product = "IwTest";
		this.version = "any";
		this.licensee = "any";
		this.features = new String[] { "Stubber", "Async", "Recorder" };
		this.signature = "";
		this.expiryTime = admin.getInstallTime() + 1000L * 60 * 60 * 24 * 90;
		this.expiryDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date(this.expiryTime));
		this.testcaseCount = 50;
		this.type = "temporary";
	}

	public final String getProduct() {
		return this.product;
	}

	public final String getVersion() {
		return this.version;
	}

	public final String getLicensee() {
		return this.licensee;
	}

	public final String[] getFeatures() {
		return this.features;
	}

	public final long getExpiryTime() {
		return this.expiryTime;
	}

	public final String getExpiryDate() {
		return this.expiryDate;
	}

	/**
	 * Returns 50 unless the license is valid, unexpired and version-compatible; a permanent
	 * license that passes returns the -1 set by its constructor, and a live trial returns its 50.
	 * isValid runs first and may itself reset the count.
	 */
	public final int getTestcaseLimit() {
		int n = 50;
		if (!this.isValid() || this.isExpired() || !this.isVersionOk()) {
			n = 50;
		} else {
			n = this.testcaseCount;
		}
		return n;
	}

	public final String getType() {
		return this.type;
	}

	/**
	 * Integer division truncates toward zero, so 36 hours remaining gives 1 and 36 hours past
	 * expiry gives -1.
	 */
	public final long getDaysLeft() {
		final long n = (this.expiryTime - System.currentTimeMillis()) / (1000L * 60L * 60L * 24L);
		return n;
	}

	/**
	 * Only permanent licenses are checked; a trial always passes. Compares the part before the
	 * first dot, so license "4.0" against package "3.2.1" gives 4 >= 3, true. Both strings need a
	 * dot, because an indexOf of -1 makes substring throw before the try is reached; only a
	 * non-numeric major part is turned into false.
	 */
	public final boolean isVersionOk() {
		boolean isOk = true;
		if (this.type.equals("permanent")) {
			final String productFullVersion = (String) PackageManager.getPackage("IwTest").getProperty("version");
			final String productMajorVersion = productFullVersion.substring(0, productFullVersion.indexOf("."));
			final String licenseFullVersion = this.version;
			final String licenseMajorVersion = licenseFullVersion.substring(0, licenseFullVersion.indexOf("."));
			try {
				isOk = (Integer.parseInt(licenseMajorVersion) >= Integer.parseInt(productMajorVersion));
			} catch (Exception e) {
				isOk = false;
			}
		}
		return isOk;
	}

	public final boolean isExpired() {
		boolean isExp = false;
		if (this.expiryTime < System.currentTimeMillis()) {
			isExp = true;
		}
		return isExp;
	}

	/**
	 * For a trial, validity just means being before expiry, and an expired trial has its features
	 * replaced by an empty array. For a permanent license the signature is verified with
	 * SHA256withRSA against the public key of the DER certificate in the package resources.
	 */
	public final boolean isValid() {
		boolean verifies = false;
		if (this.type.equals("temporary")) {
			if (this.expiryTime > System.currentTimeMillis()) {
				verifies = true;
			} else {
				this.features = new String[0];
			}
		} else {
			try {
				final CertificateFactory cf = CertificateFactory.getInstance("X.509");
				final FileInputStream certificate = new FileInputStream("packages/IwTest/resources/iw-certificate.der");
				final X509Certificate iwCert = (X509Certificate) cf.generateCertificate(certificate);
				final Signature sig = Signature.getInstance("SHA256withRSA");
				sig.initVerify(iwCert);
				// The signed bytes are product, version, licensee and the expiry date string
				// concatenated in UTF-8, followed by each feature in array order, so reordering
				// the features breaks verification.
				sig.update(new String(this.product + this.version + this.licensee + this.expiryDate).getBytes("utf-8"));
				String[] features;
				for (int length = (features = this.features).length, i = 0; i < length; ++i) {
					final String feature = features[i];
					sig.update(feature.getBytes("utf-8"));
				}
				// the signature is hex-encoded, each byte shifted up by 128
				final byte[] signatureBytes = new byte[256];
				// Reads 512 hex characters as 256 bytes: "80" becomes 0, "FF" becomes 127 and "00"
				// becomes -128. A shorter string makes substring throw, which lands in the catch
				// and returns false without the reset below.
				for (int i = 0; i < signatureBytes.length; ++i) {
					signatureBytes[i] = (byte) (Integer.parseInt(this.signature.substring(2 * i, 2 * i + 2), 16) - 128);
				}
				verifies = sig.verify(signatureBytes);
				// A failed verification downgrades the license in place: expiryTime moves to the
				// trial window and the limit to 50, while expiryDate keeps the document's date.
				if (!verifies) {
					this.expiryTime = admin.getInstallTime() + 1000L * 60 * 60 * 24 * 90;
					this.testcaseCount = 50;
				}
			} catch (Exception e) {
				logging.logMessage("iw.test.license", Level.ERROR,
						String.format(admin.messages.getString("m10"), e.getMessage()));
			}
		}
		return verifies;
	}

	public static License createTrial() {
		final License license = new License();
		return license;
	}

	/**
	 * Accepts a File or a String; any other type, or a parse result that is not a JSONObject,
	 * yields a trial license. SneakyThrows lets the checked ServiceException and the date
	 * ParseException escape without being declared.
	 */
	@SneakyThrows
	public static License load(final Object from) {
		License license = null;
		Object tree = null;
		InputStreamReader reader = null;
		try {
			if (from instanceof File) {
				final File json = (File) from;
				// This throw is caught by the catch below and rethrown with the m8 message, so
				// callers see m8 rather than m9.
				if (!json.exists()) {
					logging.logMessage("iw.test.license", Level.WARN,
							String.format(admin.messages.getString("m9"), new Object[0]));
					throw new ServiceException(String.format(admin.messages.getString("m9"), from));
				}
				final FileInputStream stream = new FileInputStream(json);
				reader = new InputStreamReader(stream, "utf-8");
				tree = new JSONParser().parse(reader);
			} else if (from instanceof String) {
				logging.logMessage("iw.test.license", Level.DEBUG, "Parsing license as string");
				tree = new JSONParser().parse((String) from);
			}
		} catch (Exception e) {
			logging.logMessage("iw.test.license", Level.ERROR,
					String.format(admin.messages.getString("m8"), e.getClass() + ": " + e.getMessage()));
			throw new ServiceException(
					String.format(admin.messages.getString("m8"), e.getClass() + ": " + e.getMessage()));
		} finally {
			// The reader exists only on the File path; the String path has nothing to close.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
				}
			}
		}
		if (tree instanceof JSONObject) {
			final JSONObject root = (JSONObject) tree;
			// Reads the fields under the IwLicense key; Features is copied into a String array by
			// index.
			final JSONObject tmpl = (JSONObject) root.get("IwLicense");
			final String product = (String) tmpl.get("Product");
			final String version = (String) tmpl.get("Version");
			final String licensee = (String) tmpl.get("Licensee");
			final JSONArray featuresArr = (JSONArray) tmpl.get("Features");
			final String[] features = new String[featuresArr.size()];
			for (int i = 0; i < featuresArr.size(); ++i) {
				features[i] = (String) featuresArr.get(i);
			}
			final String signature = (String) tmpl.get("Signature");
			final String expDate = (String) tmpl.get("ValidUntil");
			tmpl.get("N");
			System.currentTimeMillis();
			// ValidUntil is parsed as the start of that day in the default time zone, so
			// "2030-01-31" gives local midnight; the original string is kept because the signature
			// covers it.
			final SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd");
			final Long timeMillis = iso8601Format.parse(expDate).getTime();
			license = new License(product, version, licensee, features, signature, timeMillis, expDate);
			logging.logMessage("iw.test.license", Level.DEBUG,
					String.format(admin.messages.getString("m7"), new Object[0]));
		}
		if (license == null) {
			license = new License();
		}
		return license;
	}

	@Override
	public final String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append("Product: " + this.product + "; ");
		sb.append("Version: " + this.version + "; ");
		sb.append("Valid until: " + new Date(this.expiryTime) + "; ");
		sb.append("Licensed to: " + this.licensee + "; ");
		sb.append("Number-of-Testcases: " + this.testcaseCount + ";");
		sb.append("Features: ");
		String[] features;
		for (int length = (features = this.features).length, i = 0; i < length; ++i) {
			final String feature = features[i];
			sb.append(feature + "; ");
		}
		sb.append("Signature " + this.signature.substring(0, 16));
		return sb.toString();
	}
}
