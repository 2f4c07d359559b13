package iw.test.util;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.client.AccessException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.util.coder.IDataXMLCoder;

import iw.test.logging;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * This class contains functionality to restore and save IDatas to files.
 * 
 */
public final class pub {
  
  /**
   * The localized message repository.
   */
  private static ResourceBundle messages = ResourceBundle.getBundle("iw.test.messages");
  
  private static SAXParserFactory parserFactory;
  
  static {
    parserFactory = SAXParserFactory.newInstance();
    // do not resolve external entities while checking well-formedness
    try {
      parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (Exception e) {
      // the parser does not support these features; keep its defaults
    }
  }
  
  /**
   * Moves all pipeline variables into a top-level first pipeline variable
   * "$document".
   * 
   * @param pipeline
   *          the pipeline to move the variables into
   */
  public final static void pipelineToDocument(IData pipeline) {
    IDataCursor cursor = pipeline.getCursor();
    IData document = IDataFactory.create();
    IDataCursor docCursor = document.getCursor();
    while (cursor.next()) {
      docCursor.insertAfter(cursor.getKey(), cursor.getValue());
    }
    docCursor.destroy();
    cursor.first();
    while (cursor.delete()) {
    }
    cursor.insertBefore("$document", document);
    cursor.destroy();
  }
  
  /**
   * Restores a pipeline from a file. Unless "$asDocument" is "false", the
   * loaded "$document" (and "$raw" if requested) is merged into the pipeline.
   * Otherwise the content of the file replaces all other pipeline variables the
   * pipeline contains!
   * 
   * @param pipeline
   *          the pipeline to restore the variables into
   */
  public final static void restorePipelineFromFile(IData pipeline) throws ServiceException {
    IDataCursor pipelineCursor = pipeline.getCursor();
    
    String path = IDataUtil.getString(pipelineCursor, "$path");
    String asDocument = IDataUtil.getString(pipelineCursor, "$asDocument");
    String baseDir = IDataUtil.getString(pipelineCursor, "$baseDir");
    String includeRaw = IDataUtil.getString(pipelineCursor, "$include-raw");
    
    boolean useField = true;
    if (null != asDocument) useField = Boolean.valueOf(asDocument);
    
    boolean keepReference = false;
    if (useField && "true".equals(includeRaw)) keepReference = true;
    
    IDataUtil.remove(pipelineCursor, "$path");
    IDataUtil.remove(pipelineCursor, "$asDocument");
    IDataUtil.remove(pipelineCursor, "$baseDir");
    
    if (useField) {
      IData doc = loadPipelineFromFile(baseDir, path, keepReference);
      IDataUtil.merge(doc, pipeline);
      return;
    } else {
      IData loadedPipeline = loadPipelineFromFile(baseDir, path, false);
      
      // clean incoming pipeline
      pipelineCursor.first();
      while (pipelineCursor.hasMoreData()) {
        pipelineCursor.delete();
      }
      
      IData document = IDataUtil.getIData(loadedPipeline.getCursor(), "$document");
      
      IDataUtil.merge(document, pipeline);
    }
    
  }
  
  /**
   * Persists a "$document" pipeline variable (or the XML given in "$raw") to a
   * file.
   * 
   * <table border="1">
   * <caption>Input parameters</caption>
   * <tr>
   * <th>Parameter</th>
   * <th>Data type</th>
   * <th>Mandatory</th>
   * <th>Description</th>
   * </tr>
   * 
   * <tr>
   * <td>$path</td>
   * <td>String</td>
   * <td>yes</td>
   * <td>File the IData is be saved in</td>
   * </tr>
   * 
   * <tr>
   * <td>$document</td>
   * <td>IData</td>
   * <td>no (otherwise $raw is used)</td>
   * <td>IData that is written into the file's body</td>
   * </tr>
   * 
   * <tr>
   * <td>$raw</td>
   * <td>String</td>
   * <td>if $document is missing</td>
   * <td>IData XML that is written into the file's body</td>
   * </tr>
   * 
   * <tr>
   * <td>overwrite</td>
   * <td>String</td>
   * <td>no (default is "true")</td>
   * <td>If "false", saving will fail if the output file already exists</td>
   * </tr>
   * 
   * </table>
   * 
   * <table border="1">
   * <caption>Output parameters</caption>
   * <tr>
   * <th>Parameter</th>
   * <th>Data type</th>
   * <th>Description</th>
   * </tr>
   * 
   * <tr>
   * <td>$success</td>
   * <td>String</td>
   * <td>Returns "true" or "false"</td>
   * </tr>
   * 
   * <tr>
   * <td>$message</td>
   * <td>String</td>
   * <td>Returned message</td>
   * </tr>
   * 
   * </table>
   * 
   * @param pipeline
   *          the pipeline holding the input and receiving the output parameters
   */
  public final static void savePipelineToFile(IData pipeline) {
    IDataMap map = new IDataMap(pipeline);
    IData document = map.getAsIData("$document");
    String raw = map.getAsNonEmptyString("$raw");
    String path = map.getAsNonEmptyString("$path");
    String baseDir = map.getAsNonEmptyString("$baseDir");
    String packageName = map.getAsNonEmptyString("$package");
    boolean overwrite = map.getAsBoolean("overwrite", Boolean.valueOf("true"));
    String success = "true";
    String message = String.format(messages.getString("ut3"));
    
    try {
      if (document != null) {
        writePipelineToFile(document, baseDir, path, packageName, overwrite);
      } else {
        // using $raw
        
        // check path
        if (path == null) {
          throw new ServiceException(String.format(messages.getString("ut1")));
        }
        
        File targetFile = null;
        if ((baseDir != null && baseDir.startsWith("packages")) ||
            (baseDir == null && path.startsWith("packages")) ||
            (packageName == null)) {
          targetFile = new File(baseDir, path);
        } else {
          StringBuilder strBuilder = new StringBuilder("packages").append(File.separator).append(packageName);
          strBuilder.append(File.separator).append(baseDir == null ? "" : baseDir);
          targetFile = new File(strBuilder.toString(), path);
        }
        
        // don't overwrite unless instructed
        if (targetFile.exists() && !overwrite) {
          throw new ServiceException(String.format(messages.getString("ut6"), targetFile.toString()));
        }
        
        // ensure dir
        targetFile.getAbsoluteFile().getParentFile().mkdirs();
        
        // check raw
        if (raw == null) {
          throw new ServiceException(String.format(messages.getString("ut2"), path));
        } else {
          IDataXMLCoder decoder = new IDataXMLCoder();
          InputStream is = new ByteArrayInputStream(raw.getBytes("utf-8"));
          IData doc = decoder.decode(is);
          is.close();
          
          // check whether raw contains valid XML
          if (!isWellFormedXml(raw)) {
            throw new ServiceException(String.format(messages.getString("ut4"), targetFile));
          }
          
          // check whether raw contains IData document
          if (doc == null) {
            throw new ServiceException(String.format(messages.getString("ut5"), targetFile));
          }
          
          FileUtils.writeStringToFile(targetFile, raw, "utf-8");
        }
      }
      
      logging.logMessage("iw.test.util", Level.INFO, message);
    } catch (ServiceException e) {
      success = "false";
      message = e.getMessage();
      logging.logMessage("iw.test.util", Level.ERROR, message);
    } catch (Exception e) {
      success = "false";
      message = e.getClass().getName() + ": " + e.getMessage();
      logging.logMessage("iw.test.util", Level.ERROR, message);
      StackTraceElement[] se = e.getStackTrace();
      for (int i = 0; i < se.length; i++) {
        logging.logMessage("iw.test.util", Level.ERROR, se[i].toString());
        if (i > 3) break;
      }
    }
    
    map.put("$success", success);
    map.put("$message", message);
  }
  
  /**
   * A generic traversal function for IDatas.
   * 
   * @param input
   *          the value to traverse
   * @param visitor
   *          the visitor to use
   * @return a map indicating which nodes of the IDatas have been visited
   * @see PipelineVisitor
   */
  @SuppressWarnings("unchecked")
  public static IDataMap walkPipeline(IData input, PipelineVisitor visitor) {
    IData pipeline = input;
    IDataMap visited = new IDataMap();
    
    if (pipeline != null) {
      IDataCursor cursor = pipeline.getCursor();
      
      // iterate
      while (cursor.next()) {
        // path representation of this entry
        String path = "/" + cursor.getKey();
        
        Object value = cursor.getValue();
        
        if (value instanceof IData[]) {
          // indexes for IData[]
          IData[] documents = (IData[]) value;
          
          for (int i = 0; i < documents.length; i++) {
            Object returned = visitor.visit(documents[i]);
            visited.put(path + "[" + i + "]", returned);
          }
        } else if (value instanceof IData) {
          Object returned = visitor.visit((IData) value);
          visited.put(path, returned);
        } // Object[][]
        else if (value instanceof Object[][]) {
          Object[][] table = (Object[][]) value;
          // every cell of Object[][]
          for (int i = 0; i < table.length; i++) {
            if (table[i] != null) {
              for (int j = 0; j < table[i].length; j++) {
                // result is not traced; thus cannot be seen when debugging
                visitor.visit(table[i][j]);
              }
            }
          }
        } else if (value instanceof Object[]) {
          Object[] values = (Object[]) value;
          for (int i = 0; i < values.length; i++) {
            Object returned = visitor.visit(values[i]);
            visited.put(path + "[" + i + "]", returned);
          }
        } else {
          // in any case visit plain values!
          Object returned = visitor.visit(value);
          // add result to visited map
          visited.put(path, returned);
        }
      }
    }
    
    return visited;
  }
  
  /**
   * Writes an IData object to an XML file.
   * 
   * @param pipeline
   *          the IData object to save
   * @param baseDir
   *          working directory if path is relative
   * @param path
   *          absolute or relative path of the file
   * @param packageName
   *          package name if path is relative
   * @param overwrite
   *          whether an already existing file shall be overwritten
   * @throws IOException
   *           if an error occurs writing to the file
   */
  public static void writePipelineToFile(IData pipeline, String baseDir, String path, String packageName,
      boolean overwrite) throws ServiceException, IOException {
    // check path
    if (path == null) {
      throw new ServiceException(String.format(messages.getString("ut1")));
    }
    
    File targetFile = null;
    if ((baseDir != null && baseDir.startsWith("packages")) ||
        (baseDir == null && path.startsWith("packages")) ||
        (packageName == null)) {
      targetFile = new File(baseDir, path);
      if (!targetFile.exists() && overwrite) {
        StringBuilder strBuilder = new StringBuilder("packages").append(File.separator);
        Vector<?> callStack = InvokeState.getCurrentState().getCallStack();
        
        logging.logMessage("iw.test.util", Level.DEBUG, "[get-calling-package]: Callstack: " + callStack);
        
        NSService topLevelService = (NSService) InvokeState.getCurrentState().getCallStack().firstElement();
        
        // if the top-level service is iw.test.execution.util:invoke, use the
        // package of the service it was called from
        if (callStack.size() > 2 &&
            ((NSService) callStack.get(1)).getNSName().toString().equals("iw.test.execution.util:invoke")) {
          topLevelService = (NSService) InvokeState.getCurrentState().getCallStack().get(2);
        }
        
        logging.logMessage("iw.test.util", Level.DEBUG, "[get-calling-package]: top-level-service: " +
            topLevelService);
        
        String callingPackage = (topLevelService == null) ? Service.getPackageName() : topLevelService.getPackage()
            .getName();
        
        strBuilder.append(callingPackage).append(File.separator).append(baseDir == null ? "" : baseDir);
        File alternative = new File(strBuilder.toString(), path);
        if (alternative.exists()) {
          targetFile = alternative;
        }
      }
    } else {
      StringBuilder strBuilder = new StringBuilder("packages").append(File.separator).append(packageName);
      strBuilder.append(File.separator).append(baseDir == null ? "" : baseDir);
      targetFile = new File(strBuilder.toString(), path);
    }
    
    // don't overwrite unless instructed
    if (targetFile.exists() && !overwrite) {
      throw new ServiceException(String.format(messages.getString("ut6"), targetFile.toString()));
    }
    
    // ensure dir
    targetFile.getAbsoluteFile().getParentFile().mkdirs();
    
    // check file
    if (pipeline == null) {
      throw new ServiceException(String.format(messages.getString("ut2"), path));
    } else {
      IDataXMLCoder encoder = new IDataXMLCoder();
      encoder.writeToFile(targetFile, pipeline);
    }
    
  }
  
  /**
   * Creates an IData from an XML IData representation.
   * 
   * <pre>
   * &lt;IData&gt
   *   &lt;document&gt
   *     &lt;key1&gt;value1&lt;/key1&gt
   *     &lt;key2&gt;value2&lt;/key2&gt
   *   &lt;/document&gt
   * &lt;/IData&gt
   * </pre>
   * 
   * @param dir
   *          base directory in which file is stored, optional
   * @param path
   *          path to XML file which is encoded to IData, required
   * 
   * @return returns an IData representing the XML.
   */
  public static IData getPipelineFromFile(String dir, String path) throws ServiceException {
    return loadPipelineFromFile(dir, path, false);
  }
  
  /**
   * Creates an IData from an XML IData representation. If {@code includeRaw}
   * is set to true, $raw contains the IData in raw XML.
   * 
   * @param dir
   *          base directory in which file is stored, optional
   * @param path
   *          path to XML file which is encoded to IData, required
   * @param includeRaw
   *          boolean indicates including the raw XML
   * 
   * @return returns an IData representing the XML.
   */
  private static IData loadPipelineFromFile(String dir, String path, boolean includeRaw) throws ServiceException {
    logging.logMessage("iw.test.util", Level.TRACE, "[getPipelineFromFile] baseDir: " + dir + "; path: " + path +
        "; includeRaw: " + includeRaw);
    
    IDataMap map = new IDataMap();
    File file = null;
    if (("").equals(dir)) {
      dir = null;
    }
    
    try {
      file = new File(dir, path);
      
      // try to find the IData in its services package
      if (!file.exists()) {
        Vector<?> callStack = InvokeState.getCurrentState().getCallStack();
        
        if (callStack.size() == 1) {
          throw new ServiceException("Cannot restore pipeline: '" + file + "' does not exist. " +
              "Are you running a debug session?");
        }
        
        logging.logMessage("iw.test.util", Level.DEBUG, "Callstack: " + callStack);
        
        NSService topLevelService = (NSService) InvokeState.getCurrentState().getCallStack().firstElement();
        
        // if the top-level service is iw.test.execution.util:invoke, use the
        // package of the service it was called from
        if (callStack.size() > 2) {
          if (((NSService) callStack.get(1)).getNSName().toString().equals("iw.test.execution.util:invoke")) {
            topLevelService = (NSService) InvokeState.getCurrentState().getCallStack()
                .get(2);
          }
        }
        
        logging.logMessage("iw.test.util", Level.DEBUG, "top-level-service: " + topLevelService);
        
        String callingPackage = (topLevelService == null) ? Service.getPackageName() : topLevelService.getPackage()
            .getName();
        
        String packageDir = "packages" + File.separator + callingPackage;
        
        File packageFile = new File(packageDir + File.separator + (dir == null ? "" : dir), path);
        if (packageFile.exists()) {
          file = packageFile;
        } else {
          throw new ServiceException(file + " nor " + packageFile + " exists");
        }
      }
      
      IDataXMLCoder coder = new IDataXMLCoder();
      IData pipeline = coder.readFromFile(file);
      // check well-formedness of the file
      isWellFormedXml(file);
      map.put("$document", pipeline);
      
      // make $problematic available in the "raw" mode, too
      map.put("$problematic", String.valueOf(containsProblematicObjects(pipeline)));
      
      // only if requested to keep --- make $raw available and fill in data
      if (includeRaw) {
        map.put("$raw", FileUtils.readFileToString(file, "utf-8"));
      }
      
    } catch (Exception e) {
      throw new ServiceException("Cannot restore pipeline: '" + file + "': " + e.getClass().getName() + ": " +
          e.getMessage());
    }
    
    return map.getIData();
  }
  
  /**
   * Checks whether the string represents well-formed XML.
   * 
   * @param xml
   *          string to check, encoded as UTF-8 for parsing
   * @return true if the given string contains well-formed XML
   */
  private static boolean isWellFormedXml(String xml) {
    boolean xmlIsValid = true;
    @SuppressWarnings("unused")
    SAXParser parser;
    @SuppressWarnings("unused")
    XMLReader reader;
    
    try {
      parser = parserFactory.newSAXParser();
      reader = parser.getXMLReader();
      reader.parse(new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8"))));
    } catch (Exception e) {
      xmlIsValid = false;
    }
    
    return xmlIsValid;
  }
  
  /**
   * Checks whether the file contains well-formed XML.
   * 
   * @param file
   *          file to look into
   * @return true if the given file contains well-formed XML; otherwise the
   *         problematic XML file is reported wrapped into an Exception
   */
  private static boolean isWellFormedXml(File file) throws ServiceException {
    @SuppressWarnings("unused")
    SAXParser parser;
    @SuppressWarnings("unused")
    XMLReader reader;
    FileInputStream fis = null;
    try {
      try {
        fis = new FileInputStream(file);
        parser = parserFactory.newSAXParser();
        reader = parser.getXMLReader();
        reader.parse(new InputSource(fis));
        // report any kind of exception!
      } catch (Exception e) {
        throw new ServiceException(file.getPath() + " does not contain valid XML: " + e.getClass().getName() + ": " +
            e.getMessage());
      }
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException e) {
          // ignore
        }
      }
    }
    // everything fine, report that by true
    return true;
  }
  
