/*
 * Wraps log4j for the iw.test loggers and provides pipeline services to read one log file from the
 * logs folder, list log files, write a message, change a logger's level and set up logging from
 * log4j.xml. The setup step takes its level from config.getSettings. Every level change goes
 * through setLoggerLevel, which reports whether the level actually changed so callers log m12 only
 * on a real change. Loading the class also assigns ACL groups to the iw.test and iw.test.samples
 * folders.
 */
package iw.test;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.util.JournalLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Manages error logging to IwTest product-specific log files.
 * 
 * <p>The log message settings are configured in packages/IwTest/config/log4j.xml.
 */
public final class logging
{
  /**
   * Messages
   */
  private static ResourceBundle messages;
  
  /**
   * Static loader
   */
  static
  {
    messages = ResourceBundle.getBundle( "iw.test.messages" );
    
    // restrict the iw.test folder to the WmPrivate ACL
    ACLManager.setReadAclGroup( "iw.test", "WmPrivate" );
    // These run once, when the class is first loaded; config triggers that load the first time it
    // logs.
    ACLManager.setWriteAclGroup( "iw.test", "WmPrivate" );
    
    // open the iw.test.samples folder to the Default ACL
    ACLManager.setReadAclGroup( "iw.test.samples", "Default" );
    // The samples folder gets the Default group for both read and write, unlike the parent folder.
    ACLManager.setWriteAclGroup( "iw.test.samples", "Default" );
  }
  
  /**
   * Gets a content of an IwTest diagnostics log file.
   * 
   * Input :
   * log-file - name of the log file to return
   * Output :
   * success, message
   */
  public static final void getLogContent ( IData pipeline )
  {
    IDataMap map = new IDataMap( pipeline );
    String logfile = map.getAsNonEmptyString( "log-file" );

    try
    {
      // The input is removed before any check, so it never appears in the output, whether the call
      // succeeds or fails.
      map.remove( "log-file" );

      if ( logfile == null )
        throw new ServiceException("log-file is null");
      
      File base = new File( "logs" );
      File file = new File( base, logfile );
      // Names such as "../x" are rejected here because isInside compares canonical paths.
      if ( !isInside( base, file ) )
        throw new ServiceException("Cannot read log file contents: " + logfile + " is not in the logs folder");
      if ( !file.exists() )
        throw new ServiceException("Cannot read log file contents: " + file + " not found");

      try
      {
        long len = file.length();
         
        // The whole file is read into one array, whose length must fit in an int.
        if ( len > Integer.MAX_VALUE )
          throw new ServiceException("Log file " + file + " too large: " + len + " bytes");

        byte[] content = new byte[(int)len];
        try ( FileInputStream fis = new FileInputStream( file ) )
        {
          fis.read( content );
        }

        // On success the file bytes become the raw response body, and no $success field is
        // written.
        Service.setResponse( content );

        ProtocolState state = (ProtocolState)InvokeState.getCurrentState().getProtocolInfoIf();
        state.setResponseFieldValue( "Content-Type", "text/plain" );
      } 
      catch ( Exception e )
      {
        // Any failure, including the size check, is wrapped so the outer catch reports it.
        throw new ServiceException(e);
      }
    }
    catch ( ServiceException e )
    {
      // On failure, $success is set to "false" and $message holds the exception text.
      map.put( "$success", "false" );
      map.put( "$message", e.getMessage() );
    }

    return;
  }
  
  /**
   * Returns true if the file lies within the given base folder.
   */
  private static boolean isInside( File base, File file )
  {
    try
    {
      // Adding the separator stops a sibling such as /srv/logs2/a.log from matching the base
      // /srv/logs/, and also rejects a file that names the base folder itself.
      String basePath = base.getCanonicalPath() + File.separator;
      return file.getCanonicalPath().startsWith( basePath );
    }
    catch ( IOException e )
    {
      // A path that cannot be made canonical is treated as outside the folder.
      return false;
    }
  }
  
