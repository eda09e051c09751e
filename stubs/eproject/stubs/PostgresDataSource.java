/*
 * Stand-in, not part of eproject: a DataSource over PostgreSQL for the Oracle server the code was
 * written for. Its callable statements register Oracle's cursor type -10 as Types.OTHER, which
 * PostgreSQL's driver takes for a refcursor; everything else goes to the driver as it is.
 */
package eproject.stubs;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class PostgresDataSource implements DataSource {

	private static final int ORACLE_CURSOR = -10;

	private String url;
	private String user;
	private String password;

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Connection getConnection() throws SQLException {
		return getConnection(user, password);
	}

	public Connection getConnection(String user, String password) throws SQLException {
		final Connection con = DriverManager.getConnection(url, user, password);
		return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { Connection.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						Object result = call(con, method, args);
						if (result instanceof CallableStatement) {
							return cursorAsOther((CallableStatement) result);
						}
						return result;
					}
				});
	}

	private static Object cursorAsOther(final CallableStatement cstmt) {
		return Proxy.newProxyInstance(PostgresDataSource.class.getClassLoader(),
				new Class[] { CallableStatement.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if ("registerOutParameter".equals(method.getName()) && args.length == 2
								&& args[1] instanceof Integer && ((Integer) args[1]).intValue() == ORACLE_CURSOR) {
							args[1] = Integer.valueOf(Types.OTHER);
						}
						return call(cstmt, method, args);
					}
				});
	}

	private static Object call(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	public PrintWriter getLogWriter() {
		return DriverManager.getLogWriter();
	}

	/**
	 * Log writer and login timeout belong to DriverManager and are shared by the whole JVM.
	 * DataSource defines them per source, so setting them here changes them for every connection.
	 */
	public void setLogWriter(PrintWriter out) {
		DriverManager.setLogWriter(out);
	}

	public void setLoginTimeout(int seconds) {
		DriverManager.setLoginTimeout(seconds);
	}

	public int getLoginTimeout() {
		return DriverManager.getLoginTimeout();
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Both methods refuse every interface, even DataSource, although Wrapper says an object
	 * implementing it unwraps to itself and answers true.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw new SQLException("not a wrapper");
	}

	public boolean isWrapperFor(Class<?> iface) {
		return false;
	}
}
