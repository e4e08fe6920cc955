/*
 * Wraps a block of raw bytes with a sequence number and MIME type as named message fields, which
 * the getters read back by key.
 */
package com.dc3.db.msg;

/**
 * A SQLResult message that holds raw data.
 * 
 *
 */
public class SQLRawDataMessage extends SQLResult{

	private static final long serialVersionUID = 8446237826023152489L;

	public SQLRawDataMessage(int seq_no, String mime, byte[] data){
		this.addIntegerField("SEQ_NO", seq_no);
		this.addStringField("MIME_TYPE", mime);
		this.addByteArrayField("DATA", data);
	}
	
	public int getSeqNo(){
		return this.getIntegerField("SEQ_NO").getValue();
	}
	
	public byte[] getData(){
		return this.getByteArrayField("DATA").getValue();
	}
	
	/**
	 * Takes the size from the byte-array field itself, so callers need not fetch the array to
	 * learn its length.
	 */
	public int getDataSize(){
		return this.getByteArrayField("DATA").byteLength();
	}
	
	public String getMimeType(){
		return this.getStringField("MIME_TYPE").getValue();
	}
	
}
