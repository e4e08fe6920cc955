/*
 * Wraps one TCP or TLS socket as a connection that exchanges strings and little-endian numbers and
 * reports to a TCPConnectionListener. Either open method creates the data streams, starts a reader
 * thread on run and returns the listener's clientConnected answer. The thread reads
 * writeUTF-framed strings through receiveString3 and hands each to messageReceived until end of
 * stream, an exception or close sets the exit flag; it then closes the streams and socket. The
 * send and receive helpers share those streams, and the end-of-stream flag is shared by the reader
 * thread and the receive methods.
 */
package com.dc3.net.tcp;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TCPConnection
  implements Runnable
{
  /**
   * Upper bound in chars: sendString and sendString3 cut longer text to this length, and
   * receiveString stops collecting a line once it passes it.
   */
  public final static int MAX_STRING_LEN = 256;

  // Connect with a host
  private Socket m_cSocket;

  // SSL support
  private KeyStore m_cKeyStore;
  /**
   * Set by each open call, where it selects the TLS or the plain branch.
   */
  private boolean m_bUseSSL;

  // Input stream for this connection
  private DataInputStream m_cIn;

  // Output stream for this connection
  private DataOutputStream m_cOut;

  // Thread to receive server data
  private Thread m_cThread;

  // Exit variable
  private boolean m_bExit;

  // SAP variable
  private TCPConnectionListener m_cParent;

  // End-of-stream flag
  private boolean m_bEOS;

  // Return codes
  public final static int LOGIN_TIMEOUT          = -1;
  public final static int LOGIN_ACCESS_DENIED  = -2;
  public final static int CONNECTION_ERROR     = -3;
  public final static int UNKNOWN_ERROR        = -4;
  /**
   * The reader thread passes this code with every message, including the CLIENT_DISAPPEARED
   * notice.
   */
  public final static int LOGIN_ACCESS_GRANTED = 0;

  /**
   * Returned by the receive methods once end of stream has been seen, and sent to the listener
   * when the reader thread stops.
   */
  public final static String  CLIENT_DISAPPEARED = "CLIENT_DISAPPEARED";

  // ------------------------------------------------------------------------------------------
  public TCPConnection (TCPConnectionListener parent, KeyStore keystore)
  {
    // The listener must be set before open is called, since both open methods call clientConnected
    // on it and the reader thread calls messageReceived.
    m_cParent = parent;
    m_cKeyStore = keystore;
  }

  // ------------------------------------------------------------------------------------------
  public boolean open (String ip, int port, boolean bSSL)
  {
    m_bUseSSL = bSSL;

    boolean bRet = false;
    if (m_bUseSSL == false) {
      try {
        // getByName resolves a host name or parses a literal address; its UnknownHostException is
        // an IOException, so a failure lands in the catch below.
        InetAddress iaddr = InetAddress.getByName(ip);
        m_cSocket = new Socket(iaddr, port);
        // The streams must exist before the thread starts, because run reads m_cIn and closes both
        // streams.
        m_cIn     = new DataInputStream (m_cSocket.getInputStream());
        m_cOut    = new DataOutputStream (m_cSocket.getOutputStream());

        m_cThread = new Thread (this);
        m_cThread.start();
        // The listener is asked only after the reader thread is running, so messageReceived may
        // fire before clientConnected returns; its answer becomes the return value, and a false
        // answer does not close the socket.
        bRet = m_cParent.clientConnected(this);
      }
      catch(IOException e)
      {
        // Falls back to the ip:port text when no socket was created.
        System.err.println("TCPConnection failed for " + (m_cSocket != null ? m_cSocket.getRemoteSocketAddress() : ip + ":" + port));
      }
    }
    else {
      // If I am using SSL to communicate with server, but no KeyStore defined, then I can't participate
      // in communication at all.  Return false.
      if (m_cKeyStore == null) {
        // No socket is opened in this case.
        bRet = false;
      }
      // But if I am using SSL to communicate with the server and I have a KeyStore, create an SSLSocket
      // instead of a plain socket.
      else {
        try {
          InetAddress iaddr = InetAddress.getByName(ip);
          // A plain socket is connected first and then wrapped; autoClose true in the next call
          // means closing the TLS socket also closes this one.
          Socket s = new Socket(iaddr, port);

          // The factory is built from the supplied keystore, and strict host-name checking
          // compares the peer's certificate with ip.
          SSLSocketFactory sslsocketfactory = new SSLSocketFactory(m_cKeyStore);
          sslsocketfactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

          m_cSocket = sslsocketfactory.createSocket(s, ip, port, true);

          SSLSocket sslsock = (SSLSocket)m_cSocket;

          m_cIn = new DataInputStream (sslsock.getInputStream());
          m_cOut = new DataOutputStream (sslsock.getOutputStream());

          m_cThread = new Thread (this);
          m_cThread.start();
          // As in the plain branch, clientConnected decides the return value; any exception on
          // this path leaves it false.
          bRet = m_cParent.clientConnected(this);
        }
        catch (Exception e) {
          // dispense with this for right now
        }
      }
    }

    return bRet;
  }

  // ------------------------------------------------------------------------------------------
  public boolean open(Socket s, boolean bUseSSL)
  {
    boolean bRet;

    m_bUseSSL = bUseSSL;

    // Both branches set up the same streams and reader thread; the TLS branch only adds the socket
    // type check.
    if (m_bUseSSL == false) {
      m_cSocket = s;
      try {
        m_cIn = new DataInputStream(s.getInputStream());
        m_cOut = new DataOutputStream(s.getOutputStream());

        m_cThread = new Thread(this);
        m_cThread.start();
        bRet = m_cParent.clientConnected(this);
      }
      catch (IOException e) {
        System.err.println("TCPConnection failed for " + s.getRemoteSocketAddress());
        bRet = false;
      }
    }
    else {
      // if bUseSSL is true, then the provided 'Socket' must be an SSLSocket, otherwise there would
      // be no way to handshake communication with the other end.  If it isn't an SSLSocket, forget
      // about it.  In this case, I'm throwing an exeception.
      if (!(s instanceof SSLSocket)) {
        // Thrown before the socket or streams are stored, so no reader thread is started for a
        // rejected socket.
        throw new SecurityException("Provided socket must be SSLSocket when 'useSSL' is enabled!");
      }
      m_cSocket = s;
      try {
        m_cIn = new DataInputStream(s.getInputStream());
        m_cOut = new DataOutputStream(s.getOutputStream());

        m_cThread = new Thread(this);
        m_cThread.start();
        bRet = m_cParent.clientConnected(this);
      }
      catch (IOException e) {
        System.err.println("TCPConnection failed for " + s.getRemoteSocketAddress());
        bRet = false;
      }
    }

    return bRet;
  }

  // ------------------------------------------------------------------------------------------
  public String getName ()
  {
    // Throws NullPointerException until an open call has stored a socket.
    return m_cSocket.getRemoteSocketAddress().toString();
  }

  // ------------------------------------------------------------------------------------------
  public InetAddress getClientIP ()
  {
    // The cast holds for a connected TCP socket, whose remote address is an InetSocketAddress.
    InetSocketAddress saddr = (InetSocketAddress)m_cSocket.getRemoteSocketAddress();
    return saddr.getAddress();
  }

  // ------------------------------------------------------------------------------------------
  public DataOutputStream getDataOutputStream ()
  {
    return m_cOut;
  }

  // ------------------------------------------------------------------------------------------
  public DataInputStream getDataInputStream ()
  {
    return m_cIn;
  }

  // ------------------------------------------------------------------------------------------
  public void close ()
  {
    try
    {
      if(m_cOut != null)
        m_cOut.flush();     // So that if there are data in the stream, they
      // are written before closing.
      m_bExit = true;
      if(m_cThread != null)
        m_cThread.join(2000);

      // Closing the socket makes a read still blocked in the reader thread fail, so the thread
      // leaves through its exception path.
      if (m_cOut != null) m_cOut.close();
      if (m_cIn  != null) m_cIn.close();
      if (m_cSocket != null) m_cSocket.close();
    }
    catch(IOException e)
    { }
    catch(InterruptedException e)
    {
      System.out.println("TCPConnection.close(): timeout for join()");
    }
  }

  // ------------------------------------------------------------------------------------------
  public void sendString (String msg)
    throws IOException
  {
    // Example: a 300-char message is cut to its first 256 chars and CR LF is appended, so 258
    // chars are encoded with the platform default charset and written without a flush.
    if (msg.length() > MAX_STRING_LEN) {
      msg = msg.substring(0, MAX_STRING_LEN);
    }
    msg += "\r\n";
    byte[] buf = msg.getBytes();
    m_cOut.write(buf);
  }

  // ------------------------------------------------------------------------------------------
  public void flush () throws IOException
  {
    // Needed after sendString or sendString3, which write without flushing; the integer, long and
    // byte-array senders flush for themselves.
    m_cOut.flush();
  }

  // ------------------------------------------------------------------------------------------
  public void sendInteger (int val)
    throws IOException
  {
    // Little-endian, lowest byte first: 0x01020304 goes out as 04 03 02 01, the reverse of
    // DataOutputStream.writeInt, so the peer must read it the way receiveInteger does.
    byte[] baValue = new byte[4];
    int b0 = val & 0x000000ff;
    int b1 = (val >> 8) & 0x000000ff;
    int b2 = (val >> 16) & 0x000000ff;
    int b3 = (val >> 24) & 0x000000ff;
    baValue[0] = (byte)b0;
    baValue[1] = (byte)b1;
    baValue[2] = (byte)b2;
    baValue[3] = (byte)b3;
    m_cOut.write(baValue);
    m_cOut.flush();
  }

  // ------------------------------------------------------------------------------------------
  public int receiveInteger ()
    throws IOException
  {
    byte[] baValue = new byte[4];
    // readFully blocks until all four bytes arrive and throws EOFException if the stream ends
    // first.
    m_cIn.readFully(baValue);
    // Each byte is masked to 0..255 before shifting, so a negative byte such as (byte)0xFF does
    // not sign-extend over the higher bytes.
    int b0 = baValue[0] & 0x000000ff;
    int b1 = (baValue[1] & 0x000000ff) << 8;
    int b2 = (baValue[2] & 0x000000ff) << 16;
    int b3 = (baValue[3] & 0x000000ff) << 24;
    return (b0 | b1 | b2 | b3);
  }

  // ------------------------------------------------------------------------------------------
  public void sendLong(long val)
    throws IOException
  {
    // Same little-endian layout as sendInteger over eight bytes; the int mask is widened to long,
    // so each step keeps exactly one byte.
    byte[] baValue = new byte[8];
    long b0 = val & 0x00000000000000ff;
    long b1 = (val >> 8)  & 0x00000000000000ff;
    long b2 = (val >> 16) & 0x00000000000000ff;
    long b3 = (val >> 24) & 0x00000000000000ff;
    long b4 = (val >> 32) & 0x00000000000000ff;
    long b5 = (val >> 40) & 0x00000000000000ff;
    long b6 = (val >> 48) & 0x00000000000000ff;
    long b7 = (val >> 56) & 0x00000000000000ff;
    baValue[0] = (byte)b0;
    baValue[1] = (byte)b1;
    baValue[2] = (byte)b2;
    baValue[3] = (byte)b3;
    baValue[4] = (byte)b4;
    baValue[5] = (byte)b5;
    baValue[6] = (byte)b6;
    baValue[7] = (byte)b7;
    m_cOut.write(baValue);
    m_cOut.flush();
  }

  // ------------------------------------------------------------------------------------------
  public long receiveLong()
    throws IOException
  {
    byte[] baValue = new byte[8];
    m_cIn.readFully(baValue);
    // The 0xffL mask widens each byte to an unsigned long, since an int-sized value could not hold
    // bytes shifted by 32 or more.
    long b0 = baValue[0] & 0xffL;
    long b1 = ((baValue[1] & 0xffL) << 8);
    long b2 = ((baValue[2] & 0xffL) << 16);
    long b3 = ((baValue[3] & 0xffL) << 24);
    long b4 = ((baValue[4] & 0xffL) << 32);
    long b5 = ((baValue[5] & 0xffL) << 40);
    long b6 = ((baValue[6] & 0xffL) << 48);
    long b7 = ((baValue[7] & 0xffL) << 56);
    return (b0 | b1 | b2 | b3 | b4 | b5 | b6 | b7);
  }

  // ------------------------------------------------------------------------------------------
  public void sendByteArray (byte[] msg)
    throws IOException
  {
    // Raw bytes with no length prefix; the receiver must know the count and pass an array of that
    // size to receiveByteArray.
    m_cOut.write(msg);
    m_cOut.flush();
  }

  // ------------------------------------------------------------------------------------------
  public void receiveByteArray (byte[] msg)
    throws IOException
  {
    // Blocks until msg.length bytes have arrived, or throws EOFException if the stream ends first.
    m_cIn.readFully(msg);
  }

  // ------------------------------------------------------------------------------------------
  public String receiveString2()
    throws IOException
  {
    // Reads one line ended by LF, CR or CR LF through a reader built for this call; trim then
    // drops surrounding whitespace.
    BufferedReader d = new BufferedReader(new InputStreamReader(m_cIn));
    String s = d.readLine();
    s = s.trim();
    if(s.startsWith("\n"))
    {
      s = s.substring(1);
    }
    return s;
  }

  // ------------------------------------------------------------------------------------------
  public String receiveString3 ()
    throws IOException
  {
    String s;
    // Once end of stream has been seen, every later call returns the sentinel without touching the
    // stream.
    if (m_bEOS)
    {
      s = CLIENT_DISAPPEARED;
    } else
    {
      try
      {
        // readUTF expects the two-byte length prefix and modified UTF-8 that writeUTF in
        // sendString3 produces; an EOFException sets the shared end-of-stream flag.
        s = m_cIn.readUTF();
      } catch(EOFException e)
      {
        m_bEOS = true;
        s = CLIENT_DISAPPEARED;
      }
    }
    return s;
  }

  // ------------------------------------------------------------------------------------------
  public void sendString3 (String msg)
    throws IOException
  {
    // The 256-char cut also keeps the encoded size far below the 65535-byte limit of writeUTF: at
    // most three bytes per char gives 768.
    String s = (msg.length() > MAX_STRING_LEN) ? msg.substring(0, MAX_STRING_LEN) : msg;
    m_cOut.writeUTF(s);
  }

  // ------------------------------------------------------------------------------------------
  public String receiveString() throws IOException
  {
    if(!m_bEOS)
    {
      StringBuffer s;
      char c;
      s = new StringBuffer();
      int k = 0;
      // Reads one byte at a time, each taken as one char, up to the CR; read returns -1 at end of
      // stream, which the char cast turns into 65535.
      for(c = (char)m_cIn.read(); c != '\r'; c = (char)m_cIn.read())
      {
        if(c == 65535)
        {
          // From here on this method and receiveString3 return CLIENT_DISAPPEARED; the partial
          // text is still returned this time.
          m_bEOS = true;
          break;
        }
        s.append(c);
        k++;
        // k counts appended chars and the check follows the append, so at most 257 chars are
        // collected before the loop stops.
        if(k > MAX_STRING_LEN)
          break;
      }

      // This extra read assumes the line ended with CR LF, as sendString writes it.
      c = (char)m_cIn.read(); // '\n' char
      return new String(s);
    } else
    {
      return CLIENT_DISAPPEARED;
    }
  }

  // ------------------------------------------------------------------------------------------
  public void run ()
  {
    try
    {
      // Runs on the thread started by open; within this class it is the only caller of
      // messageReceived.
      while (!m_bExit)
      {
        try
        {
          String s = receiveString3();
          m_cParent.messageReceived(this, s, LOGIN_ACCESS_GRANTED);
          // A set end-of-stream flag ends the loop after the listener has been told that the
          // client disappeared.
          if(m_bEOS)
          {
            m_cParent.messageReceived(this, CLIENT_DISAPPEARED, LOGIN_ACCESS_GRANTED);
            m_bExit = true;
          }

        }
        catch(Exception e)
        {
          // Any failure, including a read broken by close() shutting the socket, stops the loop
          // and is reported as CLIENT_DISAPPEARED.
          m_bExit = true;
          m_cParent.messageReceived(this, CLIENT_DISAPPEARED, LOGIN_ACCESS_GRANTED);
        }
      }

      // The thread releases the streams and socket itself, so a connection whose peer goes away is
      // closed without a call to close().
      m_cOut.close();
      m_cIn.close();
      m_cSocket.close();
    }
    catch(IOException e)
    { }
  }

  // ------------------------------------------------------------------------------------------
  public String toString ()
  {
    // Needs a socket stored by open, like getName.
    return getName();
  }

  // ------------------------------------------------------------------------------------------
}

// ----------------------------------------------------------------------------------------------
