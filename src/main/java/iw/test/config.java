/*
 * Keeps the IwTest settings in one shared static Properties object, which is filled from
 * config/iw-test.cnf when the class loads and padded with built-in defaults for any missing key.
 * get copies every setting into the pipeline. set checks each value from the pipeline, keeps the
 * accepted ones, applies the logging level and writes the whole object back to the file. It then
 * calls iw.test.agent.config:set once for each resource alias and reports $success and $message.
 * Every method reads and changes the same settings object, so a change made by one caller is seen
 * by all.
 */
package iw.test;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import iw.test.util.pub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Level;

/**
 * Allows the end user to get or set IwTest configuration properties. 
 *
 */
public final class config
{
  /**
   * Messages
   */
  private static ResourceBundle messages;

  /**
   * The server-side Wm properties that will be manipulated.
   * 
   * <p>This Properties object will look for a plain text key/value file 
   * at config/iw-test.cnf. If this file exists, the Properties object
   * will manipulate it.  Otherwise, at runtime the Properties object
   * will exist in-memory, using default settings, until such time as
   * the user has saved customized settings back to a new iw-test.cnf
   * file.
   */
  private static Properties settings;
  
  static
  {
    // The bundle must be loaded before loadConfigFile runs, because every path through it formats
    // log text from these messages.
    messages = ResourceBundle.getBundle( "iw.test.messages" );
    
    // init the settings from disk
    settings = new Properties();
    // This merges any values from the file into the empty object; if the file is absent or cannot
    // be read, the defaults are applied instead.
    loadConfigFile();
  }
    
  /**
   * Returns the configuration settings.
   */ 
  public final static void get ( IData pipeline )
  {
    // The map wraps the caller's pipeline, so each put below adds an output field to that
    // pipeline.
    IDataMap map = new IDataMap( pipeline );
    
    // getSettings fills in defaults first, so the output has every default key even when the file
    // lacks some of them; this local refers to the same shared object as the field.
    Properties settings = getSettings();    
    for ( Enumeration e = settings.keys(); e.hasMoreElements(); )
    {
      String key = (String) e.nextElement();
      // Each property becomes a string output named by its key, for example logger.level = info.
      map.put( key, settings.getProperty( key ) );
    }
  }
  

