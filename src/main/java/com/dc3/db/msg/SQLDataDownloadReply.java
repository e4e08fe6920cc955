/*
 * Result announcing a download's total size as a long field and the number of packets it spans as
 * an int field.
 */
package com.dc3.db.msg;

public class SQLDataDownloadReply extends SQLResult{

	
	private static final long serialVersionUID = -4551875689570065831L;

	
	public SQLDataDownloadReply(long dta_size, int numpackets){
		addIntegerField("NUM_PKTS", numpackets);
		addLongField("DTA_SIZE", dta_size);
	}
	
	
	public long getDataSize(){
		return getLongField("DTA_SIZE").getValue();
	}
	
	public int getNumPackets(){
		return getIntegerField("NUM_PKTS").getValue();
	}

}
