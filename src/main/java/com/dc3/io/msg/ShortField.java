/*
 * Stores a 16-bit value as two bytes with the high byte first, so 0x1234 becomes {0x12, 0x34}, and
 * getValue() rebuilds it the same way.
 */
package com.dc3.io.msg;

/**
 * Just a field description with a 2-byte type and some basic methods 
 * for manipulating the data.
 */
public class ShortField extends FieldDescription {
    
    private static final long serialVersionUID = -5311919704022005101L;
    
    public ShortField(String name, short val) {
        
        super(16, name);
        
        // Shifting and masking keeps the sign in the bytes, so -2 (0xFFFE) is stored as {0xFF,
        // 0xFE}.
        m_baData[0] = (byte) ((val >> 8) & 0xFF);
        m_baData[1] = (byte) (val & 0xFF);
    }
    
    public void setValue(short val) {
        
        m_baData[0] = (byte) ((val >> 8) & 0xFF);
        m_baData[1] = (byte) (val & 0xFF);
    }
    
    public void setValue(String val) {
        
        try {
    
            short sVal = Short.parseShort(val);
            setValue(sVal);
        }
        catch (NumberFormatException e) {}
    }
    
    public short getValue() {
        
        int b1 = (m_baData[1] & 0xFF);
        int b2 = (m_baData[0] & 0xFF);
        
        int iRet = (b2 << 8) | b1;
        
        // The cast gives back negative values, so 0xFFFE becomes -2 again.
        short sRet = (short) (iRet & 0xFFFF);
        
        return sRet;
    }
}
