/*
 * Stand-in for the dc3 SQL server, which is not part of this code. It accepts the client's
 * TCPMessageConnections, speaks the dc3 message protocol (com.dc3.db.msg) and hands the SQL to
 * MariaDB over JDBC; uploaded data is kept in a folder of its own.
 */
package com.dc3.sqlserver;

import com.dc3.db.DataBaseEntry;
import com.dc3.db.msg.SQLAuthentication;
import com.dc3.db.msg.SQLAuthenticationReply;
import com.dc3.db.msg.SQLAuthenticationRequest;
import com.dc3.db.msg.SQLDataDownloadReply;
import com.dc3.db.msg.SQLDataDownloadRequest;
import com.dc3.db.msg.SQLDataUploadReply;
import com.dc3.db.msg.SQLDataUploadRequest;
import com.dc3.db.msg.SQLDataUploadSuccess;
import com.dc3.db.msg.SQLDisconnected;
import com.dc3.db.msg.SQLInsert;
import com.dc3.db.msg.SQLQueryReply;
import com.dc3.db.msg.SQLQueryRequest;
import com.dc3.db.msg.SQLRawDataMessage;
import com.dc3.db.msg.SQLTransactionError;
import com.dc3.db.msg.SQLTransactionSuccess;
import com.dc3.db.msg.SQLTransactionTimeOut;
import com.dc3.io.msg.BasicMessage;
import com.dc3.net.tcp.TCPMessageConnection;
import com.dc3.net.tcp.TCPMessageConnectionListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

public class SQLServer implements Runnable {
	public static final int PACKET_SIZE = 16384;

	private final Properties m_cSettings;
	private final ServerSocket m_cServer;
	private final File m_cDataDir;

	public SQLServer(Properties settings) throws IOException {
		m_cSettings = settings;
		m_cServer = new ServerSocket(Integer.parseInt(settings.getProperty("port")));
		m_cDataDir = new File(settings.getProperty("datadir"));
		m_cDataDir.mkdirs();
	}

	/** The settings file stubs/sqlserver/sqlserver.properties, or the one named by -Dsqlserver.settings. */
	public static Properties settings() throws IOException {
		Properties p = new Properties();
		try (FileInputStream is = new FileInputStream(System.getProperty("sqlserver.settings", "stubs/sqlserver/sqlserver.properties"))) {
			p.load(is);
		}
		return p;
	}

