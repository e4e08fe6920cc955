package com.dc3.io.msg;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A message is its fields' bytes concatenated in the order they were added. m_cMsg is rebuilt
 * after every change and is transient, so it is regenerated after deserialization.
 */
public class BasicMessage implements Serializable {
	private static final long serialVersionUID = 6598922787077831079L;
	// This vector collects our field descriptions for building external
	// messages.
	private Vector 			m_vecFields = new Vector();
	/**
	 * Must equal the sum of byteLength() over m_vecFields, or update() under- or over-fills the
	 * buffer.
	 */
	private int   m_iNumBytes;
	private transient ByteBuffer 	m_cMsg;
	private int					m_iID;
	protected boolean    m_bNeedUpdate;
	
	/**
	 * With no fields this builds a zero-length buffer.
	 */
	public BasicMessage() {
		this.update();
	}
	
	public int size() { return m_iNumBytes; }
	
	/**
	 * Sets the main ID field of this basic message
	 * 
	 * @param id the message id
	 */
	public void setID(int id) {
		m_iID = id;
	}

	public int getID() { return m_iID; }
	
	/**
	 * Define a new byte fields for this message.
	 * 
	 * @param name the name of the field
	 * @param val the initial value
	 */
	public void addByteField(String name, byte val) {
		ByteField bf = new ByteField(name, val);
		addField(bf);
	}
	
	/**
	 * Define a new 32 bit integer field for this message.
	 * 
	 * @param name the name of the field
	 * @param val the initial value
	 */
	public void addIntegerField(String name, int val) {
		IntegerField bf = new IntegerField(name, val);
		addField(bf);
	}

	/**
	 * Define a new 64 bit long integer field)
	 * 
	 * @param name the name of the field
	 * @param val the initial value
	 */
	public void addLongField(String name, long val) {
		LongField bf = new LongField(name, val);
		addField(bf);
	}

	/**
	 * Define a new string field for this message.
	 * 
	 * @param name the name of the field
	 * @param val the initial value
	 */
	public void addStringField(String name, String val) {
		StringField bf = new StringField(name, val);
		addField(bf);
	}
	
	/**
	 * Define a new string byte array field for this message.
	 * 
	 * @param name the name of the field
	 * @param val the initial value
	 */
	public void addByteArrayField(String name, byte[] val) {
		ByteArrayField bf = new ByteArrayField(name, val);
		addField(bf);
	}
	
	/**
	 * Define a new float field for this message.
	 * 
	 * @param name the name of the field
	 * @param val the initial value
	 */
	public void addFloatField(String name, float val) {
		FloatField ff = new FloatField(name, val);
		addField(ff);
	}
	
	/**
	 * A field whose name already exists is silently dropped: the first field with that name stays,
	 * and size() is unchanged.
	 */
	public void addField(FieldDescription desc) {
		// Make sure we don't already have a field with the same name
		if (!contains(desc.name())) {
			m_vecFields.addElement(desc);
			m_iNumBytes += desc.byteLength();
			update();
		}
	}
	
	/**
	 * Retrieve the byte field having the provided name.
	 * 
	 * @param name the name of the field to retrieve.
	 * @return the field description associated with the given field.
	 */
	public ByteField getByteField(String name) {
		ByteField  cRet = null;
		// Returns null both when the name is absent and when it belongs to another field type; the
		// other typed getters follow the same rule.
		FieldDescription fd = findFieldByName(name);
				
		if (fd != null) {
			if (fd instanceof ByteField) {
				cRet = (ByteField)fd;
			}
		}
		
		return cRet;
	}
	
	/**
	 * Retrieve the int field having the provided name.
	 * 
	 * @param name the name of the field to retrieve.
	 * @return the field description associated with the given field.
	 */
	public IntegerField getIntegerField(String name) {
		IntegerField  cRet = null;
		FieldDescription fd = findFieldByName(name);
		
		if (fd != null) {
			if (fd instanceof IntegerField) {
				cRet = (IntegerField)fd;
			}
		}
		
		return cRet;
	}

	/**
	 * Retrieve the long field having the provided name.
	 * 
	 * @param name the name of the field to retrieve.
	 * @return the field description associated with the given field.
	 */
	public LongField getLongField(String name) {
		LongField  cRet = null;
		FieldDescription fd = findFieldByName(name);
		
		if (fd != null) {
			if (fd instanceof LongField) {
				cRet = (LongField)fd;
			}
		}
		
		return cRet;
	}

	/**
	 * Retrieve the string field having the provided name.  
	 * 
	 * @param name the name of the field to retrieve.
	 * @return the field description associated with the given field or null if it was not 
	 * found.
	 */
	public StringField getStringField(String name) {
		StringField  cRet = null;
		FieldDescription fd = findFieldByName(name);
		
		if (fd != null) {
			if (fd instanceof StringField) {
				cRet = (StringField)fd;
			}
		}
		
		return cRet;
	}
	
	/**
	 * Retrieve the byte array field having the provided name.  
	 * 
	 * @param name the name of the field to retrieve.
	 * @return the field description associated with the given field or null if it was not 
	 * found.
	 */
	public ByteArrayField getByteArrayField(String name) {
		ByteArrayField  cRet = null;
		FieldDescription fd = findFieldByName(name);
		
		if (fd != null) {
			if (fd instanceof ByteArrayField) {
				cRet = (ByteArrayField)fd;
			}
		}
		
		return cRet;
	}
	
