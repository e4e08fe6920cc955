/*
 * Holds one flower record on top of DataBaseEntry, whose field table is built from the parallel
 * FIELDS and FIELD_DESC arrays. Each accessor looks up a DBField by name through a fixed FIELDS
 * index and reads or writes it. The constructor stamps "created" before any setter can run.
 * Full-size and thumbnail JPEG bytes are kept in plain fields outside that table and are copied on
 * set. Equality and hashing depend on the id field alone.
 */
package com.dc3.flowermap;

import com.dc3.db.DBField;
import com.dc3.db.DataBaseEntry;

import java.lang.reflect.InvocationTargetException;

public class FlowerDataEntry extends DataBaseEntry
{
	/**
	 * Index i here names the column whose SQL type is FIELD_DESC[i], and the accessors below
	 * hard-code these indexes, so reordering either array silently remaps getters and setters.
	 */
	public static final String FIELDS[] = 
			{  		 
				 "id",
				 "url",
				 "thumb_url",
				 "localpath",
				 "thumb_localpath",
				 "mimetype",
				 "category",
				 "name",
				 "short_description_title",
				 "short_description",
				 "description_title",
				 "description",
				 "created",			 
				 "owner",
				 "longitude",
				 "latitude"
				
			}; //$NON-NLS-1$
	

	/**
	 * Must keep the same sixteen entries in the same order as FIELDS.
	 */
	public static final String FIELD_DESC[] = 
			{ 
				"INT", //$NON-NLS-1$
				"VARCHAR(1024)", //$NON-NLS-1$
				"VARCHAR(1024)", //$NON-NLS-1$
				"VARCHAR(1024)", //$NON-NLS-1$
				"VARCHAR(45)", //$NON-NLS-1$
				"VARCHAR(64)", //$NON-NLS-1$
				"INT", //$NON-NLS-1$
				"VARCHAR(64)", //$NON-NLS-1$
				"VARCHAR(32)", //$NON-NLS-1$
				"VARCHAR(64)", //$NON-NLS-1$
				"VARCHAR(64)", //$NON-NLS-1$
				"VARCHAR(1024)", //$NON-NLS-1$
				"DATETIME", //$NON-NLS-1$
				"VARCHAR(45)", //$NON-NLS-1$
				"DOUBLE", //$NON-NLS-1$
				"DOUBLE" //$NON-NLS-1$
	         };
	
	public FlowerDataEntry() throws
		ClassNotFoundException,
		NoSuchMethodException,
		InstantiationException,
		IllegalAccessException,
		IllegalArgumentException,
		InvocationTargetException
	{
		super(FIELDS, FIELD_DESC);
		
		// Every new entry gets "created" from getCreationDateTime() here; callers can overwrite it
		// later through setField.
		String dt = getCreationDateTime();
		setField("created", dt); //$NON-NLS-1$
	
	}
	
	public int getID()
	{
		DBField f = super.getField(FIELDS[0]);
		return f.getIntValue();
	}
	
	public void setMimeType(String mime)
	{
		DBField f = super.getField(FIELDS[5]);
		f.setStringValue(mime);
	}
	
	public void setTitle(String title)
	{
		// Title maps to index 10, "description_title"; "short_description_title" at index 8 has no
		// accessor in this class.
		DBField f = super.getField(FIELDS[10]);
		f.setStringValue(title);
	}
	
	public String getTitle()
	{
		DBField f = super.getField(FIELDS[10]);
		return f.getStringValue();
	}
	
	public void setDescription(String desc)
	{
		DBField f = super.getField(FIELDS[11]);
		f.setStringValue(desc);		
	}
	
	public String getDescription()
	{
		DBField f = super.getField(FIELDS[11]);
		return f.getStringValue();		
	}
	
	public void setURL(String url)
	{
		DBField f = super.getField(FIELDS[1]);
		f.setStringValue(url);		
	}
	
	public void setThumbURL(String url)
	{
		DBField f = super.getField(FIELDS[2]);
		f.setStringValue(url);		
	}
	
	public String getURL()
	{
		DBField f = super.getField(FIELDS[1]);
		return f.getStringValue();		
	}
	
	public String getThumbURL()
	{
		DBField f = super.getField(FIELDS[2]);
		return f.getStringValue();		
	}
	
	public void setLocalPath(String localpath)
	{
		DBField f = super.getField(FIELDS[3]);
		f.setStringValue(localpath);				
	}
	
	public String getLocalPath()
	{
		DBField f = super.getField(FIELDS[3]);
		return f.getStringValue();				
	}
	
	public void setThumbLocalPath(String localpath)
	{
		DBField f = super.getField(FIELDS[4]);
		f.setStringValue(localpath);				
	}
	
	public String getThumbLocalPath()
	{
		DBField f = super.getField(FIELDS[4]);
		return f.getStringValue();				
	}
	
	public void setCategory(int cat)
	{
		DBField f = super.getField(FIELDS[6]);
		f.setIntValue(cat);	
	}
	
	public int getCategory()
	{
		DBField f = super.getField(FIELDS[6]);
		return f.getIntValue();	
	}
	
	public void setLatitude(double lat)
	{
		DBField f = super.getField(FIELDS[15]);
		// The double is narrowed to float, so near 48 degrees steps below about 3.8e-6 (2^-18) are
		// lost; getLatitude widens the float back but cannot restore them.
		f.setFloatValue((float) lat);				
	}
	
	public void setLongitude(double lon)
	{
		// Longitude is index 14 and latitude is index 15, the reverse of the usual lat/lon order.
		DBField f = super.getField(FIELDS[14]);
		f.setFloatValue((float) lon);				
	}
	
	public double getLatitude()
	{
		DBField f = super.getField(FIELDS[15]);
		return f.getFloatValue();				
	}
	
	public double getLongitude()
	{
		DBField f = super.getField(FIELDS[14]);
		return f.getFloatValue();				
	}
	
	private byte[] m_baThumbJPEGDta;
	
	public void setThumbJPEGData(byte[] compData)
	{
		// A null argument throws NullPointerException at .length. The copy means later writes to
		// the caller's array don't change the stored thumbnail.
		m_baThumbJPEGDta = new byte[compData.length];
		System.arraycopy(compData, 0, m_baThumbJPEGDta, 0, m_baThumbJPEGDta.length);
	}
	
	public byte[] getThumbJPEGData()
	{
		// Returns the internal array itself, not a copy, and null until a setter has run.
		return m_baThumbJPEGDta;
	}	
	
	private byte[] m_baJPEGDta;
	
	public void setJPEGData(byte[] compData)
	{
		// Every call also forces the mimetype field to image/jpeg, whatever was there before.
		setMimeType("image/jpeg"); //$NON-NLS-1$
		
		m_baJPEGDta = new byte[compData.length];
		System.arraycopy(compData, 0, m_baJPEGDta, 0, m_baJPEGDta.length);
	}
	
	public byte[] getJPEGData()
	{
		return m_baJPEGDta;
	}	

	public boolean hasChanged;
	
	@Override
	public boolean equals(Object obj)
	{
		boolean bRet = false;
		
		if ( ! ( obj instanceof FlowerDataEntry ))
			return bRet;
				
		// Only the id is compared, so two entries that differ in every other column are still
		// equal; hashCode returns that same id, which keeps equals and hashCode consistent.
		int this_id = getID();
		int that_id = ((FlowerDataEntry) obj).getID();
		if (this_id == that_id)
			bRet = true;
		
		return bRet;
	}
	
	@Override
	public int hashCode()
	{
		return getID();
	}

	private static final long serialVersionUID = -4705288862137108193L;

}
