package com.microsoft.jdbc.sqlserver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for the SQL Server 2000 JDBC driver (outside code that no registry serves).
 * It registers itself with DriverManager when loaded, accepts that driver's URLs
 * "jdbc:microsoft:sqlserver://HOST:PORT[;Name=Value...]" and hands each connection to
 * Microsoft's served driver (com.microsoft.sqlserver:mssql-jdbc) as
 * "jdbc:sqlserver://HOST:PORT[;Name=Value...]", with the caller's user and password.
 * The old driver did not encrypt, so "encrypt=false" is asked for unless the URL names encrypt.
 */
public class SQLServerDriver implements Driver {
	private static final String PREFIX = "jdbc:microsoft:sqlserver://";
	private static final String SERVED_PREFIX = "jdbc:sqlserver://";
	private static final String SERVED_DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

	static {
		try {
			DriverManager.registerDriver(new SQLServerDriver());
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	private final Driver served;

	public SQLServerDriver() {
		try {
			served = (Driver) Class.forName(SERVED_DRIVER).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(SERVED_DRIVER + " is not on the class path", e);
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	private String servedUrl(String url) {
		String rest = url.substring(PREFIX.length());
		if (!rest.toLowerCase().matches(".*;\\s*encrypt\\s*=.*")) {
			rest = rest + ";encrypt=false";
		}
		return SERVED_PREFIX + rest;
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		return served.connect(servedUrl(url), info);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		return served.getPropertyInfo(acceptsURL(url) ? servedUrl(url) : url, info);
	}

	public int getMajorVersion() {
		return served.getMajorVersion();
	}

	public int getMinorVersion() {
		return served.getMinorVersion();
	}

	public boolean jdbcCompliant() {
		return served.jdbcCompliant();
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return served.getParentLogger();
	}
}
