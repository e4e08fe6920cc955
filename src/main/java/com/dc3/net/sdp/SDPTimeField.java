package com.dc3.net.sdp;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.util.StringTokenizer;

/**
 * Session Description Protocol.
 * This class represents the SDP 't' field.
 * See RFC 2327.
 */

public class SDPTimeField extends SDPField
{

/**
 * Start time.
 */
private long m_lStartTime = 0;

/**
 * Stop time.
 */
private long m_lStopTime = 0;

//////////////////////////////////////////////////////////////
//                        Public                            //
//////////////////////////////////////////////////////////////

/**
 * Constructor.
 */
public SDPTimeField()
	{
	super( 't', true );
	}

//	--------------------------------------------------------

/**
 * Returns the start time for this session.
 */
public long getStartTime()
	{
	return( m_lStartTime );
	}

/**
 * Sets the start time for this session.
 */
public void setStartTime( long t )
	{
	m_lStartTime = t;
	}

/**
 * Returns the stop time for this session.
 */
public long getStopTime()
	{
	return( m_lStopTime );
	}

/**
 * Sets the stop time for this session.
 */
public void setStopTime( long t )
	{
	m_lStopTime = t;
	}

//	--------------------------------------------------------

@Override
public void read( LineNumberReader in ) throws IOException, SDPFormatException
	{
	super.read( in );

	// The value is split on whitespace. The first token is the start time and the next one is the
	// stop time.
	StringTokenizer tokenizer = new StringTokenizer( m_strValue );

	String s;

	// start time
	s = nextToken(tokenizer);
	// A missing or unparsable start time rejects the line. Because -1 is the failure marker, a
	// literal start time of -1 is rejected as well.
	if( s == null ||
		( m_lStartTime = checkTimeFormat( s ) ) == -1 )
		{
		throw new SDPFormatException( getClass() +
				": start time expected instead of " + s );
		}

	// stop time
	if( tokenizer.hasMoreTokens() ) s = tokenizer.nextToken();
	if( s == null ||
		( m_lStopTime = checkTimeFormat( s ) ) == -1 )
		{
		throw new SDPFormatException( getClass() +
				": stop time expected instead of " + s );
		}
	}

@Override
public void write( OutputStream out ) throws IOException
	{
	// Rebuilt from the two numbers, for example start 0 and stop 0 give the value "0 0".
	m_strValue = "";
	m_strValue += m_lStartTime;
	m_strValue += " ";
	m_strValue += m_lStopTime;
	super.write( out );
	}

//	--------------------------------------------------------

public long checkTimeFormat( String s )
	{
	// Returns -1 for any text Long.parseLong rejects, including values outside the long range. For
	// example "12" gives 12, and "abc" gives -1.
	long lRet = -1;

	try
		{
		lRet = Long.parseLong( s );
		}
		catch( NumberFormatException e )
			{
			}

	return( lRet );
	}

//	--------------------------------------------------------

};

/* end of source */
