/*
 * Runs four SQL transactions one after another against a server whose host, port, database and
 * credentials come from SQLServer.settings(): it uploads a flower with JPEG bytes, lists all
 * flowers, uploads a sensor reading and fetches the latest one. run attaches a listener that
 * prints each outcome, then starts the transaction and joins it. Each transaction therefore
 * finishes before the next begins, so the listing and the latest query run after their uploads.
 */
import com.dc3.db.SQLAdapter;
import com.dc3.db.SQLTransaction;
import com.dc3.db.SQLTransactionListener;
import com.dc3.db.msg.SQLQueryReply;
import com.dc3.db.msg.SQLResult;
import com.dc3.db.msg.SQLStatus;
import com.dc3.farmi.DownloadSensorDataLatest;
import com.dc3.farmi.EkoSensorDataEntry;
import com.dc3.farmi.UploadEkoSensorDataSQLTransaction;
import com.dc3.flowermap.DownloadFlowerDataAll;
import com.dc3.flowermap.FlowerDataEntry;
import com.dc3.flowermap.UploadFlowerDataSQLTransaction;
import com.dc3.sqlserver.SQLServer;

import java.util.Properties;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The db, flowermap and farmi libraries against a running dc3 SQL server (the stand-in of
 * stubs/sqlserver, at the host and port of its settings): a flower with its JPEG goes up and the
 * flowers are listed; a sensor reading goes up and the latest comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class SQLExample {
	public static void main(String[] args) {
		JUnitCore.runClasses(SQLExample.class).getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(0);
	}

	static void run(SQLTransaction t) throws InterruptedException {
		t.addSQLTransactionListener(new SQLTransactionListener() {
			public void transactionStarted(SQLTransaction t) {}
			public void transactionComplete(SQLTransaction t, SQLStatus s, SQLResult r) {
				System.out.print(t.getClass().getSimpleName() + ": complete");
				// Only query replies have entries printed. Any entry that is not a FlowerDataEntry
				// is cast to EkoSensorDataEntry, so a reply must hold only these two types.
				if (r instanceof SQLQueryReply)
					for (Object e : ((SQLQueryReply)r).getEntries())
						System.out.print(e instanceof FlowerDataEntry ? " [" + ((FlowerDataEntry)e).getTitle() + " " + ((FlowerDataEntry)e).getLocalPath() + "]"
								: " [" + ((EkoSensorDataEntry)e).getCreationDateTime() + " " + ((EkoSensorDataEntry)e).getTemperature() + "C]");
				System.out.println();
			}
			public void transactionFailed(SQLTransaction t, SQLStatus s) {
				System.out.println(t.getClass().getSimpleName() + ": failed " + s);
			}
		});
		t.start();
		// join waits for the transaction to end, so the listener has printed before run returns.
		t.join();
	}

	@Test
	public void example() throws Throwable {
		Properties p = SQLServer.settings();
		SQLAdapter adap = new SQLAdapter(null);
		adap.setUserInfo(p.getProperty("database"), p.getProperty("user"), p.getProperty("password"));
		// parseInt throws NumberFormatException if the port property is missing or not a number.
		adap.setServerInfo(p.getProperty("host"), Integer.parseInt(p.getProperty("port")), false);

		FlowerDataEntry flower = new FlowerDataEntry();
		flower.setTitle("Rose");
		// The four bytes are just the JPEG start-of-image and end-of-image markers, with no image
		// data between them.
		flower.setJPEGData(new byte[] {(byte)0xff, (byte)0xd8, (byte)0xff, (byte)0xd9});
		run(new UploadFlowerDataSQLTransaction(adap, "uploaded", 5000, flower));
		run(new DownloadFlowerDataAll(adap, "listed", 5000));
		run(new UploadEkoSensorDataSQLTransaction(adap, "uploaded", 5000, new EkoSensorDataEntry(1, 7, "greenhouse", 0, 21.5f, 58f, 12.9f)));
		run(new DownloadSensorDataLatest(adap, "latest", 5000));
	}
}
