/*
 * Holds the text of the SDP 's' line as the session name. Reading copies the inherited m_strValue
 * after the base parse, and writing copies it back before the base output, so the two values agree
 * only right after a read or write.
 */
package com.dc3.net.sdp;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;

/**
 * Session Description Protocol.
 * This class represents the SDP 's' field.
 * See RFC 2327.
 */

public class SDPSessionNameField extends SDPField
{

/**
 * Session name
 */
private String m_strSessionName = "";

//////////////////////////////////////////////////////////////
//                        Public                            //
//////////////////////////////////////////////////////////////

/**
 * Constructor.
 */
public SDPSessionNameField()
	{
	// Passes signature 's' and flag true, as the version and time fields also do.
	super( 's', true );
	}

//	--------------------------------------------------------

public String getSessionName()
	{
	return( m_strSessionName );
	}

public void setSessionName( String v )
	{
	m_strSessionName = v;
	}

//	--------------------------------------------------------

@Override
public void read( LineNumberReader in ) throws IOException, SDPFormatException
	{
	// If the base read throws, the copy is skipped and the previous name remains.
	super.read( in );
	m_strSessionName = m_strValue;
	}

@Override
public void write( OutputStream out ) throws IOException
	{
	// Must come before super.write, which outputs m_strValue.
	m_strValue = m_strSessionName;
	super.write( out );
	}

//	--------------------------------------------------------

};

/* end of source */
