/*
 * Implements a JDBC connection that talks to a database server through a pluggable packet
 * transport, with optional failover across several server entries. connect(String, Properties)
 * merges ';name=value' URL pairs into the properties, parses the server list and its bracketed
 * options into ServiceConnect entries, and tries them in turn. Each attempt opens a transport
 * driver, reads the server's startup message, logs in, and starts a MessageProcessor thread and,
 * once per object, a refresh daemon that runs this object's run(). Statements and result sets
 * register here. Transactions are either per statement in auto-commit mode or gathered into one
 * shared list with connection-wide ids until commit, rollback or close. When the link breaks or
 * the server switches to a mode the entry does not accept, ftRecover reconnects to the next entry
 * and resyncs statements while ftWait holds other callers back.
 */
package com.galmezo.jdbc;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.Vector;

/**
 * One instance serves as the entry point and, on success, as the connection itself. Runnable is
 * implemented for the refresh daemon started in startupDialog.
 */
public class PolyConnection implements PolyInterface,Control,Connection,Runnable
{
  public static final String DEFAULT_HOST = "localhost";
  public static final String DEFAULT_TRANSPORT = "tcp";

  public static final int CLIENT_VERSION = 3;
  /**
   * startupDialog rejects a server whose accepted protocol version is above this value; the
   * server's accepted value is then sent back in the client's reply message.
   */
  public static final int ACCEPTED_VERSION = 3;

  /**
   * Feature codes read from the server's startup message; startupDialog acts on codes 1, 3, 4 and
   * 5 and parses the others only to skip past them.
   */
  public static final int POLY_NO_DDL_FEATURE_CODE          = 0;
  public static final int POLY_PASSWORD_SECURITY_FEATURE_CODE = 1;
  public static final int POLY_SQL_SHUTDOWN_FEATURE_CODE    = 2;
  public static final int POLY_CHAR_CHARSET_FEATURE_CODE    = 3;
  public static final int POLY_SQL_CALL_FEATURE_CODE        = 4;
  public static final int POLY_SQL_ALTER_FEATURE_CODE       = 5;

  /**
   * Property names read in connect(String, Properties); they may be given as a Properties object
   * or as ';name=value' pairs after the URL, and the URL pairs win.
   */
  public static final String USER_PROPERTY = "user";            
  public static final String PASSWORD_PROPERTY = "password";    
  public static final String ENVIRONMENT_PROPERTY = "environment"; 

  /**
   * Yes/no properties read with getYNProperty: safe.commit adds flag 16 to every commit message,
   * and ft.enable turns on reconnection in ftRecover.
   */
  public static final String SAFE_COMMIT_PROPERTY = "safe.commit"; 
  public static final String FT_ENABLE_PROPERTY   = "ft.enable";

  /**
   * Millisecond and count properties; connect(String, Properties) defaults retries to 1 and the
   * others to 5000, then adjusts them when failover is on.
   */
  public static final String RECONNECT_RETRIES_PROPERTY  =  "reconnect.retries";  
  public static final String RECONNECT_TIMEOUT_PROPERTY  =  "reconnect.timeout";
  public static final String RECONNECT_INTERVAL_PROPERTY =  "reconnect.interval";

  public static final String HEARTBEAT_TIMEOUT_PROPERTY  =  "heartbeat.timeout";
  public static final String HEARTBEAT_INTERVAL_PROPERTY =  "heartbeat.interval"; 

  /**
   * Keywords allowed inside the URL's trailing bracketed option list; they are matched in lower
   * case against optionHash.
   */
  public static final String RW_OPTION = "rw";      
  public static final String RO_OPTION = "ro";      
  public static final String ACTIVE_OPTION = "active";    
  public static final String STANDBY_OPTION = "standby";    

  // URL option name -> {service flags, ft mode mask}
  protected static Hashtable optionHash = new Hashtable();    
  /**
   * Each entry is {service flags, ft mode mask}. Bit n of the mask accepts server ft mode n, as
   * tested by checkFtMode, so "active" (3) accepts modes 0 and 1, and "any" (15) accepts modes 0
   * to 3.
   */
  static
  {
    int a[] = new int[2];
    a[1] = 1;
    optionHash.put("standalone",a);
    a = new int[2];
    a[1] = 3;
    optionHash.put(ACTIVE_OPTION, a);
    a = new int[2];
    a[1] = 4;
    optionHash.put(STANDBY_OPTION, a);
    a = new int[2];
    a[1] = 8;
    optionHash.put("replica", a);
    a = new int[2];
    a[1] = 15;
    optionHash.put("any", a);
    a = new int[2];
    a[0] = 2;
    optionHash.put(RW_OPTION, a);
    a = new int[2];
    a[0] = 1;
    optionHash.put(RO_OPTION, a);
  }

  /**
   * Checked only locally, by checkOptions, to refuse updatable result sets; setReadOnly changes
   * it.
   */
  boolean readonly        = false;

  /**
   * True while ftRecover is reconnecting; ftWait blocks on ftMonitor until it is cleared, and it
   * is set only inside a block synchronized on ftMonitor, so only one thread starts a recovery.
   */
  volatile boolean ftActive = false;          
  /**
   * Set only after the first connect succeeds and cleared by close or a failed recovery; ftRecover
   * tries to reconnect only while this is true.
   */
  volatile boolean connected = false;         
  protected PolyMonitor ftMonitor = new PolyMonitor(this);  
  protected long dbVersion;                   
  /**
   * Server ft mode as read at startup and updated through ftMode(int); it is checked against the
   * entry's mask.
   */
  protected int ftMode;                      
  protected long msgId = 0;
  protected ServiceConnect connectService = null;    
  protected Vector connectList = new Vector();       
  /**
   * Position in connectList of the entry tried last or in use; connect(boolean) walks round from
   * here, and it starts at the list size so the first pass begins at entry 0.
   */
  protected int connectIndex;                        
  /**
   * Replaced on every successful connect and set to null when recovery fails; readers copy it to a
   * local first because other threads change it.
   */
  protected volatile MessageProcessor processor = null;
  protected PacketDriver driver = null;                   
  protected String url;                                   
  protected String user;                                  
  protected String password;                              
  protected long passwordSecurityLevel = 0;               
  protected boolean sqlCallSupported = false;             
  protected boolean sqlAlterSupported = false;            
  protected String environment;                           
  /**
   * Reply queue used for requests made by the connection itself; connect closes the old one and
   * creates a new one for every attempt.
   */
  protected Queue reply = null;                           
  /**
   * Every open statement, iterated by close, commit, failover and cancel. The loops over it catch
   * NoSuchElementException because the Vector's enumeration can run past its end if elements are
   * removed while they walk it.
   */
  protected Vector statements = new Vector();             
  /**
   * Open result sets keyed by their server id as a Long, so delta can route incoming row data to
   * the right one.
   */
  protected Hashtable resultSets = new Hashtable();       
  /**
   * Allocates client ids for transaction messages; ids are freed through deleteClientId once the
   * transaction ends.
   */
  protected BitMap clientIdMap = new BitMap();            
  /**
   * Ensures at most one refresh thread per object even across reconnects; refreshWait and
   * refreshObj carry the wake-up signal between signalRefresh and run.
   */
  boolean refreshThreadRunning = false;           
  volatile boolean refreshWait = false;                   
  Object refreshObj = new Object();                       
  /**
   * session is true only while the server has accepted a login, which controls whether
   * closeConnect says goodbye; closed starts true and turns false only after a successful connect.
   */
  protected boolean session = false;                      
  protected boolean closed = true;                        
  protected boolean autoCommit = true;                    
  /**
   * Used only with auto-commit off: the transaction groups since the last commit or rollback,
   * under the shared clientId and serverId, which are 0 when none is open.
   */
  protected TransactionVector transactionList = new TransactionVector();  
  protected long clientId = 0;                            
  protected long serverId = 0;                            
  protected Properties connectProp; 
  PrintWriter traceOut = null;                                
  /**
   * Cached lazily by parseConnectList so each transport class can be checked against the base
   * driver type without loading it again.
   */
  static Class packetDriverClass;                             