	/**
	 * Retrieve the float field having the provided name.  
	 * 
	 * @param name the name of the field to retrieve.
	 * @return the field description associated with the given field or null if it was not 
	 * found.
	 */
	public FloatField getFloatField(String name) {
		FloatField  cRet = null;
		FieldDescription fd = findFieldByName(name);
		
		if (fd != null) {
			if (fd instanceof FloatField) {
				cRet = (FloatField)fd;
			}
		}
		
		return cRet;
	}
	
	/**
	 * Returns the generic field
	 * @param name the name of the field to retrieve.
	 * @return the field with the given name or null if it was not found.
	 */
	public FieldDescription getField(String name) {
		return findFieldByName(name);
	}
	
	/**
	 * Set the value for a field definition
	 * 
	 * @param name the name of the field
	 * @param val the value
	 */
	public void setByteField(String name, byte val) {
		ByteField fd = getByteField(name);
		// An unknown name or a wrong type is ignored. This field has a fixed size, so m_iNumBytes
		// is left as is.
		if (fd != null) {
			fd.setValue(val);
			update();
		}
	}
	
	/**
	 * Set the value for a field definition
	 * 
	 * @param name the name of the field
	 * @param val the value
	 */
	public void setIntegerField(String name, int val) {
		IntegerField fd = getIntegerField(name);
		if (fd != null) {
			fd.setValue(val);
			update();
		}
	}
	
	/**
	 * Set the value for a field definition
	 * 
	 * @param name the name of the field
	 * @param val the value
	 */
	public void setLongField(String name, long val) {
		LongField fd = getLongField(name);
		if (fd != null) {
			fd.setValue(val);
			update();
		}
	}

	/**
	 * Set the value for a field definition
	 * 
	 * @param name the name of the field
	 * @param val the value
	 */
	public void setStringField(String name, String val) {
		StringField fd = getStringField(name);
		if (fd != null) {
			// Must update number of used bytes
			m_iNumBytes -= fd.byteLength();
			fd.setValue(val);
			m_iNumBytes += fd.byteLength();
			update();
		}
	}
	
	/**
	 * Set the value for a byte array field definition
	 * 
	 * @param name the name of the field
	 * @param val the value
	 */
	public void setByteArrayField(String name, byte[] val) {
		ByteArrayField fd = getByteArrayField(name);
		// The old length is removed before setValue and the new one added after. Replacing a
		// 3-byte array with a 5-byte one raises size() by 2.
		if (fd != null) {
			// Must update number of used bytes
			m_iNumBytes -= fd.byteLength();
			fd.setValue(val);
			m_iNumBytes += fd.byteLength();
			update();
		}
	}
	
	/**
	 * Set the value for a field definition
	 * 
	 * @param name the name of the field
	 * @param val the value
	 */
	public void setFloatField(String name, float val) {
		FloatField fd = getFloatField(name);
		if (fd != null) {
			fd.setValue(val);
			update();
		}
	}
	
	/**
	 * Returns the externally formatted message, rewound to its start.
	 * 
	 * @return the buffer holding this message
	 */
	public ByteBuffer toByteBuffer() {
		// Every caller shares this one buffer object until the next change replaces it; rewinding
		// resets only the position.
		m_cMsg.rewind();
		return m_cMsg;
	}
	
	/**
	 * Returns the externally formatted message as a byte array.
	 * @return the byte array representing this message
	 */
	public byte[] toArray() {
		ByteBuffer buf = toByteBuffer();
		// Returns the backing array itself, not a copy; its length equals size().
		return buf.array();
	} // toArray
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Writes the field vector, size and ID; m_cMsg is transient and is skipped.
		out.defaultWriteObject();
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Without this, m_cMsg stays null after deserialization and toByteBuffer() throws.
		update();
	}
	
	/** 
	 * Updates the internal message buffer based on the current values of the fields
	 * of this class
	 */
	private void update() {
		// allocate zero-fills the buffer. If m_iNumBytes is smaller than the fields' total, put
		// throws BufferOverflowException.
		FieldDescription fd;
		// Allocate appropriate buffer size for entirety of message
		m_cMsg = ByteBuffer.allocate(m_iNumBytes);
		// Iterate through the ordered list of our fields updating the message buffer
		// as we go along
		for (Enumeration en = m_vecFields.elements(); en.hasMoreElements();) {
			fd = (FieldDescription)en.nextElement();
			// Copies the field's whole array, so each field contributes exactly data().length
			// bytes.
			m_cMsg.put(fd.data());
		}
	}
	
	/*********************************************************
	 * 
	 * Private Helper Functions
	 * 
	 ********************************************************/
	
	private boolean contains(String name) {
		boolean bRet = false;
		FieldDescription fd;
		for (Enumeration  en = m_vecFields.elements(); en.hasMoreElements();) {
	    	  fd = (FieldDescription)en.nextElement();
	    	  // Exact, case-sensitive name match.
	    	  if (fd.name().equals(name)) {
	    		  bRet = true;
	    		  break;
	    	  }
	     }
	     return bRet;
	} // contains
	
	private FieldDescription findFieldByName(String name) {
		FieldDescription  cRet = null;
		FieldDescription fd;
		
		// Iterate over elements in this container looking for matching
		// string value
		for (Enumeration  en = m_vecFields.elements(); en.hasMoreElements();) {
	    	  fd = (FieldDescription)en.nextElement();
	    	  // First match wins; addField keeps names unique, so there is at most one.
	    	  if (fd.name().equals(name)) {
	    		  cRet = fd;
	    		  break;
	    	  }
		}
		
	    return cRet;
	}

}
