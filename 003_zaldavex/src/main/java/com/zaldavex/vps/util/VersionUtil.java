package com.zaldavex.vps.util;

import com.zaldavex.common.StreamUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Reads the version from version.properties and bumps its build number.
 */
public class VersionUtil {

	private static final String defaultVersion = "2.1.0.200"; 	// used if the version can't be read from version.properties

	/**
	 * Loads version.properties from this class's package. A missing resource or any read error
	 * falls back to defaultVersion.
	 */
	public String getVersion() {
		String version = null;
		InputStream stream = null;
		try {
			stream = this.getClass().getResourceAsStream("version.properties");
			Properties props = new Properties();
			props.load(stream);
			version = props.getProperty("version");
		} catch (Exception e) {
			// do nothing
		} finally {
			StreamUtil.closeQuietly(stream);
		}

		if (version == null) {
			version = defaultVersion;
		}

		return version;
	}

	public static void bumpBuildNumber(String[] args) {
		try {
			InputStream stream = new FileInputStream(args[0]);
			Properties props = new Properties();
			props.load(stream);
			stream.close();

			// parse out parts
			String version = props.getProperty("version");
			String[] parts = version.split("\\.");
			// bump the build number
			int build = Integer.parseInt(parts[3]);
			version = parts[0] + "." + parts[1] + "." + parts[2] + "." + (build+1);

			props.setProperty("version", version);

			/* write it back out to the file */
			OutputStream out = new FileOutputStream(args[0]);
			// store rewrites the whole file, dropping earlier comments and key order, and adds a
			// timestamp comment.
			props.store(out,"Version Information");
			out.close();
		} catch (Exception e) {
			System.exit(1);
		}
		System.exit(0);
	}
}
