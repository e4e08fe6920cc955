package com.dc3.net.sdp;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Session Description Protocol.
 * See RFC 2327.
 * This class is instanciated when a SDP session description
 * is read/written.
 */

public class SDPSessionDescription
{

/**
 * The session description consists of a number of fields.
 * Fields are listed in the order in which they are read/written.
 * All instances of fields MUST be either of class SDPField,
 * or of subclasses.
 */
private Vector<Object> m_vecFields = new Vector<Object>();

//////////////////////////////////////////////////////////////
//                        Public                            //
//////////////////////////////////////////////////////////////

/**
 * Constructor.
 */
public SDPSessionDescription()
	{
	// The read method parses exactly these three fields first, in this order, before any optional
	// line. Write emits fields in list order, so the version, origin and session name lines always
	// lead the output.
	m_vecFields.addElement( new SDPVersionField() );
	m_vecFields.addElement( new SDPOriginField() );
	m_vecFields.addElement( new SDPSessionNameField() );
	}

//	--------------------------------------------------------

/**
 * Returns the media descriptions that make up this
 * session description.
 */
public SDPMediaField[] getMediaDescriptions()
	{
	Vector<Object> vecOut = new Vector<Object>();

	Enumeration<Object> en = m_vecFields.elements();
	while( en.hasMoreElements() )
		{
		Object f = en.nextElement();
		if( f instanceof SDPMediaField ) vecOut.addElement( f );
		}

	// The zero-length array only fixes the element type for toArray. When there are no media
	// fields the result is an empty array, never null.
	SDPMediaField[] caRet = new SDPMediaField[ 0 ];
	caRet = vecOut.toArray( caRet );

	return( caRet );
	}

/**
 * Sets media descriptions to this session description.
 * Any previous media description is replaced.
 */
public void setMediaDescriptions( SDPMediaField[] in )
	{
	// remove previous media descriptions
	Vector<Object> vecRemove = new Vector<Object>();
	// Media fields are collected first and removed afterwards, because removing from the vector
	// while its Enumeration is walking it would skip elements.
	Enumeration<Object> en = m_vecFields.elements();
	while( en.hasMoreElements() )
		{
		Object f = en.nextElement();
		if( f instanceof SDPMediaField ) vecRemove.addElement( f );
		}
	en = vecRemove.elements();
	while( en.hasMoreElements() )
		{
		Object f = en.nextElement();
		m_vecFields.remove( f );
		}

	// New media fields go to the end of the list, after every session-level field, so they are
	// written last. A null array throws NullPointerException once old media have been removed.
	for( int i = 0; i < in.length; i++ )
		{
		m_vecFields.addElement( in[ i ] );
		}
	}

//	--------------------------------------------------------

public SDPURIField getURI()
	{
	// Returns the first URI field in list order, or null if none was read.
	SDPURIField cRet = null;

	Enumeration<Object> en = m_vecFields.elements();
	while( en.hasMoreElements() )
		{
		Object f = en.nextElement();
		if( f instanceof SDPURIField )
			{
			cRet = (SDPURIField) f;
			break;
			}
		}

	return( cRet );
	}

//	--------------------------------------------------------

public SDPOriginField getOrigin()
	{
	// Never null in practice: the constructor adds an origin field, and only media fields are ever
	// removed.
	SDPOriginField cRet = null;

	Enumeration<Object> en = m_vecFields.elements();
	while( en.hasMoreElements() )
		{
		Object f = en.nextElement();
		if( f instanceof SDPOriginField )
			{
			cRet = (SDPOriginField) f;
			break;
			}
		}

	return( cRet );
	}

//	--------------------------------------------------------

public SDPConnectionInfoField getConnectionInfo()
	{
	SDPConnectionInfoField cRet = null;

	Enumeration<Object> en = m_vecFields.elements();
	while( en.hasMoreElements() )
		{
		Object f = en.nextElement();
		if( f instanceof SDPConnectionInfoField )
			{
			cRet = (SDPConnectionInfoField) f;
			break;
			}
		}

	return( cRet );
	}

//	--------------------------------------------------------

public boolean isReply( SDPSessionDescription invitation )
	{
	// A reply needs the same origin session ID, the same connection address and network type when
	// a connection line exists, and the same number of media lines. The media contents themselves
	// are not compared.
	boolean bRet = true;

	// see if this session description is a reply
	// to a previous invitation
	if( invitation == null )		bRet = false;
	else
	if( getOrigin().getSessionID() != invitation.getOrigin().getSessionID() )
									bRet = false;
	else
	// the connection line is optional: both have it, or neither
	if( ( getConnectionInfo() == null ) != ( invitation.getConnectionInfo() == null ) )
									bRet = false;
	else
	if( getConnectionInfo() != null && !getConnectionInfo().getIP().equals( invitation.getConnectionInfo().getIP() ) )
									bRet = false;
	else
	if( getConnectionInfo() != null && !getConnectionInfo().getNetworkType().equals( invitation.getConnectionInfo().getNetworkType() ) )
									bRet = false;
	else
		{
		SDPMediaField[] thismediafields = getMediaDescriptions();
		SDPMediaField[] invmediafields = invitation.getMediaDescriptions();
		// same number of medias
		if( thismediafields.length != invmediafields.length )
									bRet = false;
		}

	return( bRet );
	}

//	--------------------------------------------------------

/**
 * Returns a byte array representation of this object.
 */
public byte[] toByteArray()
	{
	// An IOException is ignored here, and the bytes written before it are returned.
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	try
		{
		write( out );
		out.flush();
		out.close();
		}
		catch( IOException e )
			{
			// TODO propagate exception
			}
	return( out.toByteArray() );
	}

//	--------------------------------------------------------

/**
 * Checks this object value for equality
 */
@Override
public boolean equals( Object in )
	{
	// Only the origin session ID and origin address decide equality. All other fields are ignored.
	boolean bRet = true;

	if( !( in instanceof SDPSessionDescription ) )
									bRet = false;
	else
		{
		SDPSessionDescription sdpin = (SDPSessionDescription) in;

		if( getOrigin().getSessionID() == sdpin.getOrigin().getSessionID() )
			{
			if( !getOrigin().getAddress().equals(
						sdpin.getOrigin().getAddress() ) )
									bRet = false;
			}
		else							bRet = false;
		}

	return( bRet );
	}

//	--------------------------------------------------------

/**
 * Reads this object from the specified input stream.
 */
public void read( LineNumberReader lnr ) throws IOException,SDPFormatException
	{
	// Reaching end of stream at any point ends parsing without error, and the fields read so far
	// are kept. A format error in a required field still propagates.
	try
	{
	// use predefined session parameters that MUST appear in this order
	for( int i = 0; i < m_vecFields.size(); i++ )
		{
		SDPField f = (SDPField) m_vecFields.elementAt( i );
		f.read( lnr );
		}

	// session parameters
	boolean bHasEmail = false;
	boolean bHasPhone = false;
	boolean bHasTime = false;

	// optional info field
	boolean bAll = false;
	// Each pass reads one 'i' line. The first line that is not an information field is pushed back
	// by reset.
	do
	{
	// The reset only works if the failed read consumed at most 1024 characters after this mark.
	lnr.mark( 1024 );
	SDPField info = new SDPInfoField();
	try
		{
		info.read( lnr );
		m_vecFields.addElement( info );
		}
		catch( SDPFormatException e )
			{
			bAll = true;
			lnr.reset();
			}
	}
	while( !bAll );

	// bAll is already true when this loop starts, and a success sets it too, so at most one 'u'
	// line is read.
	do
	{
	lnr.mark( 1024 );
	SDPField uri = new SDPURIField();
	try
		{
		uri.read( lnr );
		m_vecFields.addElement( uri );
		bAll = true;
		}
		catch( SDPFormatException e )
			{
			bAll = true;
			lnr.reset();
			}
	}
	while( !bAll );

	// one or more email fields
	bAll = false;
	do
	{
	lnr.mark( 1024 );
	SDPField email = new SDPEmailField();
	try
		{
		email.read( lnr );
		m_vecFields.addElement( email );
		bHasEmail = true;
		}
		catch( SDPFormatException e )
			{
			bAll = true;
			lnr.reset();
			}
	}
	while( !bAll );

	// one or more phone number fields
	bAll = false;
	do
	{
	lnr.mark( 1024 );
	SDPField phone = new SDPPhoneNumberField();
	try
		{
		phone.read( lnr );
		m_vecFields.addElement( phone );
		bHasPhone = true;
		}
		catch( SDPFormatException e )
			{
			// The first non-phone line is an error only if neither an email nor a phone line was
			// seen. The thrown exception skips the reset and leaves read.
			if( bHasPhone || bHasEmail )
									bAll = true;
			else
				throw( new SDPFormatException( getClass() +
					" : there MUST be either email or phone field" ) );
			lnr.reset();
			}
	}
	while( !bAll );

	// optional connection field
	bAll = false;
	do
	{
	lnr.mark( 1024 );
	SDPField connection = new SDPConnectionInfoField();
	try
		{
		connection.read( lnr );
		m_vecFields.addElement( connection );
		}
		catch( SDPFormatException e )
			{
			bAll = true;
			lnr.reset();
			}
	}
	while( !bAll );

	// zero or more bandwidth lines
	readOptional( lnr, 'b' );

	// one or more time description fields
	bAll = false;
	do
	{
	lnr.mark( 1024 );
	SDPField time = new SDPTimeField();
	try
		{
		time.read( lnr );
		m_vecFields.addElement( time );
		bHasTime = true;
		}
		catch( SDPFormatException e )
			{
			// A session without at least one 't' line is rejected.
			if( bHasTime )		bAll = true;
			else
				throw( new SDPFormatException( getClass() +
					" : there MUST be at least one time field" ) );
			lnr.reset();
			}
	}
	while( !bAll );

	// zero or more repeat time, time zone and key lines
	for( char sig : "rzk".toCharArray() )	readOptional( lnr, sig );

	// zero or more attribute lines
	bAll = false;
	do
	{
	lnr.mark( 1024 );
	SDPField attr = new SDPAttributeField();
	try
		{
		attr.read( lnr );
		m_vecFields.addElement( attr );
		}
		catch( SDPFormatException e )
			{
			bAll = true;
			lnr.reset();
			}
	}
	while( !bAll );

	// zero or more media description lines
	bAll = false;
	do
	{
	lnr.mark( 1024 );
	SDPField media = new SDPMediaField();
	try
		{
		media.read( lnr );
		m_vecFields.addElement( media );
		// the media's own information, connection, bandwidth, key and attribute lines
		for( char sig : "icbka".toCharArray() )	readOptional( lnr, sig );
		}
		catch( SDPFormatException e )
			{
			// Parsing stops at the first line no media field accepts, and the reader is left
			// positioned at that line.
			bAll = true;
			lnr.reset();
			}
	}
	while( !bAll );
	}
	catch( EOFException e )
		{
		// we reached the end of the stream: very common
		}
	}

/**
 * Reads zero or more lines of a field that is kept as its text.
 */
private void readOptional( LineNumberReader lnr, char signature ) throws IOException
	{
	boolean bAll = false;
	do
	{
	lnr.mark( 1024 );
	// A plain SDPField with the given signature keeps the line as text, so these kinds round-trip
	// without being interpreted.
	SDPField field = new SDPField( signature, false );
	try
		{
		field.read( lnr );
		m_vecFields.addElement( field );
		}
		catch( SDPFormatException e )
			{
			bAll = true;
			lnr.reset();
			}
	}
	while( !bAll );
	}

//	--------------------------------------------------------

/**
 * Writes this object to the specified output stream.
 */
public void write( OutputStream out ) throws IOException
	{
	for( int i = 0; i < m_vecFields.size(); i++ )
		{
		// Every list element must be an SDPField, or this cast throws ClassCastException.
		SDPField f = (SDPField) m_vecFields.elementAt( i );
		f.write( out );
		out.flush();
		}
	}

//	--------------------------------------------------------

/**
 * Returns a string representation of this object.
 */
@Override
public String toString()
	{
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	// If writing fails, the default Object string is returned instead.
	String cRet = super.toString();
	try
		{
		write( out );
		cRet = out.toString();
		}
		catch( IOException e )
			{
			// TODO propagate exception
			}
	return( cRet );
	}

/**
 * Prints object to standard output.
 */
public void print()
	{
	for( int i = 0; i < m_vecFields.size(); i++ )
		{
		SDPField f = (SDPField) m_vecFields.elementAt( i );
		f.print();
		}
	}

//	--------------------------------------------------------

};

/* end of source */
