/*
 * Uploads an entry's JPEG bytes, then inserts the entry into the "flowers" table. transaction()
 * sends an upload request with the mime type and byte count. It blocks until customMessage()
 * stores the reply, sends all bytes in one raw-data message, then blocks again until
 * customMessage() stores a status. On SQLDataUploadSuccess, the server path from that status
 * replaces the entry's local path and an SQLInsert is sent. A status timeout or an
 * SQLDataUploadError goes to the upload progress listeners instead.
 */
package com.dc3.flowermap;

import com.dc3.db.SQLAdapter;
import com.dc3.db.SQLDataUploadProgressListener;
import com.dc3.db.SQLTransaction;
import com.dc3.db.SQLTransactionListener;
import com.dc3.db.msg.SQLDataUploadError;
import com.dc3.db.msg.SQLDataUploadProgress;
import com.dc3.db.msg.SQLDataUploadReply;
import com.dc3.db.msg.SQLDataUploadRequest;
import com.dc3.db.msg.SQLDataUploadSuccess;
import com.dc3.db.msg.SQLInsert;
import com.dc3.db.msg.SQLRawDataMessage;
import com.dc3.db.msg.SQLResult;
import com.dc3.db.msg.SQLStatus;
import com.dc3.db.msg.SQLTransactionTimeOut;
import com.dc3.io.msg.BasicMessage;
import com.dc3.utils.WaitState;

import java.util.Vector;

