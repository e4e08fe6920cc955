/*
 * Runs the flowermap and farmi transactions end to end against an SQLServer started once for the
 * class. Three tables are emptied before the server starts, so counts begin at zero. Each
 * transaction runs on its own thread through run(), which gathers its listener callbacks into an
 * Outcome and waits up to a minute. entries() then requires success and returns the reply's rows.
 * Every connection setting comes from SQLServer.settings().
 */
package com.dc3.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc3.db.msg.SQLAuthenticationReply;
import com.dc3.db.msg.SQLDataDownloadSuccess;
import com.dc3.db.msg.SQLQueryReply;
import com.dc3.db.msg.SQLResult;
import com.dc3.db.msg.SQLStatus;
import com.dc3.db.msg.SQLTransactionSuccess;
import com.dc3.db.msg.SQLTransactionTimeOut;
import com.dc3.farmi.DownloadSensorDataByDay;
import com.dc3.farmi.DownloadSensorDataLatest;
import com.dc3.farmi.DownloadSensorPropertiesSQLTransaction;
import com.dc3.farmi.EkoSensorDataEntry;
import com.dc3.farmi.EkoSensorPropertyEntry;
import com.dc3.farmi.UploadEkoSensorDataSQLTransaction;
import com.dc3.farmi.UploadEkoSensorPropertySQLTransaction;
import com.dc3.flowermap.DownloadFlowerDataAll;
import com.dc3.flowermap.DownloadFlowerDataSQLTransaction;
import com.dc3.flowermap.FlowerDataEntry;
import com.dc3.flowermap.UploadFlowerDataSQLTransaction;
import com.dc3.sqlserver.SQLServer;

import java.io.File;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The db, flowermap and farmi transactions against the stand-in dc3 SQL server on MariaDB. */
@RunWith(RobolectricTestRunner.class)
public class SQLTransactionTest {
	/**
	 * Both are set once in startServer and shared by every test.
	 */
	static Properties s_cSettings;
	static SQLServer s_cServer;

	@BeforeClass
	public static void startServer() throws Exception {
		s_cSettings = SQLServer.settings();
		try (Connection c = DriverManager.getConnection(s_cSettings.getProperty("jdbc") + s_cSettings.getProperty("database"),
				s_cSettings.getProperty("user"), s_cSettings.getProperty("password"))) {
			// Emptied over plain JDBC before the server starts, so each test sees only rows
			// uploaded in this run.
			for (String t : new String[] {"flowers", "dc3_sensordata", "dc3_sensorprops"})
				c.createStatement().executeUpdate("DELETE FROM " + t);
		}
		s_cServer = new SQLServer(s_cSettings);
		s_cServer.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		s_cServer.close();
	}

	/**
	 * Database, user and host come from the settings; only the password and port vary, so a test
	 * can aim at a wrong password or a port with no server.
	 */
	static SQLAdapter adapter(String password, int port) {
		SQLAdapter a = new SQLAdapter(null);
		a.setUserInfo(s_cSettings.getProperty("database"), s_cSettings.getProperty("user"), password);
		a.setServerInfo(s_cSettings.getProperty("host"), port, false);
		return a;
	}

	static SQLAdapter adapter() {
		return adapter(s_cSettings.getProperty("password"), Integer.parseInt(s_cSettings.getProperty("port")));
	}

	/** What a transaction reported: the statuses of its failures, or its result once complete. */
	static class Outcome implements SQLTransactionListener {
		/**
		 * A transaction may fail more than once, so failures keeps every status, while status and
		 * result hold only the completion.
		 */
		List<SQLStatus> failures = new ArrayList<SQLStatus>();
		SQLStatus status;
		SQLResult result;
		public void transactionStarted(SQLTransaction t) {}
		public void transactionComplete(SQLTransaction t, SQLStatus s, SQLResult r) { status = s; result = r; }
		public void transactionFailed(SQLTransaction t, SQLStatus s) { failures.add(s); }
	}