  /**
   * Sets the configuration settings and conveys them to each resource.
   */ 
  public final static void set ( IData pipeline )
  {
    if ( settings.size() == 0 )
      loadConfigFile();
    
    IDataMap map = new IDataMap( pipeline );
    
    // get the new settings for the test package
    String suffix    = map.getAsNonEmptyString("generate.test.package.suffix", "");
    // The suffix and infix reads fall back to "" and so are never null; the reads without a
    // fallback are tested against null below.
    String folder    = map.getAsNonEmptyString("generate.test.package.folder");
    
    // get the new settings for the test suite
    String ts_suffix = map.getAsNonEmptyString("generate.test.suite.service.suffix", "");
    String ts_infix  = map.getAsNonEmptyString("generate.test.suite.service.infix", "");
        
    // get the new settings for auto-generated stubs & assertions
    String location  = map.getAsNonEmptyString("record.storage.location"); 
    String services  = map.getAsNonEmptyString("record.services.use.service.signature");
    String stubs     = map.getAsNonEmptyString("record.stubs.use.service.signature");
    String interval  = map.getAsNonEmptyString("record.sample.interval.ms");
    
    // get the new settings for test execution 
    String expand    = map.getAsNonEmptyString("execute.expand.file.assertions");
    String datatype  = map.getAsNonEmptyString("assertion.datatype.ignore");
    
    // get the new UI settings
    String distd     = map.getAsNonEmptyString("ui.distributed.enabled");
    
    // get the new logging settings
    String level     = map.getAsNonEmptyString("logger.level");
       
    // now save the settings
    
    String success = "true";
    // Collects one line per rejected value; a newline is added only when an earlier line already
    // exists.
    StringBuffer message = new StringBuffer();  
    
    // locally saved settings
    
    if ( ts_infix.equals("") && ts_suffix.equals("") )
    {
      // The pair is rejected only when both are empty, so either one may be blank on its own; when
      // rejected, neither is stored and the previous values stay.
      success = "false";
      if ( message.length() > 0 ) message.append( "\n" );
      message.append( String.format( messages.getString("co5"), "generate.test.suite.service.infix", "generate.test.suite.service.suffix" ) );
    }
    else
    {
      settings.put( "generate.test.suite.service.infix",  ts_infix );
      settings.put( "generate.test.suite.service.suffix", ts_suffix );
    }
    
    // Stored without any check, so an empty package suffix is accepted.
    settings.put( "generate.test.package.suffix", suffix );
    // A missing folder produces the co6 message and leaves the previously stored folder in place.
    if ( folder != null )
    {   
      settings.put( "generate.test.package.folder", folder );
    }
    else
    {
      success = "false";
      if ( message.length() > 0 ) message.append( "\n" );
      message.append( String.format( messages.getString("co6"), "generate.test.package.folder" ) );
    }
    
    if ( location != null )
    {   
      settings.put( "record.storage.location", location );
    }
    else
    {
      success = "false";
      if ( message.length() > 0 ) message.append( "\n" );
      message.append( String.format( messages.getString("co6"), "record.storage.location" ) );
    }
    
    // Only the exact lowercase strings "true" and "false" are accepted; "TRUE" or "yes" produces
    // co7 and keeps the old value. The same rule holds for each boolean setting below.
    if ( services != null 
         && ( "true".equals( services ) || "false".equals( services ) ) )
    {   
      settings.put( "record.services.use.service.signature", services );
    }
    else
    {
      success = "false";
      if ( message.length() > 0 ) message.append( "\n" );
      message.append( String.format( messages.getString("co7"), "record.services.use.service.signature" ) );
    }
    
    if ( stubs != null 
         && ( "true".equals( stubs ) || "false".equals( stubs ) ) )
    {   
      settings.put( "record.stubs.use.service.signature", stubs );
    }
    else
    {
      success = "false";
      if ( message.length() > 0 ) message.append( "\n" );
      message.append( String.format( messages.getString("co7"), "record.stubs.use.service.signature" ) );
    }
    
    if ( expand != null 
        && ( "true".equals( expand ) || "false".equals( expand ) ) )
    {   
      settings.put( "execute.expand.file.assertions", expand );
    }
    else
    {
      success = "false";
      if ( message.length() > 0 ) message.append( "\n" );
      message.append( String.format( messages.getString("co7"), "execute.expand.file.assertions" ) );
    }
    
    if ( datatype != null 
        && ( "true".equals( datatype ) || "false".equals( datatype ) ) )
    {   
      settings.put( "assertion.datatype.ignore", datatype );
    }
    else
    {
      success = "false";
      if ( message.length() > 0 ) message.append( "\n" );
      message.append( String.format( messages.getString("co7"), "assertion.datatype.ignore" ) );
    }
    
    if ( distd != null 
        && ( "true".equals( distd ) || "false".equals( distd ) ) )
    {   
      settings.put( "ui.distributed.enabled", distd );
    }
    else
    {
      success = "false";
      if ( message.length() > 0 ) message.append( "\n" );
      message.append( String.format( messages.getString("co7"), "ui.distributed.enabled" ) );
    }
    
    // The interval is stored as the original text once it parses as an int that is zero or more.
    // "2000" is stored, "-5" gives co8, and "2s" or a missing value gives co9.
    if ( interval != null )
    {
      try
      {
        Integer num = Integer.parseInt( interval );
        if ( num >= 0 )
          settings.put( "record.sample.interval.ms", interval );
        else
        {
          success = "false";
          if ( message.length() > 0 ) message.append( "\n" );
          message.append( String.format( messages.getString("co8"), "record.sample.interval.ms" ) );
        }
      }
      catch ( NumberFormatException nfe )
      {   
        success = "false";
        if ( message.length() > 0 ) message.append( "\n" );
        message.append( String.format( messages.getString("co9"), "record.sample.interval.ms" ) );        
      }
    }
    else
    {
      success = "false";
      if ( message.length() > 0 ) message.append( "\n" );
      message.append( String.format( messages.getString("co9"), "record.sample.interval.ms" ) );        
    }
    
    // A missing or unknown name falls back to info, and the result is lowercased, so "WARN"
    // becomes "warn" and "verbose" becomes "info".
    level = Level.toLevel( level, Level.toLevel("info") ).toString().toLowerCase();
    // The normalized level is also written back to the pipeline, so the agent calls below receive
    // it.
    map.put( "logger.level", level );
    settings.put( "logger.level", level );
    // setDefaultLevel returns true only when the iw.test logger's level actually changed, so m12
    // is logged only on a real change.
    if ( logging.setDefaultLevel( level ) )
      logging.logMessage( "iw.test.config", Level.INFO, String.format( messages.getString("m12"), level ) );
        
    // Saves the in-memory Properties ojb to disk
    try
    {
      saveConfigFile();
    }
    catch ( ServiceException e )
    {
      success = "false";
      if ( message.length() > 0 ) message.append( "\n" );
      message.append( e.getMessage() );
    }
    
    // co10 is added only when no value was rejected and the file was saved. This runs before the
    // agent calls, so a later agent failure is appended after co10.
    if ( message.length() == 0 )
      message.append( messages.getString("co10") );
    
    // now convey the settings to resources (local or remote)
    
    String aliases = "(local)";
    // The value is read through getSettings, so the key is present even if neither the file nor
    // the pipeline supplied it.
    if ( getSettings().getProperty("ui.distributed.enabled").equals("true") )
      aliases += ";" + settings.getProperty( "ui.resource.aliases" );
    
    //invoke iw.test.agent.config for every alias in the list
    String[] resources = aliases.split( ":|;|,|\\s+" ); // splits on colon|semicolon|comma|<one or more whitespace>
    // For example, "(local);a, b" splits into "(local)", "a", "" and "b". When the aliases are
    // empty, "(local);" yields just "(local)", because split drops trailing empty tokens.
    for ( String resource : resources )
    {
      // The whole pipeline, including every setting read above, is passed to each call with this
      // alias added.
      map.put( "$alias", resource );
      
      // After each call, $success and $message are read back from the same pipeline.
      pub.invokeService( "iw.test.agent.config:set", pipeline );
      
      // Anything other than the exact string "true", including a missing value, counts as a
      // failure for this resource.
      if ( "true".equals( map.getAsNonEmptyString("$success") ) )
      {
        if ( resource == null || resource.equals("") || resource.equals("(local)") )
          logging.logMessage( "iw.test.config", Level.INFO, messages.getString("co12") );
        else
          logging.logMessage( "iw.test.config", Level.INFO, String.format( messages.getString("co13"), resource ) );
      }
      else
      {
        success = "false";
        // A newline is always added here because the message is never empty at this point; it
        // holds either errors or co10.
        message.append( '\n' );
        message.append( String.format( messages.getString("co11"), resource, map.getAsNonEmptyString("$message") ) );
        logging.logMessage( "iw.test.config", Level.ERROR, String.format( messages.getString("co11"), resource, map.getAsNonEmptyString("$message") ) );
      }
      
      // The alias is removed so it can be added again for the next resource.
      map.remove( "$alias" ); // remove the alias so that we can add it back in on the next iteration
    }
    
    // These overwrite the per-resource values left by the last agent call; the message is stored
    // as the StringBuffer object.
    map.put( "$success", success );
    map.put( "$message", message );        
  }
  
  
  /**
   * Saves the ui.resource.aliases setting to the disk.
   * 
   * @param aliasList list of server aliases
   */
  static void setResourceAliases( String aliasList ) throws ServiceException
  {
    // Replaces the aliases and writes the entire in-memory settings to disk at once, including any
    // other unsaved changes.
    settings.put( "ui.resource.aliases", aliasList );
    saveConfigFile();
  }
  
  
  /**
   * Saves current in-memory settings to disk.
   * 
   * <p>Settings are saved to config/iw-test.cnf
   */
  private static void saveConfigFile() throws ServiceException
  {
    OutputStream out = null;
    try
    {
      // The path is relative to the process working directory, and the existing file is
      // overwritten.
      out = new FileOutputStream( "config/iw-test.cnf" );
      // The second argument is written as a comment line at the top of the file, not used as an
      // encoding; Properties.store on a byte stream writes ISO 8859-1 with escapes.
      settings.store( out, "utf-8" );
      out.close();

      for ( String property : settings.stringPropertyNames() )
        logging.logMessage( "iw.test.config", Level.DEBUG, String.format( messages.getString("co2"), property, settings.getProperty( property ) ) );
      
      logging.logMessage( "iw.test.config", Level.INFO, String.format( messages.getString("co3") ) );
    }
    catch ( IOException e )
    {
      // A write failure is passed on, so that callers such as set report it.
      throw new ServiceException( String.format( messages.getString("co15"), e.getMessage() ) );
    }
    finally
    {
      try
      { 
        // This closes the stream when an exception skipped the close inside the try.
        if ( out != null )
          out.close(); 
      } 
      catch ( IOException e )
      {
        //
      }  
    }
  }
  
  
  /**
   * Returns the in-memory settings, applying defaults as needed
   */
  public static Properties getSettings()
  {
    // An empty object triggers a reload from disk.
    if ( settings.size() == 0 )
      loadConfigFile();
    
    // Runs on every call, so keys removed from the object reappear with their default values.
    applyDefaults();
    
    // Returns the shared live object, so callers that change it change the configuration for
    // everyone.
    return settings;      
  }
  
  
  /**
   * Loads settings from the iw-test.cnf file
   */
  private static void loadConfigFile()
  {
    File f = new File( "config/iw-test.cnf" );
    if ( f.exists() )
    {
      // The file is read into a separate object first, so a failed load copies nothing into the
      // settings.
      Properties file = new Properties();
      InputStream in = null;
      try
      {
        in = new FileInputStream( f );
        file.load( in );
        in.close();
        
        // File values overwrite in-memory values of the same key, but in-memory keys missing from
        // the file are kept; defaults are not applied on this path.
        for ( String property : file.stringPropertyNames() )
          settings.put( property, file.getProperty( property ) );
        
        logging.logMessage( "iw.test.config", Level.DEBUG, String.format( messages.getString("co4") ) );
      }
      catch ( Exception e )
      {
        // Any failure while reading is logged, and only missing keys are then filled with
        // defaults.
        logging.logMessage( "iw.test.config", Level.ERROR, String.format( messages.getString("co14"), e.getMessage() ) );
        applyDefaults();
        
        logging.logMessage( "iw.test.config", Level.INFO, String.format( messages.getString("co1") ) );
      }
      finally
      {
        try
        { 
          if ( in != null )
            in.close(); 
        } 
        catch ( IOException e )
        {
          //
        }  
      }
    }
    else
    {
      applyDefaults();
      
      logging.logMessage( "iw.test.config", Level.INFO, String.format( messages.getString("co1") ) );
    }
  }
  
