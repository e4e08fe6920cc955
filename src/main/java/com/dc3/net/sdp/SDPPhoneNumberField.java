/*
 * Holds the text of the SDP 'p' line as a phone number. Reading copies the inherited m_strValue
 * after the base parse, and writing copies it back before the base output.
 */
package com.dc3.net.sdp;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;

/**
 * Session Description Protocol.
 * This class represents the SDP 'p' field.
 * See RFC 2327.
 */

public class SDPPhoneNumberField extends SDPField
{

/**
 * Phone number
 */
private String m_strPhoneNumber = "";

//////////////////////////////////////////////////////////////
//                        Public                            //
//////////////////////////////////////////////////////////////

/**
 * Constructor.
 */
public SDPPhoneNumberField()
	{
	super( 'p', false );
	}

//	--------------------------------------------------------

public String getPhoneNumber()
	{
	return( m_strPhoneNumber );
	}

public void setPhoneNumber( String v )
	{
	m_strPhoneNumber = v;
	}

//	--------------------------------------------------------

@Override
public void read( LineNumberReader in ) throws IOException, SDPFormatException
	{
	// If the base read fails, it throws before the copy and the old number stays.
	// SDPSessionDescription uses that exception to end its phone loop and reset the reader.
	super.read( in );
	m_strPhoneNumber = m_strValue;
	}

@Override
public void write( OutputStream out ) throws IOException
	{
	// The base write outputs m_strValue, so this copy must come first or a stale value is written.
	m_strValue = m_strPhoneNumber;
	super.write( out );
	}

//	--------------------------------------------------------

};

/* end of source */
