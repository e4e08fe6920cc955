/*
 * Parses the text of the SDP 'v' line into an int and writes it back as decimal text. It is the
 * first field SDPSessionDescription creates and reads.
 */
package com.dc3.net.sdp;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;

/**
 * Session Description Protocol.
 * This class represents the SDP 'v' field.
 * See RFC 2327.
 */

public class SDPVersionField extends SDPField
{

/**
 * Version number
 */
private int m_iVersion = -1;

//////////////////////////////////////////////////////////////
//                        Public                            //
//////////////////////////////////////////////////////////////

/**
 * Constructor.
 */
public SDPVersionField()
	{
	super( 'v', true );
	}

//	--------------------------------------------------------

public int getVersion()
	{
	// Returns -1 until a read or setVersion supplies a value.
	return( m_iVersion );
	}

public void setVersion( int v )
	{
	m_iVersion = v;
	}

//	--------------------------------------------------------

@Override
public void read( LineNumberReader in ) throws IOException, SDPFormatException
	{
	super.read( in );

	try
		{
		// For example, "0" gives 0, while "1a" or an empty value makes parseInt throw.
		m_iVersion = Integer.parseInt( m_strValue );
		}
		catch( NumberFormatException e )
			{
			// The NumberFormatException becomes an SDPFormatException, and m_iVersion keeps its
			// previous value.
			throw( new SDPFormatException( getClass() +
							": number expected" ) );
			}
	}

@Override
public void write( OutputStream out ) throws IOException
	{
	// A field that was never set or read writes "-1".
	m_strValue = String.valueOf( m_iVersion );
	super.write( out );
	}

//	--------------------------------------------------------

} ;

/* end of source */