public class UploadFlowerDataSQLTransaction extends SQLTransaction
                                            implements SQLTransactionListener
{

	 private SQLDataUploadReply m_cUploadReply;	
	 private SQLStatus m_cSQLStatus;
	 /**
	  * Running sum of the byte counts in SQLDataUploadProgress messages; reset to 0 at the start
	  * of each run.
	  */
	 private int m_iDtaLenUploaded;
	 private FlowerDataEntry m_cData;
	 private WaitState m_cUploadReplyReceived;
	 private WaitState m_cUploadStatusReceived;
	 private WaitState m_cSQLCommandComplete;
	 private Vector<SQLDataUploadProgressListener> m_vecProgressListeners;

	 public UploadFlowerDataSQLTransaction(SQLAdapter adap, String success_msg, 
			                                 long timeout, FlowerDataEntry data)
	 {
		 super(adap, success_msg, timeout);
	     m_cData = data;
	     m_cUploadReplyReceived = new WaitState();
	     m_cUploadStatusReceived = new WaitState();
	     m_cSQLCommandComplete = new WaitState();		   
	     
	     m_vecProgressListeners = new Vector<SQLDataUploadProgressListener>();
         // Registering itself lets transactionComplete and transactionFailed below pass those
         // events on to the upload listeners.
         super.addSQLTransactionListener(this);		 
	 }
	 
	 public void addUploadProgressListener(SQLDataUploadProgressListener l)
	 {
		 // Duplicates are ignored, so each listener gets every callback once.
		 if (!m_vecProgressListeners.contains(l))
		 {
			 m_vecProgressListeners.addElement(l);
		 }
	 }
	 
	 public void removeUploadProgressListener(SQLDataUploadProgressListener l)
	 {
		 if (m_vecProgressListeners.contains(l))
		 {
			 m_vecProgressListeners.removeElement(l);
		 }
	 }
	 
	 @Override
	 protected boolean transaction()
	 {
		 boolean bRet = false;

		 try
		 {
			 // Clearing the reply, status and counter before each run keeps a repeated transaction
			 // from acting on values left from an earlier run.
			 m_cUploadReply = null;
			 m_cSQLStatus = null;
			 m_iDtaLenUploaded = 0;		    

			 m_cUploadReplyReceived.reset();
			 m_cUploadStatusReceived.reset();
			 m_cSQLCommandComplete.reset();

			 // first,  send a request to upload something
			 String mime = "image/jpeg"; //$NON-NLS-1$
			 // getJPEGData() is null until setJPEGData has run; .length then throws, the catch at
			 // the end absorbs it, and false is returned.
			 SQLDataUploadRequest upload_req = 
				 new SQLDataUploadRequest(mime, m_cData.getJPEGData().length);
			 bRet = m_cSQLAdap.sendCommand(upload_req);
			 // A send failure returns false here without notifying the upload listeners.
			 if (!bRet)
				 return bRet;

			 // wait for reply
			 int ret = m_cUploadReplyReceived.waitFor(m_lTimeout);
			 // A waitFor result of -1 is the timeout case. Unlike the status timeout below, it
			 // returns false silently.
			 if (-1 == ret)
			 {
				 bRet = false;
				 return bRet;
			 }
			 // Any result other than 1, or a signal with no stored reply, also ends the run with
			 // false.
			 if ((1 != ret) || (m_cUploadReply == null))
			 {
				 bRet = false;
				 return bRet;
			 }

			 // here's the raw data message
			 SQLRawDataMessage raw = 
				 new SQLRawDataMessage(0, mime, m_cData.getJPEGData());

			// send the data to the server as a single packet
			bRet = m_cSQLAdap.sendCommand(raw);
			 
			 // wait for upload SQLStatus from server
			ret = m_cUploadStatusReceived.waitFor(m_lTimeout);
			 // On a status timeout each listener gets an SQLTransactionTimeOut tagged with the
			 // database name.
			 if (-1 == ret)
			 {	  
				 for (int i=0; i < m_vecProgressListeners.size(); i++)
				 {
					 SQLDataUploadProgressListener l = m_vecProgressListeners.elementAt(i);
					 l.uploadError(this, new SQLTransactionTimeOut(m_cSQLAdap.getDBName(), "Couldn't receive upload status!"));    
					 bRet = false;
				 }
				 bRet = false;
				 return bRet;
			}
			 
			 // if some kind of error occurred during upload,
			 // inform progress listeners
			 if (m_cSQLStatus instanceof SQLDataUploadError)
			 {
				 // The server's own error status is passed to each listener unchanged.
				 for (int i=0; i < m_vecProgressListeners.size(); i++)
				 {
					 SQLDataUploadProgressListener l = m_vecProgressListeners.elementAt(i);
					 l.uploadError(this, m_cSQLStatus);    
					 bRet = false;
				 }
				 bRet = false;
			 }
			 
			 // if upload was OK, store the data entry
			 // at the database server
			 if (m_cSQLStatus instanceof SQLDataUploadSuccess)
			 {
				 SQLDataUploadSuccess status = (SQLDataUploadSuccess) m_cSQLStatus;
				 String serverpath = status.getServerLocalPath();
				 // The server-side path replaces the local one before the insert, so the stored
				 // row points at the uploaded copy.
				 m_cData.setLocalPath(serverpath);
				 
				 SQLInsert sql_insert = new SQLInsert(m_cSQLAdap.getDBName(), 
						                              "flowers", //$NON-NLS-1$
						                              m_cData);
				 // The result is now that of sending the insert. If the status is neither success
				 // nor error, bRet keeps the value from sending the raw data.
				 bRet = m_cSQLAdap.sendCommand(sql_insert);
			 }
			 
		 }
		 catch (Throwable e)
		 {			
		 }

		 // Any Throwable is swallowed, and bRet is returned as it stood when the exception hit.
		 return bRet;
	 }
	 
	 
	 @Override
	 public void customMessage(BasicMessage msg)
	 {
		 // The three type checks are independent, so a message that matches several types is
		 // handled by each matching branch.
		 if (msg instanceof SQLDataUploadReply)
		 {
			 m_cUploadReply = (SQLDataUploadReply) msg;
			 m_cUploadReplyReceived.set();
		 }
		 if (msg instanceof SQLDataUploadProgress)
		 {
			 SQLDataUploadProgress progress = (SQLDataUploadProgress) msg;
			 int len = progress.getDataLength();
			 m_iDtaLenUploaded += len;
			 // The value is a fraction: 2048 of 8192 bytes gives 0.25. A null JPEG array throws
			 // here.
			 float percent = ((float) m_iDtaLenUploaded) / m_cData.getJPEGData().length;

			 for (int i=0; i < m_vecProgressListeners.size(); i++)
			 {
				 SQLDataUploadProgressListener l = m_vecProgressListeners.elementAt(i);
				 l.uploadProgress(percent);
			 }
		 }
		 if (msg instanceof SQLStatus)
		 {
			 // Any SQLStatus, success or error, wakes the status wait in transaction().
			 m_cSQLStatus = (SQLStatus) msg;
			 m_cUploadStatusReceived.set();
		 }

	 }

	@Override
	public void transactionStarted(SQLTransaction source)
	{
		
	}

	@Override
	public void transactionComplete(SQLTransaction source, SQLStatus status, SQLResult result)
	{
		// Each upload listener receives the transaction's final status.
		for (int i=0; i < m_vecProgressListeners.size(); i++)
		{
			SQLDataUploadProgressListener l = m_vecProgressListeners.elementAt(i);
			l.uploadComplete(this, status);
		}
	}

	@Override
	public void transactionFailed(SQLTransaction source, SQLStatus reason)
	{
		// Failure reasons reach the listeners through uploadError, the same callback that upload
		// errors use.
		for (int i=0; i < m_vecProgressListeners.size(); i++)
		{
			SQLDataUploadProgressListener l = m_vecProgressListeners.elementAt(i);
			l.uploadError(this, reason);
		}		
	}
	 
	 
	
}
