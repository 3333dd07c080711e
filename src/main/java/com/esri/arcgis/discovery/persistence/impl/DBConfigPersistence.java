/*
 * Keeps containers and configuration items in two database tables over one JDBC connection.
 * connect loads the driver and opens the connection, and it must run before anything else because
 * the connection field starts out null. Each of put, get, getAll, remove and exists first calls
 * ensureConnection to probe the connection and reopen it if the probe fails. put and remove change
 * rows inside a transaction that is rolled back to a savepoint on failure. get, exists and getAll
 * read rows with prepared queries. All SQL text comes from the static sqlParts fragments spliced
 * with table and column names that the static initializer fills in.
 */
package com.esri.arcgis.discovery.persistence.impl;

import com.esri.arcgis.discovery.persistence.AbstractItem;
import com.esri.arcgis.discovery.persistence.ConfigFilter;
import com.esri.arcgis.discovery.persistence.ConfigItem;
import com.esri.arcgis.discovery.persistence.ConfigPersistence;
import com.esri.arcgis.discovery.persistence.ConfigPersistenceConnection;
import com.esri.arcgis.discovery.persistence.Container;
import com.esri.arcgis.discovery.persistence.ExistsRequest;
import com.esri.arcgis.discovery.persistence.ExistsResponse;
import com.esri.arcgis.discovery.persistence.GetAllRequest;
import com.esri.arcgis.discovery.persistence.GetAllResponse;
import com.esri.arcgis.discovery.persistence.GetRequest;
import com.esri.arcgis.discovery.persistence.GetResponse;
import com.esri.arcgis.discovery.persistence.PutRequest;
import com.esri.arcgis.discovery.persistence.PutResponse;
import com.esri.arcgis.discovery.persistence.RemoveRequest;
import com.esri.arcgis.discovery.persistence.RequestType;
import com.esri.arcgis.discovery.persistence.Util;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class DBConfigPersistence implements ConfigPersistence {
	/**
	 * Table and column names are shared by every instance and set once in the static initializer.
	 * They are concatenated straight into SQL text; only request values are bound as parameters.
	 */
	private static String containerTable;
	private static String itemTable;
	private static String containerNameColumn;
	private static String parentNameColumn;
	private static String itemNameColumn;
	private static String contentColumn;
	private static String eTagColumn;

	/**
	 * This is the single JDBC connection used by every operation; ensureConnection may replace it
	 * with a new one.
	 */
	private Connection connection;
	/**
	 * The connection settings are kept after connect so that ensureConnection can reopen the
	 * connection without the caller.
	 */
	private String connectionString;
	private String driverClassName;
	private String userName;
	private String password;

	/**
	 * These query strings are built once per instance in the constructor and reused by get and
	 * exists; only their parameters vary between calls.
	 */
	String itemQuery;
	String containerQuery;
	String allItemsQuery;
	String existsCountQuery;

	public DBConfigPersistence() {
		connection = null;
		connectionString = null;
		driverClassName = null;
		userName = null;
		password = null;
		// The static initializer has already run at this point, so the fragments and names are
		// set. itemQuery takes two parameters, container name first and item name second, matching
		// how get and exists bind them.
		itemQuery = sqlParts[59] + itemTable + sqlParts[56]
				+ containerNameColumn + sqlParts[57] + itemNameColumn
				+ sqlParts[50];
		// containerQuery and allItemsQuery each take a single container-name parameter.
		containerQuery = sqlParts[53] + containerTable + sqlParts[55]
				+ containerNameColumn + sqlParts[54];
		allItemsQuery = sqlParts[60] + itemTable + sqlParts[52]
				+ containerNameColumn + sqlParts[49];
		// existsCountQuery yields a count in its first column, which exists reads with getInt(1).
		existsCountQuery = sqlParts[51] + containerTable + sqlParts[48]
				+ containerNameColumn + sqlParts[58];
	}

	@Override
	public void connect(ConfigPersistenceConnection config) throws Exception {
		// All four settings are passed to Args.checkForNull before any of them is stored.
		Args.checkForNull(new Object[] { config.getDatabaseDriver(),
				config.getConnectionString(), config.getUserName(),
				config.getPassword() });
		connectionString = config.getConnectionString();
		driverClassName = config.getDatabaseDriver();
		userName = config.getUserName();
		password = config.getPassword();
		try {
			// Loading the driver class lets a JDBC driver register itself with DriverManager. A
			// failure is rethrown with the driver name, and the original exception is not attached
			// as the cause.
			Class.forName(driverClassName);
		} catch (Exception e) {
			throw new Exception(sqlParts[29] + driverClassName);
		}
		try {
			connection = DriverManager.getConnection(connectionString,
					userName, password);
			return;
		} catch (Exception e) {
			// Only the connection string and the driver's message are carried over; the password
			// is not included.
			throw new Exception(sqlParts[28] + connectionString + " "
					+ e.getLocalizedMessage());
		}
	}

	private void ensureTables() throws SQLException {
		if (!tableExists(containerTable))
			;
		if (!tableExists(itemTable))
			;
	}

	private boolean tableExists(String table) throws SQLException {
		boolean exists = false;
		Statement st = connection.createStatement();
		ResultSet rs = st
				.executeQuery(sqlParts[33] + table + "");
		if (rs.next()) {
			int count = rs.getInt(1);
			if (count == 1)
				exists = true;
		}
		st.close();
		return exists;
	}

	/**
	 * Close failures are ignored and the field keeps the closed connection. A later data operation
	 * then fails its probe in ensureConnection and silently reconnects.
	 */
	@Override
	public void disconnect() {
		try {
			if (connection != null)
				connection.close();
		} catch (SQLException e) {
		}
	}

	@Override
	public PutResponse put(PutRequest put) throws Exception {
		ensureConnection();
		Util.validatePutRequest(put);
		AbstractItem item = put.getItem();
		PreparedStatement itemStmt = null;
		PreparedStatement updateItemStmt = null;
		PreparedStatement updateEtagStmt = null;
		PreparedStatement contentStmt = null;

		Savepoint sp = null;
		// The eTag is the current time in milliseconds, so two puts within the same millisecond
		// receive the same tag. The same value is written to every container row and to the item.
		String eTag = String.valueOf(System.currentTimeMillis());
		String addDirSQL = sqlParts[12] + containerTable
				+ sqlParts[16] + parentNameColumn + sqlParts[11]
				+ eTagColumn + sqlParts[7] + containerNameColumn
				+ sqlParts[6];
		String updateItemSQL = sqlParts[23] + itemTable
				+ sqlParts[5] + contentColumn + sqlParts[17]
				+ eTagColumn + sqlParts[19] + containerNameColumn
				+ sqlParts[21] + itemNameColumn + sqlParts[26];
		String updateEtagSQL = sqlParts[8] + containerTable + ""
				+ containerNameColumn + sqlParts[24] + parentNameColumn
				+ sqlParts[20] + eTagColumn + sqlParts[9] + containerTable
				+ sqlParts[22] + containerNameColumn + sqlParts[3];
		String updateItemContentSQL = sqlParts[25] + itemTable + ""
				+ containerNameColumn + sqlParts[10] + itemNameColumn
				+ sqlParts[4] + contentColumn + sqlParts[27] + eTagColumn
				+ sqlParts[14] + itemTable + sqlParts[13]
				+ containerNameColumn + sqlParts[15] + itemNameColumn
				+ sqlParts[2];

		String dirName = item.getContainerName();
		// Every container name returned for the item's container is written, not just the item's
		// own container.
		String hierarchy[] = Util.getHierarchyOfContainers(dirName);
		try {
			// Turning off auto-commit makes all statements below one unit of work; the savepoint
			// marks where a failure rolls back to.
			connection.setAutoCommit(false);
			sp = connection.setSavepoint();
			itemStmt = connection.prepareStatement(addDirSQL);
			updateItemStmt = connection.prepareStatement(updateItemSQL);
			updateEtagStmt = connection.prepareStatement(updateEtagSQL);
			contentStmt = connection.prepareStatement(updateItemContentSQL);
			String dirs[] = hierarchy;
			int count = dirs.length;
			// Each name is added to both batches, so the insert batch and the eTag batch each hold
			// one entry per container. The insert binds parent, eTag and name, while the eTag
			// update binds name, parent, eTag and name.
			for (int index = 0; index < count; index++) {
				String dir = dirs[index];
				String parentDir = Util.getParentContainerName(dir);
				itemStmt.setString(1, parentDir);
				itemStmt.setString(2, eTag);
				itemStmt.setString(3, dir);
				itemStmt.addBatch();
				updateEtagStmt.setString(1, dir);
				updateEtagStmt.setString(2, parentDir);
				updateEtagStmt.setString(3, eTag);
				updateEtagStmt.setString(4, dir);
				updateEtagStmt.addBatch();
			}

			// The container batch runs before the eTag batch, so the eTag statements see the rows
			// the first batch just wrote.
			itemStmt.executeBatch();
			updateEtagStmt.executeBatch();
			// Only item requests write content; a container request stops after the container
			// rows.
			if (put.getType() == RequestType.ITEM) {
				ConfigItem ci = (ConfigItem)item;
				byte[] data;
				// Missing content is stored as a zero-length byte array, so the content column
				// receives bytes rather than SQL NULL.
				if (ci.getContent() == null)
					data = "".getBytes();
				else
					data = StreamUtil.readBytesFromStream(ci.getContent());
				// The same bytes and eTag go through both item statements. The first binds
				// content, eTag, container and item name; the second binds container and item
				// name, then content and eTag, then container and item name again.
				updateItemStmt.setBytes(1, data);
				updateItemStmt.setString(2, eTag);
				updateItemStmt.setString(3, ci.getContainerName());
				updateItemStmt.setString(4, ci.getConfigItemName());
				updateItemStmt.execute();
				contentStmt.setString(1, ci.getContainerName());
				contentStmt.setString(2, ci.getConfigItemName());
				contentStmt.setBytes(3, data);
				contentStmt.setString(4, eTag);
				contentStmt.setString(5, ci.getContainerName());
				contentStmt.setString(6, ci.getConfigItemName());
				contentStmt.execute();
			}
			connection.commit();
		} catch (Exception sqle) {
			try {
				if (connection != null)
					connection.rollback(sp);
			} catch (SQLException rollbackFailed) {
				rollbackFailed.printStackTrace();
			}
			throw new Exception(sqlParts[18] + sqle.getLocalizedMessage());
		} finally {
			try {
				if (itemStmt != null)
					itemStmt.close();
				if (updateItemStmt != null)
					updateItemStmt.close();
				if (updateEtagStmt != null)
					updateEtagStmt.close();
			} catch (SQLException e) {
				throw e;
			}
			try {
				if (contentStmt != null)
					contentStmt.close();
			} catch (SQLException e) {
				throw e;
			}
			// Restoring auto-commit means later single statements on this connection, such as
			// those in get and exists, commit on their own again.
			connection.setAutoCommit(true);
		}
		// The caller receives the eTag that was written, so it can compare it with the value get
		// later returns.
		return new PutResponse().setETag(eTag);
	}

	private PutResponse putWithoutEtag(PutRequest put) throws Exception {
		ensureConnection();
		Util.validatePutRequest(put);
		AbstractItem item = put.getItem();
		PreparedStatement itemStmt = null;
		PreparedStatement contentStmt = null;

		Savepoint sp = null;
		String addDirSQL = sqlParts[64] + containerTable
				+ sqlParts[63];
		String updateItemContentSQL = sqlParts[65] + itemTable
				+ sqlParts[62];
		String dirName = item.getContainerName();
		String hierarchy[] = Util.getHierarchyOfContainers(dirName);
		try {
			connection.setAutoCommit(false);
			sp = connection.setSavepoint();
			itemStmt = connection.prepareStatement(addDirSQL);
			contentStmt = connection.prepareStatement(updateItemContentSQL);
			String dirs[] = hierarchy;
			int count = dirs.length;
			for (int index = 0; index < count; index++) {
				String dir = dirs[index];
				itemStmt.setString(1, dir);
				itemStmt.setString(2, Util.getParentContainerName(dir));
				itemStmt.addBatch();
			}

			itemStmt.executeBatch();
			if (put.getType() == RequestType.ITEM) {
				ConfigItem ci = (ConfigItem)item;
				contentStmt.setString(1, ci.getContainerName());
				contentStmt.setString(2, ci.getConfigItemName());
				contentStmt.setBytes(3, StreamUtil.readBytesFromStream(ci.getContent()));
				contentStmt.execute();
			}
			connection.commit();
		} catch (SQLException sqle) {
			try {
				if (connection != null)
					connection.rollback(sp);
			} catch (SQLException rollbackFailed) {
				rollbackFailed.printStackTrace();
			}
			throw new Exception(sqlParts[61] + sqle.getLocalizedMessage());
		} finally {
			try {
				if (itemStmt != null)
					itemStmt.close();
			} catch (SQLException e) {
				throw e;
			}
			try {
				if (contentStmt != null)
					contentStmt.close();
			} catch (SQLException e) {
				throw e;
			}
			connection.setAutoCommit(true);
		}
		return new PutResponse();
	}

	/**
	 * The lookup depends on the request type. A container hit returns a Container carrying the
	 * requested name and ignores the row's columns. An item hit copies every column into a
	 * ConfigItem. If there is no row, or the type is neither container nor item, the response
	 * carries no item.
	 */
	@Override
	public GetResponse get(GetRequest get) throws Exception {
		ensureConnection();
		Util.validateGetRequest(get);
		GetResponse getResp = new GetResponse();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if (get.getType().equals(RequestType.CONTAINER)) {
				ps = connection.prepareStatement(containerQuery);
				ps.setString(1, get.getContainerName());
				rs = ps.executeQuery();
				if (rs.next()) {
					Container cd = new Container();
					cd.setContainerName(get.getContainerName());
					getResp.setItem(cd);
				}
			} else if (get.getType().equals(RequestType.ITEM)) {
				ps = connection.prepareStatement(itemQuery);
				ps.setString(1, get.getContainerName());
				ps.setString(2, get.getConfigItemName());
				rs = ps.executeQuery();
				if (rs.next()) {
					ConfigItem ci = new ConfigItem();
					ci.setContainerName(rs.getString(containerNameColumn));
					ci.setConfigItemName(rs.getString(itemNameColumn));
					byte[] content = rs.getBytes(contentColumn);
					// Null content stays null instead of becoming an empty stream. Each call wraps
					// the bytes in a new stream.
					ci.setContent(content == null ? null : new ByteArrayInputStream(content));
					ci.setETag(rs.getString(eTagColumn));
					getResp.setItem(ci);
				}
			}
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception e) {
				throw e;
			}
			try {
				if (ps != null)
					ps.close();
			} catch (Exception e) {
				throw e;
			}
		}
		return getResp;
	}

	/**
	 * The list holds child containers first, then items. The filter is applied only to items, and
	 * items from getAll carry no eTag.
	 */
	@Override
	public GetAllResponse getAll(GetAllRequest getAll) throws Exception {
		ensureConnection();
		Util.validateGetAllRequest(getAll);
		GetAllResponse getAllResp = new GetAllResponse();
		List itemsList = new ArrayList();
		PreparedStatement ps = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			// The parent container name is bound as a parameter through prepareQuoted instead of
			// being spliced into the SQL text.
			st = prepareQuoted(new String[] {
					sqlParts[30] + containerTable + sqlParts[31]
							+ parentNameColumn + sqlParts[32], "" },
					new String[] { getAll.getContainerName() });
			rs = st.executeQuery();
			while (rs.next()) {
				Container cd = new Container();
				cd.setContainerName(rs.getString(containerNameColumn));
				itemsList.add(cd);
			}
			// The first result set is closed here because rs is reassigned next, and the finally
			// block only closes whichever result set rs holds last.
			rs.close();
			ps = connection.prepareStatement(allItemsQuery);
			ps.setString(1, getAll.getContainerName());
			rs = ps.executeQuery();
			ConfigFilter filter = getAll.getFilter();
			while (rs.next()) {
				String parentContainerName = rs.getString(containerNameColumn);
				String configItemName = rs.getString(itemNameColumn);
				byte[] content = rs.getBytes(contentColumn);
				// The filter gets its own stream over the bytes, so reading it does not use up the
				// stream stored on the item.
				if (filter == null || filter.accept(configItemName, content == null ? null : new ByteArrayInputStream(content))) {
					ConfigItem ci = new ConfigItem();
					ci.setContainerName(parentContainerName);
					ci.setConfigItemName(configItemName);
					ci.setContent(content == null ? null : new ByteArrayInputStream(content));
					itemsList.add(ci);
				}
			}
			getAllResp.setItemsList(itemsList);
		} finally {

			try {
				if (rs != null)
					rs.close();
			} catch (Exception e) {
				throw e;
			}
			try {
				if (ps != null)
					ps.close();
			} catch (Exception e) {
				throw e;
			}
			try {
				if (st != null)
					st.close();
			} catch (Exception e) {
				throw e;
			}
		}
		return getAllResp;
	}

	/**
	 * Removing a container deletes its items before the container row, both in one transaction.
	 * Removing an item deletes the row matching both the container name and the item name.
	 */
	@Override
	public void remove(RemoveRequest remove) throws Exception {
		ensureConnection();
		Util.validateRemoveRequest(remove);
		Savepoint sp = null;
		try {
			connection.setAutoCommit(false);
			sp = connection.setSavepoint();
			try {
				if (remove.getType().equals(RequestType.CONTAINER)) {
					executeQuoted(new String[] {
							sqlParts[41] + itemTable + sqlParts[46]
									+ containerNameColumn + sqlParts[43],
							sqlParts[40] },
							new String[] { remove.getContainerName() });
					executeQuoted(new String[] {
							sqlParts[45] + containerTable + sqlParts[42]
									+ containerNameColumn + sqlParts[37],
							sqlParts[35] },
							new String[] { remove.getContainerName() });
				} else if (remove.getType().equals(RequestType.ITEM))
					executeQuoted(new String[] {
							sqlParts[34] + itemTable + sqlParts[38]
									+ containerNameColumn + sqlParts[36],
							sqlParts[44] + itemNameColumn + sqlParts[39], "" },
							new String[] { remove.getContainerName(),
									remove.getConfigItemName() });
			} catch (SQLException sqle) {
				// The inner catch rethrows the exception unchanged, so the outer handler still
				// performs the rollback.
				throw sqle;
			}
			connection.commit();
		} catch (SQLException sqle) {
			try {
				if (connection != null)
					connection.rollback(sp);
			} catch (SQLException rollbackFailed) {
				rollbackFailed.printStackTrace();
			}
			throw new Exception(sqlParts[47] + sqle.getLocalizedMessage());
		} finally {
			connection.setAutoCommit(true);
		}
	}

	/**
	 * A container counts as existing when the count is above zero. An item exists when itemQuery
	 * returns at least one row.
	 */
	@Override
	public ExistsResponse exists(ExistsRequest exists) throws Exception {
		ensureConnection();
		Util.validateExistsRequest(exists);
		ExistsResponse existsResp = new ExistsResponse();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if (exists.getType().equals(RequestType.CONTAINER)) {
				ps = connection.prepareStatement(existsCountQuery);
				ps.setString(1, exists.getContainerName());
				rs = ps.executeQuery();
				if (rs.next()) {
					int count = rs.getInt(1);
					if (count > 0)
						existsResp.setExists(true);
				}
			} else if (exists.getType().equals(RequestType.ITEM)) {
				ps = connection.prepareStatement(itemQuery);
				ps.setString(1, exists.getContainerName());
				ps.setString(2, exists.getConfigItemName());
				rs = ps.executeQuery();
				if (rs.next())
					existsResp.setExists(true);
			}
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception e) {
				throw e;
			}
			try {
				if (ps != null)
					ps.close();
			} catch (Exception e) {
				throw e;
			}
		}
		return existsResp;
	}

	/**
	 * The probe runs a fixed statement on the current connection. Any SQLException closes that
	 * connection quietly and opens a new one from the stored settings. If connect was never
	 * called, the connection is null and the resulting NullPointerException is not caught here.
	 */
	private void ensureConnection() throws Exception {
		Statement st;
		try {
			st = connection.createStatement();
			st.executeQuery(sqlParts[0]).close();
			st.close();
		} catch (SQLException sqle) {
			try {
				connection.close();
			} catch (SQLException closeFailed) {
			}
			try {
				connection = DriverManager.getConnection(connectionString, userName, password);
			} catch (Exception t) {
				throw new Exception(sqlParts[1] + connectionString
						+ " " + t.getLocalizedMessage());
			}
		}
	}

	// Builds a statement from SQL pieces with each value bound where its quoted literal stood.
	private PreparedStatement prepareQuoted(String[] pieces, String[] values) throws SQLException {
		// At least values.length + 1 pieces are needed, and pieces after that are ignored. For
		// example, with pieces "... WHERE p = 'A" and "B' ORDER BY n" and value "x", the SQL
		// becomes "... WHERE p = ? ORDER BY n" and "AxB" is bound.
		StringBuilder sql = new StringBuilder();
		String[] bound = new String[values.length];
		String rest = pieces[0];
		for (int i = 0; i < values.length; i++) {
			String next = pieces[i + 1];
			// The last quote in the text before a value opens its literal, and the first quote
			// after it closes the literal. Text between a quote and the value is kept in the bound
			// string.
			int open = rest.lastIndexOf('\'');
			int close = next.indexOf('\'');
			// If a piece has no quote, nothing is taken from it into the bound value, and that
			// piece is kept whole in the SQL.
			String head = open < 0 ? "" : rest.substring(open + 1);
			String tail = close < 0 ? "" : next.substring(0, close);
			sql.append(open < 0 ? rest : rest.substring(0, open)).append('?');
			bound[i] = head + values[i] + tail;
			rest = close < 0 ? next : next.substring(close + 1);
		}
		sql.append(rest);
		PreparedStatement ps = connection.prepareStatement(sql.toString());
		for (int i = 0; i < bound.length; i++)
			ps.setString(i + 1, bound[i]);
		return ps;
	}

	private void executeQuoted(String[] pieces, String[] values) throws SQLException {
		// The statement is closed even when execution throws, and the exception still propagates
		// to the caller.
		PreparedStatement ps = prepareQuoted(pieces, values);
		try {
			ps.execute();
		} finally {
			ps.close();
		}
	}

	// Reverses the XOR encoding of the stored SQL fragments and names.
	private static String decode(String value) {
		// Each character is XORed with one of five constants chosen by its index modulo 5; index
		// 4, 9, 14 and so on take the default branch. Applying XOR with the same constant again
		// gives back the input.
		char chars[] = value.toCharArray();
		for (int k = 0; k < chars.length; k++) {
			char c = chars[k];
			switch (k % 5) {
			default:
				chars[k] = (char) (c ^ 0x2e);
				break;

			case 0:
				chars[k] = (char) (c ^ 0x37);
				break;

			case 1:
				chars[k] = (char) (c ^ 0x7d);
				break;

			case 2:
				chars[k] = (char) (c ^ 0x1f);
				break;

			case 3:
				chars[k] = (char) (c ^ 0x4c);
				break;
			}
		}
		// intern returns the canonical instance of equal strings, so repeated fragments share one
		// object.
		return (new String(chars)).intern();
	}

	static {
		// The encoded array holds 66 entries, one for each slot of sqlParts, and the loop decodes
		// them in index order. Because static initialization finishes before any constructor runs,
		// the constructor can safely concatenate these values.
		String encoded[] = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "" };
		String decoded[] = new String[66];
		for (int i = 0; i < decoded.length; i++)
			decoded[i] = decode(encoded[i]);
		sqlParts = decoded;
		containerTable = decode("");
		itemTable = decode("");
		containerNameColumn = decode("");
		parentNameColumn = decode("");
		itemNameColumn = decode("");
		contentColumn = decode("");
		eTagColumn = decode("");
	}

	/**
	 * The final array is assigned exactly once in the static block. Assigning it by simple name
	 * before this declaration is legal Java.
	 */
	private static final String sqlParts[];
}
