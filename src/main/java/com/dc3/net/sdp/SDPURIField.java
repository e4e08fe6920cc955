/*
 * Holds the text of the SDP 'u' line as a URI and exchanges it with the inherited m_strValue on
 * each read and write.
 */
package com.dc3.net.sdp;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;

/**
 * Session Description Protocol.
 * This class represents the SDP 'u' field.
 * See RFC 2327.
 */

public class SDPURIField extends SDPField
{

/**
 * URI.
 */
private String m_strURI = "";

//////////////////////////////////////////////////////////////
//                        Public                            //
//////////////////////////////////////////////////////////////

/**
 * Constructor.
 */
public SDPURIField()
	{
	// Passes flag false, like the phone field and the generic lines built in
	// SDPSessionDescription.readOptional.
	super( 'u', false );
	}

//	--------------------------------------------------------

public String getURI()
	{
	return( m_strURI );
	}

public void setURI( String v )
	{
	m_strURI = v;
	}

//	--------------------------------------------------------

@Override
public void read( LineNumberReader in ) throws IOException, SDPFormatException
	{
	// SDPSessionDescription reads at most one such line. If the base read throws here, the copy is
	// skipped, the reader is reset and m_strURI keeps its value.
	super.read( in );
	m_strURI = m_strValue;
	}

@Override
public void write( OutputStream out ) throws IOException
	{
	// Order matters, since super.write outputs m_strValue.
	m_strValue = m_strURI;
	super.write( out );
	}

//	--------------------------------------------------------

} ;

/* end of source */