  /**
   * Determines if an IData contains an object that is in no primitive Java
   * type. Nested documents are descended into; of a document list only the
   * first element is checked.
   * 
   * @param pipeline
   *          IData to check
   * @return true iff {@code pipeline} does contain some object that is in no
   *         primitive Java type
   */
  private static boolean containsProblematicObjects(IData pipeline) {
    IDataCursor cursor = pipeline.getCursor();
    
    while (cursor.next()) {
      Object value = cursor.getValue();
      
      if (value != null) {
        logging.logMessage("iw.test.util", Level.TRACE, "[containsProblematicObjects]: " +
            cursor.getValue().getClass().getName() + ": " + cursor.getKey() + "=" + value);
      } else {
        logging.logMessage("iw.test.util", Level.TRACE,
            "[containsProblematicObjects]: " + cursor.getKey() + "=" + value);
      }
      if (value instanceof IData) {
        if (containsProblematicObjects((IData) value)) return true;
      } else if (value instanceof IData[]) {
        IData[] data = (IData[]) value;
        
        if (data.length > 0 && containsProblematicObjects(data[0])) {
          return true;
        }
      } else if (value == null) {
        continue;
      } else if ((value instanceof String) || (value instanceof String[])) {
      } else if ((value instanceof Double) || (value instanceof Long)) {
      } else if (value instanceof Boolean) {
      } else {
        return true;
      }
    }
    
    return false;
  }
  