  /**
   * Looks at the file system and returns a list of all log files.
   * 
   * Input :
   * 
   * Output :
   * log-files - array of names
   */
  public static final void getLogFiles ( IData pipeline )
  {
    IDataMap map = new IDataMap( pipeline );
    
    File dir = new File( "logs" );
    FilenameFilter filter = new LogFileFilter();
    
    String list[] = dir.list( filter );
    Arrays.sort( list, new StringComparator() );
    
    // The names are filtered by LogFileFilter, ordered by StringComparator and returned as a
    // String array.
    map.put( "log-files", list );
  }
  /**
   * Logs an entry to the given logger
   * 
   * Input :
   * logger - logging enabling string, such as iw.test
   * level - message level (debug, info, warn, error)
   * message - message to log
   * 
   * Output :
   */
  public static final void log ( IData pipeline )
  {
    IDataMap map = new IDataMap( pipeline );
    
    String logger = map.getAsNonEmptyString( "logger" );
    String level = map.getAsNonEmptyString( "level" );
    String message = map.getAsNonEmptyString( "message" );
  
    // A missing level becomes info. Level.toLevel turns an unknown name into DEBUG, and a null
    // message logs nothing.
    if ( level == null )
      level="info";
    
    logMessage( logger, Level.toLevel(level), message );
  }
  
  /**
   * Changes the logging level for a given logger
   * 
   * Input :
   * level - Level (debug, info, warn, error, fatal)
   * logger - name of the logger (optional, defaults to iw.test)
   * 
   * Output : none
   */
  public static final void setLevel ( IData pipeline )
  { 
    // get the input to this service 
    IDataMap map = new IDataMap( pipeline );
    
    String level = map.getAsNonEmptyString( "level" );
    // The logger defaults to iw.test, and when the level is null nothing changes and nothing is
    // logged.
    String logger = map.getAsNonEmptyString( "logger", "iw.test" );

    if ( setLoggerLevel( logger, level ) )
      logMessage( logger, Level.INFO, String.format( messages.getString("m12"), level ) );
  }

  /**
   * Sets up logging from log4j.xml and applies the
   * configured level to the iw.test logger.
   */
  public static final void setup ( IData pipeline )
  {
    try 
    {
      // The path is relative to the server working directory.
      DOMConfigurator.configure( "packages/IwTest/config/log4j.xml" );
      // The first call loads the config class, which reads config/iw-test.cnf and applies
      // defaults, so logger.level is present.
      Properties settings = config.getSettings();
      
      logMessage( "iw.test", Level.INFO, messages.getString("m11") );
      
      String defaultLevel = settings.getProperty("logger.level");
      // A null logger name means iw.test.
      if ( setLoggerLevel( null, defaultLevel ) )
        logMessage( "iw.test", Level.INFO, String.format( messages.getString("m12"), defaultLevel ) );
      
    }
    catch ( Exception e )
    {
      // log4j may not be configured at this point, so the failure is written to the server journal
      // instead.
      JournalLogger.log( 3, 
                         90, 
                         1, 
                         "[iw.test] Could not set up logging: " + e.getClass().getName() + ": " + e.getMessage() );
    }
  }
  
  /**
   * Sets log level for the iw.test logger
   * 
   * @param String a valid log4j logging level or empty string
   * @return boolean 'true' if level changed, otherwise 'false'
   */
  public static boolean setDefaultLevel( String newLevel )
  {
    // A null logger name makes setLoggerLevel target iw.test.
    return setLoggerLevel( null, newLevel );
  }
  
  /**
   * Sets log level for a given logger.
   * 
   * @param String logger name, such as iw.test or iw.test.Util
   * @param String a valid log4j logging level or empty string
   * @return boolean 'true' if level changed, otherwise 'false'
   */
  private static boolean setLoggerLevel( String newLogger, String newLevel )
  {
    boolean changed = false;
    
    if ( newLevel == null )
      // nothing to do
      return false;
    
    if ( newLogger == null )
      newLogger = "iw.test";
    
    // An unknown or empty name becomes DEBUG. A logger with no level of its own has a null level,
    // so its first explicit setting always counts as a change.
    Level lvl = Level.toLevel( newLevel );
    if ( ! lvl.equals( Logger.getLogger( newLogger ).getLevel() ) )
    {
      Logger.getLogger( newLogger ).setLevel( Level.toLevel( newLevel ) );
      changed = true;
    }
    
    return changed;
  }
  
  /**
   * Logs a message.
   * 
   * <p>If logger is null, the default iw.test logger is used.
   * 
   * <p>If level is null, Info level messages are used.
   * 
   * <p>If message string itself is null, nothing is logged.
   * 
   *@param logger        the logger, such as iw.test or iw.test.Util
   *@param level         one of 'debug', 'info, 'warn', 'error', 'fatal'
   *@param message       the message to be logged
   */
  public static void logMessage ( String logger, Level level, String message )
  {
    if ( logger == null )
      logger = "iw.test";
    
    if ( level == null )
      level = Level.INFO;
    
    if ( message == null )
     return;
    
    // log4j still filters by the logger's effective level, so a DEBUG message is dropped while
    // iw.test is at info.
    Logger.getLogger( logger ).log( level, message );
  }
}
