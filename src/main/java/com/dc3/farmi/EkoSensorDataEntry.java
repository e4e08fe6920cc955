/*
 * One timestamped sensor reading (temperature, humidity, dew point) tied to a sensor ID, parent
 * and sensor type. It maps to a database row through the parallel FIELDS and FIELD_DESC arrays.
 * getData and setData convert the nine values to and from strings in FIELDS order, and custom Java
 * serialization reuses that same string form. Both copy paths duplicate the values together with
 * the inherited creation date and time.
 */
package com.dc3.farmi;

import com.dc3.db.DataBaseEntry;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * holds all sensor data of a sensor at a given point in time
 */

public class  EkoSensorDataEntry extends DataBaseEntry{
	

	private static final long serialVersionUID = -6534231584535219798L;
	/**
	 * Column names and their SQL types sit at matching indexes, and getData and setData use the
	 * same positions, so all three must change together.
	 */
	public static final String[] FIELDS={"id", "parent", "sensor_id", "timestamp", "temperature", "humidity", "dewpoint", "sensor_type", "sensor_description"};
	public static final String[] FIELD_DESC={"INT","INT","INT", "DATETIME", "FLOAT", "FLOAT", "FLOAT", "INT", "VARCHAR"};
	/**
	 * Set to true by the three measurement setters and otherwise changed only through
	 * setHasChanged; it is not serialized.
	 */
	public boolean hasChanged;
	
	
	
	private int 	m_iID;
	private int		m_iSensorID;
	private int		m_iParent;
	private String 	m_strTimeStamp;
	private float	m_fTemperature;
	private float	m_fHumidity;
	private float   m_fDewPoint;
	

	private int 		m_iSensorType;			
	private String		m_strSensorDesc;
	
	
	
	
	public EkoSensorDataEntry() throws Throwable{
		super(FIELDS, FIELD_DESC);
		
		m_iID			= -1;
		m_iSensorID		= -1;
		m_iParent    	= -1;
		m_strTimeStamp 	= super.getCreationDateTime();
		
		// NaN marks "no reading" and survives a round trip, because "" + NaN gives "NaN" and
		// Float.parseFloat accepts it.
		m_fTemperature	= Float.NaN;
		m_fHumidity		= Float.NaN;
		m_fDewPoint		= Float.NaN;
		
		m_iSensorType	= -1;
		m_strSensorDesc = "UNKNOWN";	
	
	}
	
	public EkoSensorDataEntry(int sensortype, int sensorid, String strDescr, int parent, float temperature, float humidity, float dew) throws Throwable{
		super(FIELDS, FIELD_DESC);
		
		
		m_iID			= -1;
		m_iSensorID		= sensorid;
		m_iParent		= parent;
		m_strTimeStamp  = super.getCreationDateTime();
		
		m_fTemperature	= temperature;
		m_fHumidity		= humidity;
		m_fDewPoint		= dew;
		
		
		m_iSensorType	= sensortype;
		m_strSensorDesc	= strDescr;
	}
	
	
	/**
	 * Unlike the constructors above, this one also carries over the base class's creation date and
	 * time, so the copy keeps the original's moment rather than its own.
	 */
	public EkoSensorDataEntry(EkoSensorDataEntry in) throws Throwable{
		super(FIELDS, FIELD_DESC);

		m_iID			= in.m_iID;
		m_iSensorID		= in.m_iSensorID;
		m_iParent		= in.m_iParent;
		m_strTimeStamp  = in.m_strTimeStamp;
		
		
		m_fTemperature	= in.m_fTemperature;
		m_fHumidity		= in.m_fHumidity;
		m_fDewPoint		= in.m_fDewPoint;
		
	
		m_cCreationDate	= in.m_cCreationDate;
		m_cCreationTime = in.m_cCreationTime;
		
	
		m_iSensorType	= in.m_iSensorType;
		m_strSensorDesc	= in.m_strSensorDesc;
	}
	
	
	
	
	public void setHasChanged(boolean b){
		hasChanged=b;
	}
	
	public void setSensorType(int type){
		m_iSensorType = type;
	}
	
	public void setSensorDescription(String desc){
		m_strSensorDesc = desc;
	}
	
	public void setSensorID(int sensor_id){
		m_iSensorID = sensor_id;
	}
	
	public void setCreationDateTime(String ts){
		m_strTimeStamp=ts;
	}
	