  public void abort(Executor executor) throws SQLException
  {
    throw PolyException.exception(6);
  }

  /**
   * Registration is keyed by serverId, so a second result set with the same server id replaces the
   * first in the table.
   */
  synchronized void add(PolyResultSet resultSet)      
  {
    refresh();
    resultSets.put(new Long(resultSet.serverId),resultSet);
  }

  synchronized void add(PolyStatement statement)       
  {
    refresh();
    statements.addElement(statement);
  }

  /**
   * Called at the start of most synchronized public methods. It runs a refresh pass, rejects use
   * after close with code 28, and blocks while failover is in progress, up to the login-timeout
   * deadline.
   */
  protected void checkClosed() throws SQLException 
  {
    refresh();
    if (isClosed())
      throw PolyException.exception(28);
    if (ftActive)
      ftWait(getTimeend(),false);
  }

  /**
   * Accepts mode 0 to 3 only. Modes 1 and 2 also require the matching bit of the entry's rwMode to
   * be clear. Then bit (1 << mode) must be set in the entry's mask. Example: mask 3 accepts mode 1
   * (3 & 2 != 0) but rejects mode 2 (3 & 4 == 0); a null entry always fails.
   */
  protected boolean checkFtMode(ServiceConnect connect,int mode)   
  {
    boolean result = connect != null;
    switch (mode)
    {
    case 0:
    case 3:
      break;
    case 1:
      result = result && (connect.rwMode & 1) == 0;
      break;
    case 2:
      result = result && (connect.rwMode & 2) == 0;
      break;
    default:
      result = false;
    }
    return result && (connect.ftMode & (1 << mode)) != 0;
  }

  /**
   * Every JDBC result set type is allowed; only the concurrency is checked, and updatable is
   * refused while the connection is marked read only (code 41). Unknown values give code 34 for
   * concurrency and 33 for type.
   */
  protected void checkOptions(int resultSetType,int concurrency) throws SQLException 
  {
    switch (resultSetType)
    {
    case ResultSet.TYPE_FORWARD_ONLY:
    case ResultSet.TYPE_SCROLL_INSENSITIVE:
    case ResultSet.TYPE_SCROLL_SENSITIVE:
      switch (concurrency)
      {
      case ResultSet.CONCUR_READ_ONLY:
        break;
      case ResultSet.CONCUR_UPDATABLE:
        if(readonly)
          throw PolyException.exception(41,
                                       "Connection is readonly");
        break;
      default:
        throw PolyException.exception(34);
      }
      break;
    default:
      throw PolyException.exception(33);
    }
  }