	/**
	 * The listener is added before start so no early callback is missed. After 60000 ms join
	 * returns anyway, and the Outcome holds whatever was reported up to then.
	 */
	static Outcome run(SQLTransaction t) throws InterruptedException {
		Outcome o = new Outcome();
		t.addSQLTransactionListener(o);
		t.start();
		t.join(60000);
		return o;
	}

	static DataBaseEntry[] entries(Outcome o) {
		// Fails with the reported failures in its message whenever the status is not
		// SQLTransactionSuccess, including a null status when the transaction never completed.
		assertTrue("failed: " + o.failures, o.status instanceof SQLTransactionSuccess);
		return ((SQLQueryReply)o.result).getEntries();
	}

	@Test
	public void authenticationIsGrantedAndDeniedOnAWrongPassword() throws Exception {
		// Correct credentials must succeed first; the wrong password must then give exactly one
		// failure, an authentication reply of permission denied.
		entries(run(new DownloadSensorPropertiesSQLTransaction(adapter(), "ok", 5000)));
		Outcome denied = run(new DownloadSensorPropertiesSQLTransaction(
				adapter("wrong", Integer.parseInt(s_cSettings.getProperty("port"))), "ok", 1000));
		assertEquals(1, denied.failures.size());
		SQLAuthenticationReply reply = (SQLAuthenticationReply)denied.failures.get(0);
		assertEquals(SQLAuthenticationReply.SQL_PERMISSION_DENIED, reply.getPermission());

		// a transaction that could not connect hears nothing of its adapter's later transactions
		int closed;
		// Binding port 0 takes a free port, and closing the socket at once leaves that port almost
		// surely with nothing listening.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		SQLAdapter a = adapter(s_cSettings.getProperty("password"), closed);
		SQLTransaction lost = new DownloadSensorPropertiesSQLTransaction(a, "ok", 100);
		run(lost);
		// The same adapter is pointed at the real server. The earlier transaction must still end
		// as SQLTransactionTimeOut rather than take on this later success.
		a.setServerInfo(s_cSettings.getProperty("host"), Integer.parseInt(s_cSettings.getProperty("port")), false);
		entries(run(new DownloadSensorPropertiesSQLTransaction(a, "ok", 5000)));
		assertTrue(lost.getStatus() instanceof SQLTransactionTimeOut);
	}

	@Test
	public void flowerUploadedWithItsJpegIsListedAndDownloaded() throws Exception {
		// Seed 7 gives the same 40000 bytes on every run, so the download can be compared byte for
		// byte.
		byte[] jpeg = new byte[40000];
		new Random(7).nextBytes(jpeg);
		FlowerDataEntry f = new FlowerDataEntry();
		f.setTitle("Rose");
		f.setJPEGData(jpeg);
		assertTrue(run(new UploadFlowerDataSQLTransaction(adapter(), "ok", 5000, f)).status instanceof SQLTransactionSuccess);
		// The upload sets the entry's local path, and the stored file must exist there.
		assertTrue(new File(f.getLocalPath()).isFile());

		DataBaseEntry[] all = entries(run(new DownloadFlowerDataAll(adapter(), "ok", 5000)));
		assertEquals(1, all.length);
		FlowerDataEntry listed = (FlowerDataEntry)all[0];
		assertEquals("Rose", listed.getTitle());
		assertEquals(f.getLocalPath(), listed.getLocalPath());

		final List<Float> progress = new ArrayList<Float>();
		DownloadFlowerDataSQLTransaction d = new DownloadFlowerDataSQLTransaction(adapter(), "ok", 5000, listed);
		d.addDownloadProgressListener(new SQLDataDownloadProgressListener() {
			public void downloadProgress(float p) { progress.add(p); }
			public void downloadComplete(SQLTransaction t, SQLStatus s) { progress.add(1f); }
			public void downloadError(SQLTransaction t, SQLStatus s) {}
		});
		Outcome o = run(d);
		assertTrue("failed: " + o.failures, o.status instanceof SQLDataDownloadSuccess && o.failures.isEmpty());
		assertArrayEquals(jpeg, d.getDownloadedData());
		// Three callbacks in all, and the third must be 1, the value downloadComplete adds.
		assertEquals(3, progress.size());
		assertEquals(1f, progress.get(2), 0f);
	}

