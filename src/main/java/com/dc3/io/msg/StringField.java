/*
 * Holds a string as its encoded bytes, with the byte and bit counts sized to that text.
 */
package com.dc3.io.msg;

/**
 * Field description for a string, stored as its raw bytes.
 */
public class StringField extends FieldDescription {
    
    private static final long serialVersionUID = 6196745390027115012L;
    
    public StringField(String name, String value) {
        
        // The size comes from the encoded length, not the character count.
        super(value.getBytes().length * 8, name);
        System.arraycopy(value.getBytes(), 0, m_baData, 0, m_baData.length);
    }
    
    public String getValue() {
        
        // Bytes are decoded with the platform default charset, the same one getBytes() uses.
        return new String(this.m_baData);
    }
    
    public void setValue(String str) {
        
        // Both counts are updated and a new array is made, so the field can grow or shrink.
        m_iNumBytes = str.getBytes().length;
        m_iNumBits = m_iNumBytes * 8;
        m_baData = new byte[ m_iNumBytes ];
        System.arraycopy(str.getBytes(), 0, m_baData, 0, m_baData.length);
    }
}