  /**
   * Turns the checked ClassNotFoundException into an unchecked error so the call can sit inside an
   * expression in parseConnectList.
   */
  static Class classForName(String name)
  {
    Class c;
    try
    {
      c = Class.forName(name);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
    return c;
  }

  public void clearWarnings() throws SQLException 
  {
  }

  /**
   * Pending work is committed first; the finally block tears the link down even if that commit
   * throws. connected is cleared before closeConnect so ftRecover, which reconnects only while
   * connected, does not start a recovery. signalRefresh wakes the refresh thread so it sees closed
   * and leaves its loop.
   */
  public synchronized void close() throws SQLException 
  {
    refresh();
    if (closed == false)
    {
      try 
      {
        endTransactions(TransactionOperation.COMMIT);              
      }
      finally
      {
        connected = false;                   
        closeConnect(false);                 
        closed = true;                       
        signalRefresh();
        trace("id's = "+clientIdMap.alloc());
        if (traceOut != null) 
        {
          traceOut.close();
          traceOut = null;
        }
      }
    }
  }

  /**
   * A broken link skips the goodbye exchange. Otherwise every statement is closed with its errors
   * ignored, and message 18 is sent, expecting 19. When a processor exists only it is closed; the
   * driver is closed directly only when no processor was started.
   */
  protected void closeConnect(boolean broken)
  {
    if (session && !broken)
    {
      try 
      {
        // Statement close errors are swallowed so one bad statement cannot stop the goodbye
        // message from being sent.
        Enumeration statementsE = statements.elements();
        while (statementsE.hasMoreElements())
        {
          try
          {
            ((PolyStatement)statementsE.nextElement()).close();
          }
          catch (NoSuchElementException e) {}
          catch (SQLException e) {}        
        }
        OutMessage out = newMessage(18,
                                    0,0);
        request(reply,out,19,19,
                32,
                getTimeend(),false);
      }
      catch(SQLException ignor) {}
    }
    session = false;
    if (processor != null) 
    {
      processor.close();
      processor = null;
    }
    else if (driver != null)
      driver.close();
  }

  public synchronized void commit() throws SQLException 
  {
    refresh();
    endTransaction(TransactionOperation.COMMIT);
  }

  /**
   * connectTimeout is relative milliseconds and becomes an absolute deadline, with 0 meaning none.
   * Each attempt gets a fresh reply queue and a new driver instance. The driver is opened with the
   * merged properties, then the startup and login exchanges run in that order. On any SQLException
   * the half-open link is closed as broken, so no goodbye is sent, before the error is rethrown.
   */
  protected void connect(ServiceConnect connect,long connectTimeout) 
    throws SQLException
  {
    long timeend;

    if (connectTimeout > 0)
      timeend = connectTimeout+System.currentTimeMillis();
    else
      timeend = 0;
    session = false;
    driver = null;
    if (reply != null)
      reply.close();
    reply = new Queue();
    trace("connect("+connect+","+connectTimeout+") "+System.currentTimeMillis());
    try 
    {
      try 
      {
        driver = (PacketDriver)connect.transportClass.newInstance();
      }
      catch (InstantiationException e) 
      {
        throw PolyException.exception(12,e);
      }
      catch (IllegalAccessException e) 
      {
        throw PolyException.exception(12,e);
      }
      try 
      {
        driver.open(connect.host,connect.port,connectProp);
      }
      catch (PacketException e) 
      {
        throw PolyException.exception(12,e);
      }
      startupDialog(connect,timeend);
      loginDialog(timeend);
      session = true;
      trace("session created");
    }
    catch (SQLException e) 
    {
      closeConnect(true);
      throw e;
    }
  }

  /**
   * Returns null for a URL this driver does not handle, as JDBC drivers do. When prop is null a
   * fresh object is used; otherwise the caller's Properties object receives the URL pairs.
   * Failover is effective only when ft.enable is given. The trace property starting with 'a'
   * appends to poly.out and starting with 'y' overwrites it.
   */
  public Connection connect(String url,Properties prop) throws SQLException 
  {
    Connection connection = null;

    if (!JdbcDriver.checkUrl(url))
      return null;
    if (prop == null)
      prop = new Properties();
    url = urlToProperties(url,prop);
    connectProp = prop;
    // Only the fixed prefix is kept as the URL; the rest is the server list parsed next.
    this.url = url.substring(0,JdbcDriver.URL_PREFIX_LENGTH);
    parseConnectList(url.substring(JdbcDriver.URL_PREFIX_LENGTH));
    connectIndex = connectList.size();
    if (connectIndex > 0)
    {
      user = prop.getProperty(USER_PROPERTY,"");
      password = prop.getProperty(PASSWORD_PROPERTY,"");
      environment = prop.getProperty(ENVIRONMENT_PROPERTY,"");
      safeCommit = getYNProperty(prop,SAFE_COMMIT_PROPERTY,false);
      ftEnable = getYNProperty(prop,FT_ENABLE_PROPERTY,false);
      reconnectRetries = getIntProperty(prop,RECONNECT_RETRIES_PROPERTY,1); 
      reconnectTimeout = getIntProperty(prop,RECONNECT_TIMEOUT_PROPERTY,
                                        5000); 
      reconnectInterval = getIntProperty(prop,RECONNECT_INTERVAL_PROPERTY,
                                         5000); 
      heartbeatTimeout = getIntProperty(prop,HEARTBEAT_TIMEOUT_PROPERTY,
                                        5000); 
      heartbeatInterval = getIntProperty(prop,HEARTBEAT_INTERVAL_PROPERTY,
                                         5000); 
      // With failover on, a reconnect timeout of 0 or less becomes 5000, and the interval is
      // raised to at least the timeout. For example timeout 0 and interval 1000 give 5000 and
      // 5000. Heartbeats keep the same rule but are disabled (interval 0) when failover is off or
      // their interval is 0 or less.
      if (ftEnable)
      {
        if (reconnectTimeout <= 0)
          reconnectTimeout = 5000;
        if (reconnectInterval < reconnectTimeout)
          reconnectInterval = reconnectTimeout; 
        if (heartbeatInterval > 0)
        {
          if (heartbeatTimeout <= 0)
            heartbeatTimeout = 5000;
          if (heartbeatInterval < heartbeatTimeout)
            heartbeatInterval = heartbeatTimeout; 
        }
        else
          heartbeatInterval = 0;
      }
      else 
        heartbeatInterval = 0;
      String traceFileName = prop.getProperty("trace","");
      if (traceFileName.length() > 0)
      {
        char ch = Character.toLowerCase(traceFileName.charAt(0));
        boolean append = ch == 'a';
        if (append || ch == 'y')
        {
          try 
          {
            traceOut = new PrintWriter(new FileWriter("poly.out",append),true);
            traceOut.println("com.galmezo.jdbc.JdbcDriver Version 5.1");
          }
          catch(IOException ignor) {}
        }
      }
      try 
      {
        // A failure here leaves closed true and closes the trace file before passing the error on,
        // so the object is not usable.
        connect(false);
      }
      catch (SQLException e) 
      {
        if (traceOut != null)
          traceOut.close();
        throw e;
      }
      connection = this;
      closed = false;
      signalRefresh();
      connected = true;
    }
    return connection;
  }

  /**
   * Tries each entry once per attempt, round robin from the entry after connectIndex, and returns
   * on the first success, leaving connectIndex on that entry. Reconnects use reconnect.retries
   * attempts and reconnect.timeout; the first connect uses one attempt and the login timeout.
   * Example: with 3 entries and a failure on entry 1, ftRecover makes the index 2, and the order
   * tried is 2, 0, 1.
   */
  protected void connect(boolean reconnect) throws SQLException
  {
    SQLException lastException = null;
    boolean first = true;
    int startIndex = connectIndex;
    int attemptCount;
    long connectTimeout;

    attemptCount = 1;
    if (reconnect && reconnectRetries > 1)
      attemptCount = reconnectRetries;
    connectTimeout = reconnect?
      reconnectTimeout:
      DriverManager.getLoginTimeout()*1000;
    for (int attempt=0;attempt<attemptCount;)
    {
      do
      {
        // No sleep before the very first try; later tries on a reconnect wait reconnectInterval
        // milliseconds, and an interrupt just ends the wait early.
        if (first)
          first = false;
        else if (reconnect && reconnectInterval > 0)
          try
          {
            Thread.sleep(reconnectInterval);
          }
          catch (InterruptedException ignor) {}
        if (connectIndex >= connectList.size())
          connectIndex = 0;
        connectService = (ServiceConnect)connectList.elementAt(connectIndex);
        try 
        {
          connect(connectService,connectTimeout);
          return;
        }
        catch (SQLException e) 
        {
          lastException = e;
        }
      } while (++connectIndex != startIndex);
      ++attempt;
    }
    // After all attempts fail no entry is current, and the last error seen is the one reported.
    connectService = null;
    throw lastException;
  }

  public Array createArrayOf(String typeName,Object[] elements) throws SQLException
  {
    throw PolyException.exception(6);
  }

  public Blob createBlob() throws SQLException
  {
    throw PolyException.exception(6);
  }

  public Clob createClob() throws SQLException
  {
    throw PolyException.exception(6);
  }

  public NClob createNClob() throws SQLException
  {
    throw PolyException.exception(6);
  }

  public SQLXML createSQLXML() throws SQLException
  {
    throw PolyException.exception(6);
  }

  public Statement createStatement() throws SQLException 
  {
    return createStatement(ResultSet.TYPE_FORWARD_ONLY,
                           ResultSet.CONCUR_READ_ONLY);
  }

  /**
   * The statement is registered only after the options pass, so a rejected request leaves nothing
   * behind.
   */
  public synchronized Statement createStatement(int resultSetType,
                                                int concurrency) throws SQLException 
  {
    checkClosed();
    checkOptions(resultSetType,concurrency);
    PolyStatement statement = new PolyStatement(this,resultSetType,concurrency);
    add(statement);
    return statement;
  }

  public Statement createStatement(int resultSetType,
                                   int concurrency,
                                   int holdability) throws SQLException
  {
    throw PolyException.exception(6);
  }

  public Struct createStruct(String typeName,Object[] attributes) throws SQLException
  {
    throw PolyException.exception(6);
  }

  /**
   * Ids of 0 or less mean no id was allocated and are never freed; valid ids are narrowed to int
   * for the bit map.
   */
  public void deleteClientId(long cid)                 
  {
    if (cid > 0)
      clientIdMap.free((int)cid);
  }

  /**
   * Reads records until getU32 returns a negative value. Each record skips four header fields
   * before the result set id, which selects the registered result set that applies the data. Data
   * for an unknown id is still read through by skipDelta so the next record starts at the right
   * place.
   */
  public void delta(InMessage in)                      
  {
    long id;

    trace("delta begin");
    while ((id = in.getU32()) >= 0)
    { 
      in.getU8();
      in.getU8();
      in.getU16();
      in.getU32();
      long resultSetId = in.getU32();
      PolyResultSet resultSet = (PolyResultSet)resultSets.get(new Long(resultSetId));
      trace("delta resultSet("+Long.toHexString(resultSetId)+")="+resultSet);
      if (resultSet != null)
        resultSet.deltaData(in,true);
      else
        skipDelta(in);
    }
    trace("delta end");
  }

  /**
   * Writes 16 bytes per row: a 4-digit hex offset, the bytes in hex, then their printable ASCII
   * with '.' for the rest. Example: 20 bytes give row 0000 with 16 bytes and row 0010 with 4 bytes
   * padded by 12 blanks of 3 spaces. Negative bytes print by their low nibbles, so -1 shows as ff.
   */
  public static void dm(PrintWriter out,byte[] data,int offset,int len)
  {
    long skip = 0;
    char[] buf = new char[16];
    int i;

    for (i=0;i<len;++i)
    {
      if ((i & 0xf) == 0)
      {
        if (i > 0)
          out.println("  "+new String(buf));
        out.print(toHex(skip,4)+"  ");
        skip += 16;
      }
      int b = data[offset+i];
      buf[i & 0xf] = b >= 32 && b <= 126?(char)b:'.';
      out.print(" "+toHex(b,2));
    }
    // After the loop i equals len; a multiple of 16 means the last row is full, otherwise i
    // becomes the count in the last row.
    if (i > 0)
    {
      if ((i & 0xf) == 0)
        i = 16;
      else
        i &= 0xf;
      for (int j=i;j<16;++j)
        out.print("   ");
      out.println("  "+new String(buf,0,i));
    }
  }

  /**
   * Dumps only when tracing is on, locking the writer so dumps from different threads don't
   * interleave.
   */
  public void dm(byte[] data,int offset,int len)
  {
    if (traceOut != null)
      synchronized(traceOut)
        {
          dm(traceOut,data,offset,len);
        }
  }

  /**
   * Does nothing when no transaction is open. The finally block resets the shared ids and the list
   * even when ending fails, so the next statement starts a new transaction.
   */
  void endTransaction(int operationType) throws SQLException
  {
    if (transactionList.size() > 0)
    {
      try 
      {
        endTransaction(clientId,serverId,transactionList,operationType,getTimeend(),false);
      }
      finally
      {
        serverId = 0;
        clientId = 0;
        transactionList.removeAllElements();
      }
    }
  }

  /**
   * COMMIT sends message 50 and ROLLBACK sends message 53, each with a newly allocated client id
   * when none is given. RECOVERY and FAILURE send nothing and only close the operations. A thrown
   * error turns the type into ERROR and a null reply into FAILURE before the finally block reports
   * the outcome. FAILURE always ends in code 37, which ftRecover ignores.
   */
  protected void endTransaction(long operationClientId
                                ,long operationServerId
                                ,TransactionOperation operationList
                                ,int operationType
                                ,long timeend
                                ,boolean wait) throws SQLException
  { 
    long reqClientId = 0,reqServerId = 0;
    InMessage in = null;

    try 
    {
      switch (operationType)
      {
      case TransactionOperation.COMMIT:
        {
          if (operationClientId == 0) 
            operationClientId = newClientId();
          OutMessage out = new OutMessage(driver,50,
                                          operationClientId,
                                          operationServerId,
                                          safeCommit?16:0);
          operationList.putCommit(out);
          try 
          {
            in = request(reply,out,51,52,
                         22,timeend,wait);
          }
          catch (SQLException e) 
          {
            operationType = TransactionOperation.ERROR;
            throw e;
          }
          if (in == null)
          {
            operationType = TransactionOperation.FAILURE;
          }
          else
          {
            reqClientId = in.getU32();
            reqServerId = in.getU32();
            // With auto-commit off, the ids returned by the commit are not passed on, so closed
            // operations get zeros.
            if(autoCommit == false)
              reqServerId = reqClientId = 0;
          }
        }
        break;
      case TransactionOperation.ROLLBACK:
        {
          if (operationClientId == 0) 
            operationClientId = newClientId();
          OutMessage out = newMessage(53,
                                      operationClientId,
                                      operationServerId);
          try 
          {
            in = request(reply,out,54,0,
                         22,
                         timeend,wait);
          }
          catch (SQLException e) 
          {
            operationType = TransactionOperation.ERROR;
            throw e;
          }
          if (in == null)
            operationType = TransactionOperation.FAILURE;
          else 
            in = null;
        }
        break;
      default:
      }
    }
    finally
    {
      // The finally block runs on every path, so the client id is freed and the operations learn
      // their outcome even when the request throws; row data from a commit reply is applied last.
      deleteClientId(operationClientId);
      operationList.closeTransaction(operationType,reqClientId,reqServerId,timeend);
      if (in != null)
        delta(in);
    }
    if (operationType == TransactionOperation.FAILURE)
      throw PolyException.exception(37);
  }

  /**
   * In auto-commit mode each statement owns its own transaction, so each is ended separately with
   * one shared deadline; otherwise the shared list is ended as one.
   */
  protected void endTransactions(int operationType) throws SQLException 
  {
    long timeend = getTimeend();
    if(autoCommit)
    {
      Enumeration statementsE = statements.elements();
      while (statementsE.hasMoreElements())
      {
        try
        {
          TransactionQuery transac = ((PolyStatement)statementsE.nextElement()).getTransactionQuery();
          if(transac != null)
            transac.endTransaction(operationType,timeend,false);
        }
        catch(NoSuchElementException e)  {}
      }
    }
    else
      endTransaction(operationType);
  }

  public void finalize() 
  {
    try 
    { 
      close();
    }
    catch (SQLException ignor) {} 
  }

  /**
   * With failover on, a server mode the current entry does not accept triggers a recovery to
   * another entry instead of storing the mode. With failover off the mode is simply stored.
   */
  public void ftMode(int mode) 
  {
    if (ftEnable && !checkFtMode(connectService,mode)) 
      ftRecover();
    else
      ftMode = mode;
  }

  /**
   * Returns true only when this call reconnected. Only the thread that flips ftActive from false
   * to true does the recovery: it drops open work, marks statements for resync, closes the link
   * and connects to the next entry. On success waiters are released and statements are resynced
   * one by one, stopping if a new failover begins.
   */
  public boolean ftRecover()
  {
    boolean restart = false;
    trace("ftRecover("+connected+") ftEnable="+ftEnable+" ftActive="+ftActive);
    if (connected && ftEnable)
    {
      synchronized(ftMonitor)
      {
        if (restart = !ftActive)
          ftActive = true;
      }
    }
    if (restart)
    {
      try 
      {
        endTransaction(TransactionOperation.RECOVERY);
      }
      catch (SQLException e) {}      
      Vector resync = new Vector();     
      Enumeration statementsE = statements.elements();
      while (statementsE.hasMoreElements())
      {
        try 
        {
          PolyStatement statement = (PolyStatement)statementsE.nextElement();
          if (statement.setResync())
            resync.addElement(statement);
        }
        catch (NoSuchElementException ignor) {}
      }
      // The old reply queue is closed before the link so requests waiting on it can finish before
      // connect creates a new one.
      reply.close();
      closeConnect(true);
      try 
      {
        // Moving past the failed entry makes connect(true) try the other servers first and the
        // failed one last.
        ++connectIndex;
        connect(true);
        trace("setting ftActive false");
        ftActive = false;
        ftMonitor.syncNotify();
        int resyncIndex = 0;
        while (!ftActive && resyncIndex < resync.size()) 
        {
          try
          {
            PolyStatement statement = (PolyStatement)resync.elementAt(resyncIndex);
            statement.resync(statement.getTimeend());
          }
          catch (SQLException ignor) {}
          ++resyncIndex;
        }
      }
      catch(SQLException e) 
      {
        // Recovery failed: the connection is left disconnected with no processor, waiters are
        // woken so ftWait can report "Server not responding", and running statements are told to
        // cancel.
        restart = false;
        processor = null;
        ftActive = false;
        connected = false;
        ftMonitor.syncNotify();
        serverCancel();
      }
    }
    else 
    {
      // No recovery started here, because failover is off, the connection is not up, or another
      // thread is recovering. Open work is ended as failed and the link closed; without failover
      // the connection becomes closed.
      try 
      {
        endTransaction(TransactionOperation.FAILURE);
      }
      catch (SQLException e) {} 
      closeConnect(true);
      if (!ftEnable) 
      {
        connected = false;
        closed = true;
      }
      if (!(connected && ftEnable))
        serverCancel();
    }
    return restart;
  } 

  /**
   * Waits on ftMonitor until recovery ends or the deadline passes, as decided by PolyMonitor. A
   * null processor afterwards means there is no working link and gives code 4.
   */
  public void ftWait(long timeend,boolean wait) throws SQLException 
  {
    trace("ftWait() ftActive="+ftActive);
    if (ftActive)
      synchronized(ftMonitor)
        {
          while (ftActive)
            ftMonitor.wait(timeend,wait);
        }
    if (processor == null)
      throw PolyException.exception(4,
                                    "Server not responding");
  } 

  public synchronized boolean getAutoCommit() throws SQLException 
  {
    checkClosed();
    return autoCommit;
  }

  public synchronized String getCatalog() throws SQLException 
  {
    checkClosed();
    return null;
  }

  public Properties getClientInfo() throws SQLException
  {
    throw PolyException.exception(6);
  }

  public String getClientInfo(String name) throws SQLException
  {
    throw PolyException.exception(6);
  }

  public long getDBVersion() 
  {
    return dbVersion;
  }

  public int getHoldability() throws SQLException
  {
    throw PolyException.exception(6);
  }

  /**
   * A missing or unparsable value keeps the default; for example "abc" for reconnect.retries
   * leaves 1.
   */
  protected int getIntProperty(Properties p,
                               String name,
                               int def)
  {
    String s;
    if ((s = p.getProperty(name)) != null)
      try 
      {
        def = Integer.parseInt(s);
      }
      catch(NumberFormatException ignor) {}
    return def;
  }

  /**
   * The metadata class is loaded by name on each call, so a build without it fails here with code
   * 7 rather than at class load.
   */
  public synchronized DatabaseMetaData getMetaData() throws SQLException 
  {
    checkClosed();
    try 
    {  
      PolyDatabaseMetaData meta = 
        (PolyDatabaseMetaData)Class.forName("com.galmezo.jdbc.MetaDatabase").newInstance();
      meta.setConnection(this);
      return meta;
    }
    catch (ClassNotFoundException e) 
    {
      throw PolyException.exception(7,e);
    }
    catch (InstantiationException e) 
    {
      throw PolyException.exception(7,e);
    }
    catch (IllegalAccessException e) 
    {
      throw PolyException.exception(7,e);
    }
  }

  public int getNetworkTimeout() throws SQLException
  {
    throw PolyException.exception(6);
  }

  public String getSchema() throws SQLException
  {
    throw PolyException.exception(6);
  }

  /**
   * Turns the DriverManager login timeout in seconds into an absolute deadline; for example 30
   * gives now + 30000 ms, and 0 gives 0, meaning no deadline.
   */
  protected long getTimeend()                             
  {
    long loginTimeout = DriverManager.getLoginTimeout();
    return loginTimeout > 0?loginTimeout*1000+System.currentTimeMillis():0;
  }

  public int getTransactionIsolation() throws SQLException 
  {
    return TRANSACTION_SERIALIZABLE;
  }

  public Map getTypeMap() throws SQLException 
  {
    throw PolyException.exception(6);
  }

  public SQLWarning getWarnings() throws SQLException 
  {
    return null;
  }

  /**
   * A present value is true only if it starts with 'y' or 'Y', so "yes" gives true while "no" and
   * "" give false; an absent value keeps the default.
   */
  protected boolean getYNProperty(Properties p,
                                  String name,
                                  boolean def)
  {
    String s;

    if ((s = p.getProperty(name)) != null)
      def = s.length() > 0 && Character.toLowerCase(s.charAt(0)) == 'y';
    return def;
  }

  public boolean isClosed() throws SQLException 
  {
    return closed;
  }

  public synchronized boolean isReadOnly() throws SQLException 
  {
    checkClosed();
    return readonly;
  }

  public boolean isSQLAlterSupported()                    
  {
    return sqlAlterSupported;
  }

  public boolean isSQLCallSupported()                     
  {
    return sqlCallSupported;
  }

  /**
   * Reports only the local closed flag; the server is not contacted and the timeout is not used.
   */
  public boolean isValid(int timeout) throws SQLException
  {
    return !closed;
  }

  public boolean isWrapperFor(Class iface) throws SQLException
  {
    return false;
  }

  /**
   * Sends message 16 with user, password and environment, and expects reply 17. When the server
   * announced password security level 1, the password goes as an upper-case SHA-1 hex digest;
   * otherwise it goes as given.
   */
  protected void loginDialog(long timeend) throws SQLException 
  {
    OutMessage out = newMessage(16,0,0);
    out.putString(user);
    if (passwordSecurityLevel == 1) 
    {
      SHA1 digest = new SHA1();
      digest.init();
      digest.updateASCII(password);
      digest.finish();
      out.putString(digest.digout().toUpperCase());
    }
    else
      out.putString(password);
    out.putString(environment);
    InMessage in = request(reply,out,17,17,
                           12,
                           timeend,false);
    if (in == null)
      throw PolyException.exception(4,
                                    "Server not responding");
  }

  /**
   * Rewrites the SQL with the same parser statements use, so the result matches what they would
   * send.
   */
  public String nativeSQL(String sql) throws SQLException 
  {
    StringBuffer buf = new StringBuffer();
    PolyStatement.parseSql(buf,sql,true);
    return buf.toString();
  }

  public long newClientId()
  {
    return clientIdMap.alloc();
  }

  /**
   * Messages are bound to the current driver, so they must be built after any reconnect, not
   * reused across one.
   */
  public OutMessage newMessage(int type,
                               long clientId,
                               long serverId)
  {
    return new OutMessage(driver,type,
                          clientId,serverId);
  }

  /**
   * The optional "[...]" list must end the string and applies to every entry; names are comma
   * separated, case-insensitive, and empty names are skipped. With no ft keyword the mask defaults
   * to 3. Example: "tcp/db1:5000,6000[ro]" gives (tcp, db1, 5000) and (tcp, localhost, 6000), both
   * with flags 1 and mask 3.
   */
  protected void parseConnectList(String url) throws SQLException
  {
    int optFlags = 0;
    int optFtMode = 0;
    int keywordIndex = url.indexOf('[');
    String optList;

    if (keywordIndex >= 0)
    {
      optList = url.substring(keywordIndex).trim();
      int closeIndex = optList.indexOf(']');
      // Anything after the closing bracket, or no closing bracket at all (closeIndex -1), makes
      // the list invalid.
      if (closeIndex + 1 < optList.length())
        throw PolyException.exception(1,
                                      "Invalid Option Format");
      int start = 0;
      while (start < closeIndex)
      {
        int end = optList.indexOf(',',start+1);
        if (end < 0)
          end = closeIndex;
        int[] value;
        String optString = optList.substring(start+1,end).trim();
        if ((value = (int[])optionHash.get(optString.toLowerCase())) != null)
        {
          optFlags |= value[0];
          optFtMode |= value[1];
        }
        else if (optString.length() > 0)
        {
          throw PolyException.exception(1,
                                        "Invalid Option: \""+optString+"\"");
        }
        start = end;
      }
      url = url.substring(0,keywordIndex);
    }
    else
      optList = "";
    if (optFtMode == 0)
      optFtMode = 3;
    url = url.trim();
    keywordIndex = 0;
    int urlLen = url.length();
    // entries: [transport/][host:]port separated by ','
    while (keywordIndex < urlLen)
    {
      int entryStart = keywordIndex;
      int delimIndex = url.indexOf(',',keywordIndex);
      if (delimIndex < 0)
        delimIndex = urlLen;
      String transportName;
      int slashIndex = url.indexOf('/',keywordIndex);
      // A slash counts only inside the current entry; if none is found or it is at the entry
      // start, the default transport is used.
      if (slashIndex >= delimIndex)
        slashIndex = -1;
      if (slashIndex <= entryStart)
        transportName = DEFAULT_TRANSPORT;
      else
        transportName = url.substring(entryStart,slashIndex).trim().toLowerCase();
      int hostStart = slashIndex >= entryStart ? slashIndex+1 : entryStart;
      Class transportClass;
      try 
      {
        // The transport name picks a class in a subpackage of the same name, and it must extend
        // PacketDriver to be accepted.
        transportClass = Class.forName("com.galmezo.jdbc."+
                                       transportName+
                                       ".TransportDriver");
        if ((packetDriverClass != null?packetDriverClass:
             (packetDriverClass = classForName("com.galmezo.jdbc.PacketDriver"))).
            isAssignableFrom(transportClass) == false) 
          transportClass = null; 
      }
      catch (ClassNotFoundException e) 
      {
        transportClass = null;
      }
      if (transportClass == null)
        throw PolyException.exception(1,
                                      "Transport driver not found for \""+
                                      transportName+
                                      "\"");
      // A colon after the host start separates host from port; with none the whole rest of the
      // entry is the port and the host defaults to localhost.
      keywordIndex = url.indexOf(':',hostStart);
      if (keywordIndex >= delimIndex)
        keywordIndex = -1;
      int port = 0;
      String portString = url.substring(keywordIndex >= 0?keywordIndex+1:hostStart,delimIndex);  
      try 
      {
        port = Integer.parseInt(portString);
      }
      catch(NumberFormatException e) {}
      String hostName = keywordIndex > hostStart?
        url.substring(hostStart,keywordIndex):
        DEFAULT_HOST;
      // Ports that fail to parse stay 0 and are rejected together with negative values.
      if (port <= 0)
        throw PolyException.exception(1,
                                      "Invalid Port Number: \""+portString+"\"");
      // The entry text plus the option list is kept as the entry's suffix, which startupDialog
      // shows in its mode mismatch error.
      ServiceConnect connect = new ServiceConnect(url.substring(entryStart,delimIndex)+optList,
                                                  hostName,
                                                  port,
                                                  optFlags,
                                                  optFtMode);
      connect.transportName = transportName;
      connect.transportClass = transportClass;
      connectList.addElement(connect);
      keywordIndex = delimIndex + 1;
    }
  }

  public CallableStatement prepareCall(String sql) throws SQLException 
  {
    throw PolyException.exception(6);
  }

  public CallableStatement prepareCall(String sql,
                                       int resultSetType,
                                       int concurrency) throws SQLException
  {
    throw PolyException.exception(6);
  }

  public CallableStatement prepareCall(String sql,
                                       int resultSetType,
                                       int concurrency,
                                       int holdability) throws SQLException
  {
    throw PolyException.exception(6);
  }

  public PreparedStatement prepareStatement(String sql) throws SQLException 
  {
    return prepareStatement(sql,ResultSet.TYPE_FORWARD_ONLY,
                            ResultSet.CONCUR_READ_ONLY);
  }
  public synchronized PreparedStatement prepareStatement(String sql,
                                                         int resultSetType,
                                                         int concurrency) throws SQLException 
  {
    checkClosed();
    checkOptions(resultSetType,concurrency);
    PolyPreparedStatement statement = new PolyPreparedStatement(this,sql,
                                                                resultSetType,
                                                                concurrency);
    add(statement);
    return statement;
  }

  public PreparedStatement prepareStatement(String sql,int autoGeneratedKeys) throws SQLException
  {
    throw PolyException.exception(6);
  }

  public PreparedStatement prepareStatement(String sql,int[] columnIndexes) throws SQLException
  {
    throw PolyException.exception(6);
  }

  public PreparedStatement prepareStatement(String sql,String[] columnNames) throws SQLException
  {
    throw PolyException.exception(6);
  }

  public PreparedStatement prepareStatement(String sql,
                                            int resultSetType,
                                            int concurrency,
                                            int holdability) throws SQLException
  {
    throw PolyException.exception(6);
  }

  /**
   * The volatile processor is copied to a local first so a recovery clearing it between the test
   * and the call cannot cause a NullPointerException.
   */
  public void refresh()                                   
  {
    MessageProcessor lprocessor = processor;
    if (lprocessor != null)
      lprocessor.refresh(reply);
  }

  public void releaseSavepoint(Savepoint savepoint) throws SQLException
  {
    throw PolyException.exception(6);
  }

  synchronized void remove(PolyResultSet resultSet)    
  {
    refresh();
    resultSets.remove(new Long(resultSet.serverId));
  }

  synchronized void remove(PolyStatement statement)    
  {
    refresh();
    statements.removeElement(statement);
  }

  /**
   * Returns null without sending when there is no processor; callers take a null reply as no
   * answer from the server. A reply is checked against the expected header and reply types, with
   * exceptionCode used for errors.
   */
  InMessage request(Queue reply,
                    OutMessage out,
                    int expectHdrType,
                    int expectReplyType,
                    int exceptionCode,
                    long timeend,
                    boolean wait)
                    throws SQLException
  {
    MessageProcessor lprocessor = processor;
    InMessage in;

    if (lprocessor == null)
      return null;
    in = lprocessor.request(reply,out,timeend,wait);
    trace("request("+out+") "+in);
    if (in != null)
      PolyException.checkException(in,expectHdrType,expectReplyType,exceptionCode);
    return in;
  }

  /**
   * Like commit, this acts only on the shared list; in auto-commit mode that list stays empty, so
   * it does nothing.
   */
  public synchronized void rollback() throws SQLException 
  {
    refresh();
    endTransaction(TransactionOperation.ROLLBACK);
  }

  public void rollback(Savepoint savepoint) throws SQLException
  {
    throw PolyException.exception(6);
  }

  /**
   * Body of the refresh daemon. firstLoop keeps it alive while the first connect is still
   * finishing with closed true; after it has seen the connection open, it exits once closed is
   * set. A false refreshWait means a signal came since the last pass, so the wait is skipped; each
   * pass refreshes under the connection lock.
   */
  public void run()                              
  {
    boolean firstLoop = true;
    while (!closed || firstLoop)
    {
      if (!closed)
        firstLoop = false;
      synchronized (refreshObj)
        {
          if (refreshWait)
            try 
            {
              refreshObj.wait();
            }
            catch (InterruptedException ignor) {}
        }
      refreshWait = true;
      synchronized(this)
        {
          refresh();
        }
    }
  }

  /**
   * Asks every open statement to cancel on the server; used when recovery fails or is not
   * possible.
   */
  public void serverCancel()                               
  {
    Enumeration statementsE = statements.elements();
    while (statementsE.hasMoreElements())
    {
      try 
      {
        ((PolyStatement)statementsE.nextElement()).serverCancel();
      }
      catch (NoSuchElementException ignor) {}
    }
  }

  /**
   * Changing the mode first commits pending work under the old mode; the finally block switches
   * the mode even if that commit fails.
   */
  public synchronized void setAutoCommit(boolean autoCommit) throws SQLException 
  {
    checkClosed();
    if (this.autoCommit != autoCommit) 
    {
      try
      {
          endTransactions(TransactionOperation.COMMIT);
      }
      finally
      {
          this.autoCommit = autoCommit;
      }
    }
  }

  public synchronized void setCatalog(String catalog) throws SQLException 
  {
    checkClosed();
  }

  public void setClientInfo(Properties properties) throws SQLClientInfoException
  {
    throw new SQLClientInfoException();
  }

  public void setClientInfo(String name,String value) throws SQLClientInfoException
  {
    throw new SQLClientInfoException();
  }

  public void setHoldability(int holdability) throws SQLException
  {
    throw PolyException.exception(6);
  }

  public void setNetworkTimeout(Executor executor,int milliseconds) throws SQLException
  {
    throw PolyException.exception(6);
  }

  public synchronized void setReadOnly(boolean readOnly) throws SQLException 
  {
    checkClosed();
    readonly = readOnly;
  } 

  public Savepoint setSavepoint() throws SQLException
  {
    throw PolyException.exception(6);
  }

  public Savepoint setSavepoint(String name) throws SQLException
  {
    throw PolyException.exception(6);
  }

  public void setSchema(String schema) throws SQLException
  {
    throw PolyException.exception(6);
  }

  /**
   * Only serializable isolation is supported, matching getTransactionIsolation; any other level
   * gives code 6.
   */
  public void setTransactionIsolation(int level) throws SQLException 
  {
    if (level != TRANSACTION_SERIALIZABLE)
      throw PolyException.exception(6);
  }

  public void setTypeMap(Map map) throws SQLException 
  {
    throw PolyException.exception(6);
  }

  /**
   * Clears the pending flag and wakes the refresh thread if it is waiting, so the next pass runs.
   */
  public void signalRefresh()                             
  {
    synchronized(refreshObj)
    {
      refreshWait = false;
      refreshObj.notify();
    }
  }

  /**
   * Reads past row data for a result set that is no longer registered. It starts only at
   * descriptor 247, then loops over typed sections until type -1 or 248. Types 249 to 251 carry
   * two ids and a descriptor before their values; any other type is skipped as a plain run of
   * values.
   */
  protected void skipDelta(InMessage in)                
  {
    if (in.getDescr() == 247)
    {
      in.getDescr();
      int t;
      do
      {
        switch (t=in.getType())
        {
        case -1:
        case 248:
          return;
        case 249:
        case 250:
        case 251:
          in.getU32();
          in.getU32();
          in.getDescr();
          break;
        default:
          t = 0;
        }
        skipValues(in,t);
      } while(true);
    }
  }

  /**
   * An optional 252 or 253 header gives a size, which is returned; otherwise -1. Values are read
   * until isValue is false. Runs of kind 249 and 250 may end with marker 254 or 255, which is
   * consumed too.
   */
  static long skipValues(InMessage in,int dataType)
  {
    long blobSize;
    switch (in.getType())
    {
    case 252:
    case 253:
      blobSize = in.getU32();
      in.getDescr();
      break;
    default:
      blobSize = -1;
    }
    switch (dataType)
    {
    case 0:
      do
      {
        in.getValue(in.getType());
        in.getDescr();
      } while(in.isValue());
      break;
    case 249:
      do
      {
        in.getValue(in.getType());
        in.getDescr();
      } while(in.isValue());
      if(in.getType() == 254)
        in.getDescr();
      break;
    case 250:
      do
      {
        in.getValue(in.getType());
        in.getDescr();
      } while(in.isValue());
      if(in.getType() == 255)
        in.getDescr();
      break;
    default:
    }
    return blobSize;
  }

  /**
   * Opens a server transaction with message 48 when in auto-commit mode or when no shared
   * transaction is open. In auto-commit mode it covers only the given query; otherwise it covers
   * every statement's query. On success the ids go to the query or to the connection. If a shared
   * one is already open it just returns transactionList.contains(query). A failure frees the new
   * client id.
   */
  synchronized boolean startTransaction(TransactionQuery query,long timeend) throws SQLException
  {
    if(autoCommit || clientId == 0) 
    {
      long newClientId = newClientId();
      try
      {
        TransactionOperation transactionList;
        if(autoCommit)
          transactionList = query;
        else 
        {
          transactionList = new TransactionVector();
          Enumeration statementsE = statements.elements();
          while (statementsE.hasMoreElements())
          {
            try
            {
              query = ((PolyStatement)statementsE.nextElement()).getTransactionQuery();
              if(query != null)
                ((TransactionVector)transactionList).addElement(query);
            }
            catch(NoSuchElementException e) {}
          }
        }
        OutMessage out = newMessage(48,
                                    newClientId,
                                    0);
        transactionList.putServerId(out);
        // wait is true here, unlike most requests, and a null reply, meaning no working link, is
        // turned into code 37.
        Message message = request(reply,out,49,49,
                                  22,timeend,true);
        if(message == null)
          throw PolyException.exception(37);
        transactionList.startTransaction();
        long newServerId = message.getHdrServerHandle();
        if(autoCommit)
          query.setTransactionIds(newClientId,newServerId);
        else
        {
          clientId = newClientId;
          serverId = newServerId;
          this.transactionList.addElement(transactionList);
        }
        return true;
      }
      catch(SQLException e) 
      {
        deleteClientId(newClientId);
        throw e;
      }
    }
    else
      return transactionList.contains(query);
  }

  /**
   * Reads the server's first packet. The byte-order flag is read before any 32-bit field and
   * applied at once, because every later field depends on it. Optional features follow; leftover
   * bytes are an error. The type must be 1, the mode must suit the entry, and the version must be
   * at most ACCEPTED_VERSION. A new processor thread then sends message 2 as the client's answer.
   */
  protected void startupDialog(ServiceConnect connect,
                               long timeend) throws SQLException 
  {
    try 
    {
      InPacket in = driver.recv(timeend);
      trace("read:");
      dm(((BytesInPacket)in).getBytes(),0,((BytesInPacket)in).getLength());
      long aType = in.readU8();
      in.readU8();
      in.readU16();
      int bigEndian = in.readU8();
      in.readU8();
      in.readU16();
      in.setBigEndian(bigEndian != 0);
      long expected = in.readU32();
      long accepted = in.readU32();
      int msgSize = (int)in.readU32();
      dbVersion = in.readU32();
      ftMode = (int)in.readU32();
      long confCharSet = 0;
      // Feature entries are present only when bytes remain after the fixed fields; each entry is a
      // type byte, a pad byte, a 16-bit code, then a body whose size depends on the type.
      if (in.getRemaining() > 0)
      {
        long features=in.readU32();
        for (int n = 0;n<features;++n) 
        {
          int featureType = in.readU8();
          in.readU8();
          int featureCode = in.readU16();
          int len;
          long value = 0;
          // only integer features (type 1) carry a value; the others are skipped
          switch (featureType)
          {
          case 0:
            in.readU32();
            break;
          case 1:
            value = in.readU32();
            break;
          case 2:
            len = (int)in.readU32();
            in.readString(len);
            in.align();
            break;
          case 3:
            in.readU32();
            in.readU32();
            break;
          case 6:
            in.readU8();
            in.readU8();
            in.readU16();
            break;
          case 7:
            len = (int)in.readU32();
            if (len > 0)
            {
              in.readBytes(new byte[len],0,len);
              in.align();
            }
            break;
          case 8:
            in.readU32();
            in.readU32();
          break;
          default:
            throw PolyException.exception(12,
                                          "Initial Server Message feature code invalid");
          }
          // Codes 4 and 5 turn their support flags on whatever their value; the other codes listed
          // take the integer value, which is 0 unless the feature type is 1.
          switch(featureCode)
          {
          case POLY_PASSWORD_SECURITY_FEATURE_CODE:
            passwordSecurityLevel = value;
            break;
          case POLY_CHAR_CHARSET_FEATURE_CODE:
            confCharSet = value;
            break;
          case POLY_SQL_ALTER_FEATURE_CODE:
            sqlAlterSupported = true;
            break;
          case POLY_SQL_CALL_FEATURE_CODE:
            sqlCallSupported = true;
            break;
          }
        }
        if (in.getRemaining() != 0)
          throw PolyException.exception(12,
                                        "Initial Server Message too long");
      }
      trace("type="+Long.toHexString(aType)+
            " bigEndian="+Long.toHexString(bigEndian)+
            " msgSize="+msgSize+
            " ftMode="+ftMode+
            " expected="+expected+
            " accepted="+accepted);
      if (aType != 1)
        throw PolyException.exception(12,
                                      "Initial Server Message Invalid/Not Recognized");
      if (!checkFtMode(connect,ftMode))
        throw PolyException.exception(12,
                                      "Server Mode Mismatch: "+connect.suffix);
      if (accepted > ACCEPTED_VERSION)
        throw PolyException.exception(12,
                                      "Server Version not supported: "+
                                      accepted);
      driver.setParms(msgSize,
                      bigEndian!=0,
                      confCharSet);
      // The refresh daemon outlives reconnects, so it is started only on the first successful
      // startup of this object.
      if (refreshThreadRunning == false)
      {
        Thread thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
        refreshThreadRunning = true;
      }
      processor = new MessageProcessor(driver,this,heartbeatInterval,heartbeatTimeout);
      processor.setDaemon(true);
      processor.start();
      OutMessage out = newMessage(2,0,0);
      out.putU32(accepted);
      out.putU32(msgSize);
      out.putString("jdbc");
      out.putString(environment);
      processor.sendReply(out);
    }
    catch (PacketException e) 
    {
      trace("connect NetException("+e.getExceptionFlag()+") "+e);
      // Exception flag 1 from the transport is reported as a timeout, whose code depends on
      // whether failover is running; any other transport error gives code 12.
      if (e.getExceptionFlag() == 1)
        throw PolyException.exception(timeoutException(false));
      else
        throw PolyException.exception(12,e);
    }
  }

  /**
   * Picks the timeout error code: 40 during failover, otherwise 35 for the login step and 36 for
   * the rest.
   */
  public int timeoutException(boolean loginDialog)
  {
    return ftActive
      ? 40
      : loginDialog
      ? 35
      : 36;
  }

  /**
   * Fixed width, lowest nibbles first from the right; higher digits are dropped. For example
   * toHex(0x123, 2) gives "23", and toHex(-1, 2) gives "ff".
   */
  public static String toHex(long value,int len)
  {
    char[] buf = new char[len];
    while (len-- > 0)
    {
      buf[len] = "0123456789abcdef".charAt((int)value & 0xf);
      value >>= 4;
    }
    return new String(buf);
  }

  public void trace(String msg)                           
  {
    if (traceOut != null)
      synchronized (traceOut)
        {
          traceOut.println(msg);
        }
  }

  /**
   * In auto-commit mode the operation is committed at once with new ids, waiting for the link;
   * otherwise it is queued for the next commit. The result tells the caller whether it was queued.
   */
  synchronized boolean transactionOperation(TransactionOperation operation,long timeend) throws SQLException
  {
    if(autoCommit)
      endTransaction(0,0,operation,TransactionOperation.COMMIT,timeend,true);
    else
      transactionList.addElement(operation); 
    return !autoCommit;
  }

  public Object unwrap(Class iface) throws SQLException
  {
    throw PolyException.exception(6);
  }

  /**
   * Splits off everything after the first ';' and stores each "name=value" part into prop,
   * overriding keys already there. For example "...;user=sa;x;=y" sets user to sa and ignores "x"
   * and "=y" because their '=' is missing or first. Returns the URL without the pairs.
   */
  protected String urlToProperties(String url,Properties prop)
  {
    int scIndex = url.indexOf(';');
    if (scIndex >= 0)
    {
      if (prop != null)
      {
        int start = scIndex+1;
        int end = url.length();
        while (start < end)
        {
          int scIndex2 = url.indexOf(';',start);
          String str;
          if (scIndex2 >= start)
          {
            str = url.substring(start,scIndex2);
            start = scIndex2+1;
          }
          else
          {
            str = url.substring(start);
            start = end;
          }
          int eqIndex = str.indexOf('=');
          if (eqIndex > 0)
            prop.put(str.substring(0,eqIndex),
                     str.substring(eqIndex+1));
        }
      }
      url = url.substring(0,scIndex);
    }
    return url;
  }

  /**
   * Set from properties in connect(String, Properties) and adjusted there when failover is on; the
   * heartbeat values are passed to each new MessageProcessor.
   */
  boolean ftEnable;                       
  int reconnectRetries;                   
  int reconnectTimeout;                   
  int reconnectInterval;                  
  int heartbeatTimeout;                   
  int heartbeatInterval;                  

  /**
   * When true, commit messages carry flag 16.
   */
  boolean safeCommit;                     
}
