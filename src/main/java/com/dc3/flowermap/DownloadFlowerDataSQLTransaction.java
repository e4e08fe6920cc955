package com.dc3.flowermap;

import com.dc3.db.SQLAdapter;
import com.dc3.db.SQLDataDownloadProgressListener;
import com.dc3.db.SQLTransaction;
import com.dc3.db.SQLTransactionListener;
import com.dc3.db.msg.SQLDataDownloadReply;
import com.dc3.db.msg.SQLDataDownloadRequest;
import com.dc3.db.msg.SQLDataDownloadSuccess;
import com.dc3.db.msg.SQLRawDataMessage;
import com.dc3.db.msg.SQLResult;
import com.dc3.db.msg.SQLStatus;
import com.dc3.db.msg.SQLTransactionError;
import com.dc3.db.msg.SQLTransactionTimeOut;
import com.dc3.io.msg.BasicMessage;
import com.dc3.utils.WaitState;

import java.util.Vector;

/**
 * Downloads the file at the entry's local path as raw data packets, joins them into one buffer and
 * stores it on the entry as JPEG data.
 */
public class DownloadFlowerDataSQLTransaction extends SQLTransaction
	                                          implements SQLTransactionListener
{

	private SQLDataDownloadReply m_cDownloadReply;
	private SQLStatus m_cSQLStatus;
	private int m_iDtaLenDownloaded;
	private long m_lDataSize;
	private FlowerDataEntry m_cData;
	private WaitState m_cDownloadReplyReceived;
	private WaitState m_cDownloadFinished;
	private Vector<SQLDataDownloadProgressListener> m_vecProgressListeners;
	private byte[] m_baJPEGData;
	
	public DownloadFlowerDataSQLTransaction(SQLAdapter adap, String success_msg,
            				long timeout, FlowerDataEntry data)
    {
	    super(adap, success_msg, timeout);
	    
	    m_cData = data;
	    m_cDownloadReplyReceived = new WaitState();
	    m_cDownloadFinished = new WaitState();	    
	    m_vecProgressListeners = new Vector<SQLDataDownloadProgressListener>();
        // The transaction listens to itself, but those callbacks are empty; completion is reported
        // through the progress listeners.
        addSQLTransactionListener(this);	    
    }
	
	public byte[] getDownloadedData()
	{
		return m_baJPEGData;
	}
	
	public FlowerDataEntry getDataEntry()
	{
		return m_cData;
	}
	
	public void addDownloadProgressListener(SQLDataDownloadProgressListener l)
	{
		if (!m_vecProgressListeners.contains(l))
		{
			m_vecProgressListeners.addElement(l);
		}
	}
	
	public void removeDownloadProgressListener(SQLDataDownloadProgressListener l)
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
			// State is reset so the transaction can run again; a stale reply or byte count would
			// skip the wait or start writing mid-buffer.
			m_cDownloadReply = null;
			m_cSQLStatus = null;
			m_iDtaLenDownloaded = 0;	
			m_cDownloadReplyReceived.reset();
			m_cDownloadFinished.reset();
			
		    // first, send a request to download something
            String file = m_cData.getLocalPath();
    		SQLDataDownloadRequest download_req = new SQLDataDownloadRequest(file);
            
        
    	    // The listener is registered before the request goes out, since the reply can arrive
    	    // right after sendCommand and would otherwise be missed.
    	    m_cSQLAdap.addSQLClientListener(this);
    	
    	    // send the request and wait for the reply
    	    bRet = m_cSQLAdap.sendCommand(download_req);
    	    if (!bRet)
    	    {
    	    	// m_ResultWait is set before each return in the try block, so whoever waits on the
    	    	// result is released on failure too.
    	    	m_cStatus = new SQLTransactionError("flowermap", //$NON-NLS-1$
    	    			                            "Sending download request failed!"); //$NON-NLS-1$
                m_ResultWait.set();
                return bRet;    	    	
    	    }
    	    // waitFor gives -1 on timeout; only 1 together with a stored reply counts as success.
    	    int ret = m_cDownloadReplyReceived.waitFor(m_lTimeout);
    	    if (-1 == ret)
    	    {
    	    	m_cStatus = new SQLTransactionTimeOut("flowermap", //$NON-NLS-1$
                          							   "Initializing download timed out!"); //$NON-NLS-1$
                m_ResultWait.set();
                bRet = false;
                return bRet;
    	    }
    		if ((1 != ret) || (m_cDownloadReply == null))
    		{
	  		    bRet = false;
			    m_cStatus = new SQLTransactionError("flowermap", //$NON-NLS-1$
			    		                             "Reply on download request == NULL !"); //$NON-NLS-1$
                m_ResultWait.set();
                return bRet;
    		}
    		
    		// customMessage() took the size from the reply and allocated the buffer
    		// for the incoming raw data messages, if the size is valid
    	    if ((m_lDataSize < 0) || (m_lDataSize > Integer.MAX_VALUE))
    	    {
	  		    bRet = false;
			    m_cStatus = new SQLTransactionError("flowermap", //$NON-NLS-1$
			    		                             "Invalid download data size!"); //$NON-NLS-1$
                m_ResultWait.set();
                return bRet;
    	    }
    	    
    	    // block until all raw data has been received
    	    // (download of JPEG data is taking place
    	    // in a separate thread )
    	    ret = m_cDownloadFinished.waitFor(m_lTimeout);
    	    if (-1 == ret)
    	    {
    	    	m_cStatus = new SQLTransactionTimeOut("flowermap", //$NON-NLS-1$
                        							   "Download timed out!"); //$NON-NLS-1$
                m_ResultWait.set();
                bRet = false;
                return bRet;
    	    }
    	    // now, we have the JPEG data, store it in the DataBaseEntry
    	    m_cData.setJPEGData(m_baJPEGData);
    	    
    	    m_ResultWait.set();
    	    bRet = true;    
         }
		catch (Throwable e)
		{
			
		}
    
        return bRet;
	}
    
	// assemble the downloaded data from 
		// packets, which must arrive in order !
		@Override
		public void customMessage(BasicMessage msg)
		{
			// we want the reply
			if (msg instanceof SQLDataDownloadReply)
			{
				m_cDownloadReply = (SQLDataDownloadReply) msg;
				// the packets follow the reply at once: the buffer must be there before them
				m_lDataSize = m_cDownloadReply.getDataSize();
				// Same bounds as the check in transaction(), so both agree on whether a buffer
				// exists.
				if ((m_lDataSize >= 0) && (m_lDataSize <= Integer.MAX_VALUE))
				{
					m_baJPEGData = new byte[(int) m_lDataSize];
				}
				m_cDownloadReplyReceived.set();
			}
			// in-coming data ahead...
			else if (msg instanceof SQLRawDataMessage)
			{
				SQLRawDataMessage packet = (SQLRawDataMessage) msg;
				byte[] data = packet.getData();
				// A packet without payload counts as zero bytes.
				int length = (data != null) ? data.length : 0;
				byte[] target = m_baJPEGData;

				// Packets that arrive before the reply, or after an invalid size, are dropped.
				if (target != null)
				{
					// the last packet may be longer than the remaining bytes,
					// copy only what is still expected
					long remaining = (long) target.length - m_iDtaLenDownloaded;
					if (remaining < length)
					{
						length = (int) Math.max(0L, remaining);
					}

					if (length > 0)
					{
						System.arraycopy(data, 
				    		             0, 
							             target, 
							             m_iDtaLenDownloaded, 
							             length);
					}
					
					// The offset grows only by the bytes copied, so it never passes target.length.
					m_iDtaLenDownloaded += length;
					
					informProgressListeners();
				}
			}	
		}

	private void informProgressListeners()
	{
		for (int i = 0; i < m_vecProgressListeners.size(); i++)
		{

			// if there's more data to receive,
			// compute percentage and send progress update
			if (m_iDtaLenDownloaded < m_lDataSize)
			{
				// A ratio from 0 to 1, not a percentage: 250 of 1000 bytes gives 0.25.
				float progress = ((float) m_iDtaLenDownloaded) / m_lDataSize;

				(m_vecProgressListeners.get(i)).downloadProgress(progress);
			}
			else
			// the transaction is complete!
			// construct a return value
			{
				m_cStatus = new SQLDataDownloadSuccess();
				(m_vecProgressListeners.get(i)).downloadComplete(this, m_cStatus);
				m_cDownloadFinished.set();
			}
		}

		// nobody to notify, but the download is still complete
		if (m_vecProgressListeners.isEmpty() && m_iDtaLenDownloaded >= m_lDataSize)
		{
			m_cStatus = new SQLDataDownloadSuccess();
			m_cDownloadFinished.set();
		}
	}

	@Override
	public void transactionStarted(SQLTransaction source)
	{
		
	}

	@Override
	public void transactionComplete(SQLTransaction source, SQLStatus status, SQLResult result)
	{
		
	}

	@Override
	public void transactionFailed(SQLTransaction source, SQLStatus reason)
	{
		
	}

}