	public String getCreationDateTime(){
		return m_strTimeStamp;
	}
	

	public void setParent(int parent){
		m_iParent = parent;
	}
	
	public void setTemperature(float t){
		m_fTemperature = t;
		hasChanged=true;
	}
	
	public void setHumidity(float h) {
		 m_fHumidity=h;
		 hasChanged=true;
	}
	
	public void setDewPoint(float d){
		 m_fDewPoint=d;
		 hasChanged=true;
	}
	

	
	public int    getSensorID(){
		return m_iSensorID;
	}
	
	public int getParent(){
		return m_iParent;
	}

	public float getTemperature(){
		return m_fTemperature;
	}
	public float getHumidity(){
		return m_fHumidity;
	}
	
	public float getDewPoint(){
		return m_fDewPoint;
	}
	public String getSensorDescription(){
		return m_strSensorDesc;
	}
	
	
	public int getSensorType() {
		return m_iSensorType;
	}
	
	
	/**
	 * Values are copied through the setters, so the returned entry always has hasChanged set to
	 * true whatever the source held. The ID, timestamp and creation fields are then assigned
	 * directly. A null description makes new String throw NullPointerException.
	 */
	public EkoSensorDataEntry copy() throws Throwable{
		
		
		EkoSensorDataEntry entry = new EkoSensorDataEntry();
		entry.setSensorID(m_iSensorID);
		entry.setSensorDescription(new String(m_strSensorDesc));
		entry.setSensorType(m_iSensorType);
		entry.setParent(m_iParent);
		
		entry.setTemperature(m_fTemperature);
		entry.setHumidity(m_fHumidity);
		entry.setDewPoint(m_fDewPoint);
	
		
		entry.m_cCreationDate = this.m_cCreationDate;
		entry.m_cCreationTime = this.m_cCreationTime;
		entry.m_strTimeStamp = this.m_strTimeStamp;
		entry.m_iID = this.m_iID;
		return entry;
		
	}
	

	// the values of the entry, in the order of FIELDS
	@Override
	public String[] getData(){
		// Numbers become text through string concatenation, for example 21.5f becomes "21.5" and
		// the default ID becomes "-1".
		return new String[]{ "" + m_iID, "" + m_iParent, "" + m_iSensorID, m_strTimeStamp, "" + m_fTemperature,
				"" + m_fHumidity, "" + m_fDewPoint, "" + m_iSensorType, m_strSensorDesc };
	}
	
	@Override
	public void setData(String[] data){
		// The array needs at least nine elements in FIELDS order. A shorter array throws
		// ArrayIndexOutOfBoundsException, and a non-numeric or null entry at a numeric index
		// throws NumberFormatException partway through, leaving the earlier fields already
		// overwritten.
		m_iID			= Integer.parseInt(data[0]);
		m_iParent		= Integer.parseInt(data[1]);
		m_iSensorID		= Integer.parseInt(data[2]);
		m_strTimeStamp	= data[3];
		m_fTemperature	= Float.parseFloat(data[4]);
		m_fHumidity		= Float.parseFloat(data[5]);
		m_fDewPoint		= Float.parseFloat(data[6]);
		m_iSensorType	= Integer.parseInt(data[7]);
		m_strSensorDesc	= data[8];
	}
	
	/**
	 * Writes exactly the nine getData strings and nothing else of this class, so hasChanged is not
	 * stored.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException{
		String[] straData = getData();
		for(int i=0;i<straData.length;i++){
			out.writeObject(straData[i]);
		}
		
	}
	
	/**
	 * Reads back FIELDS.length objects in the order writeObject wrote them; a stream with fewer
	 * fails with an exception before setData runs.
	 */
	private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException{
		String[] straData = new String[FIELDS.length];
		for(int i=0;i<FIELDS.length;i++){
			straData[i]=(String) in.readObject();
		}
		setData(straData);
	}
	
	public void dump(){	
		
	
		
		System.out.println("----------------------------------------------------------");
	
		System.out.println("----------------------------------------------------------\n");
		System.out.println("----------------------------------------------------------\n");
	}
	
	/**
	 * Returns the shared static array itself, so a caller that alters it alters it for every
	 * entry.
	 */
	public String[] getFields(){
		return FIELDS;
	}
	
	public String[] getFieldDecriptors(){
		return FIELD_DESC;
	}
}