	@Test
	public void sensorDataAndPropertiesGoUpAndComeBackByDayAndLatest() throws Throwable {
		EkoSensorDataEntry older = new EkoSensorDataEntry(1, 42, "greenhouse", 0, 20.5f, 60.25f, 12.5f);
		// The creation time is given quoted, as an SQL literal; copy() returns it without the
		// quotes.
		older.setCreationDateTime("'2026-05-01 10:00:00'");
		EkoSensorDataEntry newer = new EkoSensorDataEntry(1, 42, "greenhouse", 0, 22.5f, 55.5f, 13f);
		newer.setCreationDateTime("'2026-05-02 10:00:00'");
		for (EkoSensorDataEntry e : new EkoSensorDataEntry[] {older, newer})
			assertTrue(run(new UploadEkoSensorDataSQLTransaction(adapter(), "ok", 5000, e)).status instanceof SQLTransactionSuccess);

		// Only the older entry matches that day, and only the newer one comes back as latest.
		DataBaseEntry[] day = entries(run(new DownloadSensorDataByDay("2026-05-01", adapter(), "ok", 5000)));
		assertEquals(1, day.length);
		assertEquals(20.5f, ((EkoSensorDataEntry)day[0]).getTemperature(), 0f);
		assertEquals(60.25f, ((EkoSensorDataEntry)day[0]).getHumidity(), 0f);
		DataBaseEntry[] latest = entries(run(new DownloadSensorDataLatest(adapter(), "ok", 5000)));
		assertEquals(1, latest.length);
		assertEquals(22.5f, ((EkoSensorDataEntry)latest[0]).getTemperature(), 0f);
		assertEquals(42, ((EkoSensorDataEntry)latest[0]).getSensorID());
		EkoSensorDataEntry copy = ((EkoSensorDataEntry)latest[0]).copy();
		assertEquals("2026-05-02 10:00:00", copy.getCreationDateTime());
		// A default entry's creation time must be as long as a quoted timestamp.
		assertEquals(newer.getCreationDateTime().length(), new EkoSensorDataEntry().getCreationDateTime().length());

		EkoSensorPropertyEntry p = new EkoSensorPropertyEntry(42, 48.5f, 11.25f, "http://localhost/s.jpg", "/data/s.jpg", "greenhouse", "dc3_sensordata");
		assertTrue(run(new UploadEkoSensorPropertySQLTransaction(adapter(), "ok", 5000, p)).status instanceof SQLTransactionSuccess);
		DataBaseEntry[] props = entries(run(new DownloadSensorPropertiesSQLTransaction(adapter(), "ok", 5000)));
		// Taken as the first row, since no other test uploads a property and the table starts
		// empty.
		EkoSensorPropertyEntry got = (EkoSensorPropertyEntry)props[0];
		assertEquals(48.5f, got.getLatitude(), 0f);
		assertEquals("greenhouse", got.getSensorDescription());
		assertEquals("dc3_sensordata", got.getSensorDataTable());
	}

	@Test
	public void entriesWithoutFieldsAndDateTimeFieldsAnswerTheirValues() throws Exception {
		// A base DataBaseEntry has no fields, so setField has no effect and getField answers null.
		DataBaseEntry plain = new DataBaseEntry();
		plain.setField("id", "1");
		assertEquals(null, plain.getField("id"));
		DATETIME t = new DATETIME("timestamp");
		t.setValue("2026-05-01 10:00:00");
		assertEquals("2026-05-01 10:00:00", t.getValue());
	}

	@Test
	public void aServerThatNeverAnswersEndsInATimeOut() throws Exception {
		// The socket accepts connections but never answers. Earlier failures may be reported, but
		// the last one must be the time-out after 100 ms.
		try (ServerSocket silent = new ServerSocket(0)) {
			Outcome o = run(new DownloadSensorPropertiesSQLTransaction(adapter("x", silent.getLocalPort()), "ok", 100));
			assertTrue(o.failures.get(o.failures.size() - 1) instanceof SQLTransactionTimeOut);
		}
	}
}