  /**
   * Applies default settings, as needed
   */
  private static void applyDefaults()
  {
    // Each default fills in only an absent key and never replaces an existing value; a file with
    // logger.level=debug keeps debug.
    if ( ! settings.containsKey("generate.test.package.suffix") )
      settings.put( "generate.test.package.suffix", "_Test" );
    
    if ( ! settings.containsKey("generate.test.package.folder") )
      settings.put( "generate.test.package.folder", "testfiles" );
    
    if ( ! settings.containsKey("generate.test.suite.service.suffix") )
      settings.put( "generate.test.suite.service.suffix", "_ts" );
    
    if ( ! settings.containsKey("generate.test.suite.service.infix") )
      settings.put( "generate.test.suite.service.infix", "_test" );
    
    if ( ! settings.containsKey("record.storage.location") )
      settings.put( "record.storage.location", "pipeline" );
    
    if ( ! settings.containsKey("record.services.use.service.signature") )
      settings.put( "record.services.use.service.signature", "true" );
    
    if ( ! settings.containsKey("record.stubs.use.service.signature") )
      settings.put( "record.stubs.use.service.signature", "true" );
    
    if ( ! settings.containsKey("record.sample.interval.ms") )
      settings.put( "record.sample.interval.ms", "2000" );
    
    if ( ! settings.containsKey("execute.expand.file.assertions") )
      settings.put( "execute.expand.file.assertions", "true" );
    
    if ( ! settings.containsKey("assertion.datatype.ignore") )
      settings.put( "assertion.datatype.ignore", "false" );
    
    if ( ! settings.containsKey("ui.resource.aliases") )
      settings.put( "ui.resource.aliases", "" );
    
    if ( ! settings.containsKey("ui.distributed.enabled") )
      settings.put( "ui.distributed.enabled", "false" );
    
    if ( ! settings.containsKey("logger.level") )
      settings.put( "logger.level", "info" );
  }
}