	/** Serves until stopped, with Robolectric as the Android host of the message classes. */
	public static void main(String[] args) {
		JUnitCore.runClasses(Host.class);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Host {
		@Test
		public void serve() throws IOException {
			SQLServer s = new SQLServer(settings());
			System.out.println("dc3 SQL server stand-in listening on port " + s.m_cServer.getLocalPort());
			s.run();
		}
	}

	public void start() {
		new Thread(this).start();
	}

	public void close() throws IOException {
		m_cServer.close();
	}

	public void run() {
		try {
			while (true) {
				Socket s = m_cServer.accept();
				new TCPMessageConnection(new Session(), null).open(s, false);
			}
		} catch (IOException e) {
			// closed
		}
	}

	/** One client: its MariaDB login and the messages it sends. */
	class Session implements TCPMessageConnectionListener {
		private Connection m_cDB;
		private String m_strDBName;

		public boolean clientConnected(TCPMessageConnection c) {
			return send(c, new SQLAuthenticationRequest());
		}

		public boolean clientDisconnected(TCPMessageConnection c) {
			try {
				if (m_cDB != null)
					m_cDB.close();
			} catch (SQLException e) {
			}
			return true;
		}

		public void messageReceived(TCPMessageConnection c, BasicMessage msg) {
			try {
				if (msg instanceof SQLAuthentication)
					authenticate(c, (SQLAuthentication)msg);
				else if (msg instanceof SQLQueryRequest)
					query(c, (SQLQueryRequest)msg);
				else if (msg instanceof SQLInsert)
					insert(c, (SQLInsert)msg);
				else if (msg instanceof SQLDataUploadRequest)
					send(c, new SQLDataUploadReply(m_cSettings.getProperty("host"), m_cServer.getLocalPort(),
							((SQLDataUploadRequest)msg).getRequestedDataSize(), false));
				else if (msg instanceof SQLRawDataMessage)
					store(c, (SQLRawDataMessage)msg);
				else if (msg instanceof SQLDataDownloadRequest)
					download(c, (SQLDataDownloadRequest)msg);
				else if (msg instanceof SQLTransactionTimeOut || msg instanceof SQLDisconnected)
					c.close();
			} catch (Exception e) {
				send(c, new SQLTransactionError(m_strDBName, String.valueOf(e.getMessage())));
			}
		}

		private void authenticate(TCPMessageConnection c, SQLAuthentication a) {
			int permission = SQLAuthenticationReply.SQL_PERMISSION_GRANTED;
			try {
				m_cDB = DriverManager.getConnection(m_cSettings.getProperty("jdbc") + a.getDBName(), a.getUser(), a.getPassword());
				m_strDBName = a.getDBName();
			} catch (SQLException e) {
				permission = SQLAuthenticationReply.SQL_PERMISSION_DENIED;
			}
			send(c, new SQLAuthenticationReply(a.getDBName(), a.getUser(), permission));
		}

		/** SELECT the fields of the request's class, each row as an entry of that class. */
		private void query(TCPMessageConnection c, SQLQueryRequest q) throws Exception {
			Class<?> clz = Class.forName(q.getSQLClass());
			String[] fields = ((DataBaseEntry)clz.getDeclaredConstructor().newInstance()).getFields();
			String sql = "SELECT " + String.join(", ", fields) + " FROM " + q.getTable() + " " + q.getSQLCondition();
			List<DataBaseEntry> entries = new ArrayList<DataBaseEntry>();
			try (ResultSet rs = m_cDB.createStatement().executeQuery(sql)) {
				while (rs.next()) {
					String[] row = new String[fields.length];
					for (int i = 0; i < row.length; i++)
						row[i] = rs.getString(i + 1);
					DataBaseEntry e = (DataBaseEntry)clz.getDeclaredConstructor().newInstance();
					e.setData(row);
					entries.add(e);
				}
			}
			send(c, new SQLQueryReply(q.getDBName(), q.getTable(), sql, q.getSQLClass(), entries.toArray(new DataBaseEntry[0])));
		}

		/** INSERT the entry's data; the id is the table's to give. */
		private void insert(TCPMessageConnection c, SQLInsert ins) throws SQLException {
			List<String> fields = new ArrayList<String>(Arrays.asList(ins.getData().getFields()));
			List<String> values = new ArrayList<String>(Arrays.asList(ins.getData().getData()));
			int id = fields.indexOf("id");
			if (id >= 0) {
				fields.remove(id);
				values.remove(id);
			}
			String sql = "INSERT INTO " + ins.getTable() + " (" + String.join(", ", fields) + ") VALUES ("
					+ String.join(", ", java.util.Collections.nCopies(fields.size(), "?")) + ")";
			try (PreparedStatement st = m_cDB.prepareStatement(sql)) {
				for (int i = 0; i < values.size(); i++) {
					String v = values.get(i);
					// date and time values come quoted, ready for an SQL text
					st.setString(i + 1, v != null && v.length() > 1 && v.startsWith("'") && v.endsWith("'") ? v.substring(1, v.length() - 1) : v);
				}
				st.executeUpdate();
			}
			send(c, new SQLTransactionSuccess(ins.getDBName(), "inserted into " + ins.getTable()));
		}

		private void store(TCPMessageConnection c, SQLRawDataMessage raw) throws IOException {
			String ext = raw.getMimeType().endsWith("jpeg") ? ".jpg" : ".bin";
			File f = new File(m_cDataDir, UUID.randomUUID() + ext);
			Files.write(f.toPath(), raw.getData());
			send(c, new SQLDataUploadSuccess(f.toURI().toString(), f.getAbsolutePath(), "upload complete"));
		}

		/** The reply with the size, then the file in packets; only files of the data folder are served. */
		private void download(TCPMessageConnection c, SQLDataDownloadRequest req) throws IOException {
			byte[] data = Files.readAllBytes(new File(m_cDataDir, new File(req.getFileName()).getName()).toPath());
			int packets = (data.length + PACKET_SIZE - 1) / PACKET_SIZE;
			send(c, new SQLDataDownloadReply(data.length, packets));
			for (int i = 0; i < packets; i++) {
				byte[] p = Arrays.copyOfRange(data, i * PACKET_SIZE, Math.min(data.length, (i + 1) * PACKET_SIZE));
				send(c, new SQLRawDataMessage(i, "image/jpeg", p));
			}
		}

		private boolean send(TCPMessageConnection c, BasicMessage msg) {
			try {
				c.sendMessage(msg);
				c.flush();
				return true;
			} catch (IOException e) {
				return false;
			}
		}
	}
}