  /***************************************************************************
   * Invokes a service synchronously. Use
   * {@link #invokeService(String, IData, boolean)} for an asynchronous call.
   * 
   * @see #invokeService(String, IData, boolean)
   */
  public static void invokeService(String serviceName, IData pipeline) throws ServiceException {
    invokeService(serviceName, pipeline, false);
  }
  
  /***************************************************************************
   * Invokes a service. This function will use
   * {@link com.wm.app.b2b.server.Service#doThreadInvoke(NSName, IData)}/
   * {@link com.wm.app.b2b.server.Service#doInvoke(NSName, IData)} if alias is
   * not set or set to "(local)".
   * <p>
   * Otherwise this function will call {@code pub.remote:invoke} directly to
   * control error handling, if any.
   * 
   * <table border="1">
   * <caption>Input parameters</caption>
   * <tr>
   * <th>Parameter</th>
   * <th>Data type</th>
   * <th>Mandatory</th>
   * <th>Description</th>
   * </tr>
   * 
   * <tr>
   * <td>$alias</td>
   * <td>String</td>
   * <td>No</td>
   * <td>Alias is passed on to the {@code pub.remote:invoke} service</td>
   * </tr>
   * 
   * <tr>
   * <td>throwExceptionOnError</td>
   * <td>String</td>
   * <td>No (default is "false")</td>
   * <td>If "true", will pass an exception to the caller if invoked service <br>
   * returned with an error. Otherwise errors are silently passed back to the <br>
   * caller</td>
   * </tr>
   * </table>
   * 
   * @param serviceName
   *          NSName as < folder > ':' < service >
   * @param pipeline
   *          input/output pipeline
   * @param async
   *          if set to asynchronous, all data passed on will be cloned and no
   *          output will be returned; only used for local calls
   */
  public static void invokeService(String serviceName, IData pipeline, boolean async) throws ServiceException {
    IDataMap map = new IDataMap(pipeline);
    String alias = map.getAsNonEmptyString("$alias");
    String throwException = (String) map.remove("throwExceptionOnError");
    
    if ((alias != null && !alias.equals("")) && !"(local)".equals(alias)) {
      map.put("$service", serviceName);
      map.put("$scope", "GLOBAL");
      
      try {
        IData output = Service.doInvoke(NSName.create("pub.remote:invoke"), pipeline);
        IDataUtil.merge(output, pipeline);
        
        // cleanup!
        map.remove("$service");
        map.remove("$scope");
        
        if (!"true".equals(throwException)) {
          map.put("$success", "true");
        }
      } catch (Exception e) {
        // cleanup! $alias is kept
        map.remove("$service");
        map.remove("$scope");
        
        // if errors are fatal
        if ("true".equals(throwException)) {
          throw new ServiceException(e);
        } else {
          map.put("$success", "false");
          
          if (e instanceof com.wm.app.b2b.client.ServiceException) {
            com.wm.app.b2b.client.ServiceException s = (com.wm.app.b2b.client.ServiceException) e;
            if (s.getErrorType().contains("UnknownService")) {
              map.put("$message",
                  "Please install 'IwTestAgent' on the remote host the alias '" + alias +
                      "' points to");
            } else if (s.getErrorType().contains("UnknownHost")) {
              map.put("$message", "The alias '" + alias +
                  "' points to an unknown host: " + s.getMessage());
            } else if (e instanceof AccessException) {
              map.put("$message",
                  "Cannot access the remote host pointed to by alias '" + alias + "': " + e.getMessage());
            } else if ("com.wm.app.b2b.server.ServiceException".equals(s.getErrorType())) {
              map.put("$message", e.getMessage());
            } else {
              map.put("$message", e.getMessage());
              map.put("$error-type", s.getErrorType());
            }
          } else {
            map.put("$message", e.getClass().getName() + ": " + e.getMessage());
          }
        }
      }
    } else {
      map.remove("$alias");
      
      try {
        IData copy = null;
        if (async) {
          copy = IDataUtil.deepClone(pipeline);
          Service.doThreadInvoke(NSName.create(serviceName), copy);
        } else {
          IData output = Service.doInvoke(NSName.create(serviceName), pipeline);
          
          // reintroduce $alias into a synchronous pipeline
          map.put("$alias", alias);
          IDataUtil.merge(output, pipeline);
        }
        
        if (!"true".equals(throwException)) {
          map.put("$success", "true");
        }
      } catch (Exception e) {
        if ("true".equals(throwException)) {
          throw new ServiceException(e);
        } else {
          // reintroduce $alias into a synchronous pipeline
          map.put("$alias", alias);
          map.put("$success", "false");
          map.put("$message", e.getMessage());
          map.put("$error-type", e.getClass().getName());
        }
      }
    }
  }
}
