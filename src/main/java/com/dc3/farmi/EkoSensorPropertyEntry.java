/*
 * One sensor's fixed properties: location, description, image URL and local path, and the name of
 * its data table. They map to a database row through the parallel FIELDS and FIELD_DESC arrays.
 * getData and setData convert the eight values to and from strings in FIELDS order, and custom
 * serialization writes and reads exactly that string form. copy() builds a fresh entry through the
 * setters and also carries the inherited creation date and time.
 */
package com.dc3.farmi;

import com.dc3.db.DataBaseEntry;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * holds all sensor properties of a sensor 
 */

public class EkoSensorPropertyEntry extends DataBaseEntry{

	private static final long serialVersionUID = -5327946144074339766L;
	/**
	 * Names and SQL types correspond by index, and the VARCHAR sizes bound the text columns. The
	 * order here, with description before the image columns, differs from the member order below
	 * and is the one getData and setData follow.
	 */
	public static final String[] FIELDS={"id","sensor_id","latitude","longitude","description","image_url","image_localpath", "sensor_data_table"};
	public static final String[] FIELD_DESC={"INT","INT","FLOAT","FLOAT","VARCHAR(1024)","VARCHAR(2048)","VARCHAR(2048)","VARCHAR(512)"};
	private boolean hasChanged;
	
	private int 	m_iID;
	private int		m_iSensorID;
	private float	m_fLatitude;
	private float	m_fLongitude;
	private String	m_strImageURL;
	private String 	m_strLocalImagePath;
	private String	m_strSensorDataTable;
	private String  m_strSensorDesc;
	
	
	
	

	
	
	/**
	 * The defaults are ID and sensor ID -1, coordinates (0, 0), empty paths and table name, and
	 * the description "UNKNOWN".
	 */
	public EkoSensorPropertyEntry() throws Throwable{
		super(FIELDS, FIELD_DESC);
		
		m_iID				= -1;
		m_iSensorID			= -1;
		m_fLatitude			= 0f;
		m_fLongitude		= 0f;
		m_strImageURL		= "";
		m_strLocalImagePath	= "";
		m_strSensorDataTable = "";
		m_strSensorDesc		= "UNKNOWN";	
	}
	
	public EkoSensorPropertyEntry(int sensorid, float latitude, float longitude, String image_url, String local_imgpath, String descr, 
			String sensordata_table) throws Throwable{
		super(FIELDS, FIELD_DESC);
		
		m_iID				= -1;
		m_iSensorID			= sensorid;
		m_fLatitude			= latitude;
		m_fLongitude		= longitude;
		m_strImageURL		= image_url;
		m_strLocalImagePath	= local_imgpath;
		m_strSensorDataTable = sensordata_table;
		m_strSensorDesc		= descr;
	}

	/**
	 * Copies all eight values but, unlike copy(), not the base class's creation date and time.
	 */
	public EkoSensorPropertyEntry(EkoSensorPropertyEntry in) throws Throwable{
		super(FIELDS, FIELD_DESC);

		m_iID				= in.m_iID;
		m_iSensorID			= in.m_iSensorID;
		m_fLatitude			= in.m_fLatitude;
		m_fLongitude		= in.m_fLongitude;
		m_strImageURL		= in.m_strImageURL;
		m_strLocalImagePath	= in.m_strLocalImagePath;
		m_strSensorDataTable = in.m_strSensorDataTable;
		m_strSensorDesc		= in.m_strSensorDesc;
	}


	public int 	 getSensorID(){
		return m_iSensorID;
	}
	
	public float getLatitude(){
		return m_fLatitude;
	}
	
	public float getLongitude(){
		return m_fLongitude;
	}
	
	public String getSensorDescription(){
		return m_strSensorDesc;
	}
	
	public String getImageURL(){
		return m_strImageURL;
	}
	
	public String getImageLocalPath(){
		return m_strLocalImagePath;
	}
	
	public String getSensorDataTable(){
		return m_strSensorDataTable;
	}
	
	
	/**
	 * m_iID is not transferred, so the result keeps the default -1 from the no-argument
	 * constructor. Any null string field makes new String throw NullPointerException.
	 */
	public EkoSensorPropertyEntry copy() throws Throwable{
		EkoSensorPropertyEntry entry = new EkoSensorPropertyEntry();
		entry.setSensorID(m_iSensorID);
		entry.setSensorDescription(new String(m_strSensorDesc));
		entry.setImageLocalPath(new String(m_strLocalImagePath));
		entry.setImageURL(new String(m_strImageURL));
		entry.setSensorDataTable(new String(m_strSensorDataTable));
		entry.setLongitude(this.m_fLongitude);
		entry.setLatitude(this.m_fLatitude);
		
		entry.m_cCreationDate = this.m_cCreationDate;
		entry.m_cCreationTime = this.m_cCreationTime;
		return entry;
		
	}
	
	// the values of the entry, in the order of FIELDS
	@Override
	public String[] getData(){
		// Floats convert through concatenation, for example a latitude of 48.25f becomes "48.25".
		return new String[]{ "" + m_iID, "" + m_iSensorID, "" + m_fLatitude, "" + m_fLongitude, m_strSensorDesc,
				m_strImageURL, m_strLocalImagePath, m_strSensorDataTable };
	}
	
	@Override
	public void setData(String[] data){
		// The array needs at least eight elements in FIELDS order. A bad number at index 0 to 3
		// throws NumberFormatException after the earlier fields have been overwritten.
		m_iID				= Integer.parseInt(data[0]);
		m_iSensorID			= Integer.parseInt(data[1]);
		m_fLatitude			= Float.parseFloat(data[2]);
		m_fLongitude		= Float.parseFloat(data[3]);
		m_strSensorDesc		= data[4];
		m_strImageURL		= data[5];
		m_strLocalImagePath	= data[6];
		m_strSensorDataTable = data[7];
	}
	
	/**
	 * Writes only the eight getData strings, so hasChanged is not stored and reads back false.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException{
		String[] straData = getData();
		for(int i=0;i<straData.length;i++){
			out.writeObject(straData[i]);
		}
		
	}
	
	/**
	 * Must consume the same count and order that writeObject produced before handing the strings
	 * to setData.
	 */
	private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException{
		String[] straData = new String[FIELDS.length];
		for(int i=0;i<FIELDS.length;i++){
			straData[i]=(String) in.readObject();
		}
		setData(straData);
	}

	
	@Override
	public String[] getFields() {
		return FIELDS;
	}

	@Override
	public String[] getFieldDecriptors() {
		return FIELD_DESC;
	}
	
	public void setSensorID(int sid) {
		m_iSensorID=sid;
		
	}

	public void setLatitude(float lat) {
		m_fLatitude=lat;
		
	}
	
	public void setLongitude(float lon) {
		m_fLongitude=lon;
		
	}
	
	public void setSensorDescription(String desc) {
		m_strSensorDesc=desc;
	}
	
	public void setImageURL(String url){
		m_strImageURL=url;
	}

	public void setImageLocalPath(String path){
		m_strLocalImagePath = path;
	}

	public void setSensorDataTable(String table) {
		m_strSensorDataTable=table;
		
	}

	
	
	public void setHasChanged(boolean b){
		hasChanged=b;
	}
}
