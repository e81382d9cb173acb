/*
 * Gives uniform access to a file named by a path or URL. getFileElement picks a concrete subclass
 * by the text before the first colon, looked up in a protocol table filled by init, or falls back
 * to LocalFileElement when the path exists on disk. It then creates that subclass through its
 * no-argument constructor and calls parse to set the URL, name and extension. Subclasses supply
 * getStream. The shared methods read that stream into a pooled buffer, optionally pass it through
 * a BASE64, QP or UU encoder, and return it as a string or copy it to a caller's stream. Static
 * helpers also write text to files and streams and build dated directory trees.
 */
package pluto.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.ByteArrayContainer;
import pluto.lang.eMsLocale;
import pluto.util.Cal;

public abstract class FileElement {
  private static final Logger log = LoggerFactory.getLogger(FileElement.class);

  /**
   * Set by parse to the text after the last '/' or, when it comes later, after the last '='.
   */
  protected String Name             = null;
  /**
   * Text after the first dot in Name, so 'a.tar.gz' gives 'tar.gz'; null when Name has no dot.
   */
  protected String Extension        = null;
  protected String FileUrl          = null;
  protected int FileSize            = 0;

  /**
   * Used when no protocol matches but the path exists; if the static block cannot load it, the
   * process exits.
   */
  protected static Class __DEFAULT_CLASS__ = null;
  
  /**
   * Maps a protocol prefix to the FileElement subclass that handles it; init replaces the whole
   * table.
   */
  protected static Hashtable map = new Hashtable();
  
  static {
    try {
      __DEFAULT_CLASS__ = Class.forName("pluto.io.LocalFileElement");
    } catch (Exception e) {
      log.error(e.getMessage());
      System.exit(1);
    }
  }
  
  /**
   * Builds a new table from properties named 'index.<proto>', whose values are class names, so
   * index.http=pluto.io.HttpFileElement maps 'http' to that class. The key is everything after the
   * first dot, so 'index.a.b' registers 'a.b'. The table is swapped in before filling, so a class
   * that fails to load leaves a partly filled table behind.
   */
  public synchronized static void init(Object settings) throws Exception {
    Properties prop = (Properties) settings;
    map = new Hashtable();
    Enumeration eNum = prop.propertyNames();
    while (eNum.hasMoreElements()) {
      String name = (String) eNum.nextElement();
      if (name.startsWith("index.")) {
        map.put (name.substring(name.indexOf(".") + 1),Class.forName(prop.getProperty(name)));
      }
    }
  }

  protected FileElement() throws Exception {
  }
  
  public void parse(String url) throws Exception {
    url = url.replace('\\','/');

    FileUrl = url;
    int idx = FileUrl.lastIndexOf("/");
    if (idx < 0) throw new Exception("Invalid File Name " + FileUrl);

    int idx_tmp = FileUrl.lastIndexOf("=");
    Name = FileUrl.substring( (idx_tmp > idx ? idx_tmp + 1 : idx + 1));

    // A trailing '/' or '=' leaves a blank name, which is rejected.
    if (Name.trim().length() < 1) throw new Exception("Invalid File Name " + FileUrl);

    idx = Name.indexOf(".");
    if (idx < 0)
      Extension = null;
    else
      Extension = Name.substring(idx+1);
  }

  public String getName() {
    return Name;
  }

  public String getExtension() {
    return Extension;
  }

  public int getFileSize() {
    return FileSize;
  }

  public String getFileUrl() {
    return FileUrl;
  }

  /**
   * enc_type 4 matches no encoder, so the bytes are returned as read and decoded with the file
   * system charset.
   */
  public String getFileBody() throws Exception {
    return getFileBody(4,eMsLocale.FILE_SYSTEM_IN_CHAR_SET);
  }

  public String getFileBody(int enc_type) throws Exception {
    return getFileBody(enc_type,eMsLocale.FILE_SYSTEM_IN_CHAR_SET);
  }

  /**
   * Copies the stream from getStream through the encoder chosen by enc_type into a pooled byte
   * stream, then decodes the collected bytes with charset, or with the file system charset when
   * charset is null. The finally block closes the input and returns both pooled objects, on
   * success and on failure.
   */
  public String getFileBody(int enc_type,String charset) throws Exception {
    InputStream			    in = null;
    eMsByteArrayOutputStream 	                            __BUFFER__ = null;
    byte[]                                                            buffer     = null; 
        
    OutputStream  __OUT__ = null;

    in = getStream();
    if (in == null) throw new IOException("Stream is NULL or Not Available");
    try {
      __BUFFER__ = eMsByteArrayOutputStream.getInstance();
      // Flushing and resetting clears anything a previous user left in the pooled instance.
      __BUFFER__.flush();
      __BUFFER__.reset();

      buffer = ByteArrayContainer.getInstance();
      // 1: BASE64, 2: QP, 3: UU, otherwise raw
      switch(enc_type) {
      case 1 :
        __OUT__ = new BASE64EncodeOutputStream(__BUFFER__);
        break;
      case 2 :
        __OUT__ = new QPEncodeOutputStream(__BUFFER__);
        break;
      case 3 :
        __OUT__ = new UUEncodeOutputStream(__BUFFER__);
        break; 
      default :
        __OUT__ = __BUFFER__;
      }
            
      for(;;) {
        int bytes = in.read(buffer);
        if (bytes < 0) break;
        __OUT__.write(buffer,0,bytes);
      }
      // The encoder is flushed first so its buffered tail reaches __BUFFER__ before the bytes are
      // read back.
      __OUT__.flush();
      __BUFFER__.flush();
      return __BUFFER__.toString((charset == null ? eMsLocale.FILE_SYSTEM_IN_CHAR_SET : charset));
    } catch(Exception e) {
      throw e;
    } finally {
      in.close();
      ByteArrayContainer.recycleInstance(buffer);
      eMsByteArrayOutputStream.recycleInstance(__BUFFER__);
    }
  }

  /**
   * Uses the same pipeline but decodes with charsetFrom, then round-trips the text through
   * charsetTo bytes. Characters charsetTo cannot represent come back as its replacement character.
   */
  public String getFileBody(int enc_type,String charsetFrom,String charsetTo) throws Exception {
    InputStream			    in = null;
    eMsByteArrayOutputStream 	                            __BUFFER__ = null;
    byte[]                                                            buffer     = null; 
    String        returnValue = null;
    OutputStream  __OUT__ = null;
    
    in = getStream();
    if (in == null) throw new IOException("Stream is NULL or Not Available");
    try {
      __BUFFER__ = eMsByteArrayOutputStream.getInstance();
      __BUFFER__.flush();
      __BUFFER__.reset();
        
      buffer = ByteArrayContainer.getInstance();
        
      switch(enc_type) {
      case 1 :
        __OUT__ = new BASE64EncodeOutputStream(__BUFFER__);
        break;
      case 2 :
        __OUT__ = new QPEncodeOutputStream(__BUFFER__);
        break;
      case 3 :
        __OUT__ = new UUEncodeOutputStream(__BUFFER__);
        break;
      default :
        __OUT__ = __BUFFER__;
      }
            
      for(;;) {
        int bytes = in.read(buffer);
        if (bytes < 0) break;
        __OUT__.write(buffer,0,bytes);
      }
      __OUT__.flush();
      __BUFFER__.flush();
      returnValue = __BUFFER__.toString((charsetFrom == null ? eMsLocale.FILE_SYSTEM_IN_CHAR_SET : charsetFrom));
      returnValue = new String(returnValue.getBytes(charsetTo),charsetTo);
            
      return returnValue;
    } catch(Exception e) {
      throw e;
    } finally {
      in.close();
      ByteArrayContainer.recycleInstance(buffer);
      eMsByteArrayOutputStream.recycleInstance(__BUFFER__);
    }
  }

  /**
   * Copies the stream to out, then flushes and closes out, so the caller's stream cannot be used
   * afterwards. If reading or writing throws, out is left open.
   */
  public void putStream(OutputStream out) throws Exception {
    InputStream in = getStream();
    if (in == null) throw new IOException("Stream is NULL or Not Available");
    byte[] buffer = ByteArrayContainer.getInstance();
    try {
      for(;;) {
        int bytes = in.read(buffer);
        if (bytes < 0) break;
        out.write(buffer,0,bytes);
      }
      out.flush();
      out.close();
    } catch(Exception e) {
      throw e;
    } finally {
      in.close();
      ByteArrayContainer.recycleInstance(buffer);
    }
  }

  /**
   * Does nothing here; the HTTP subclasses override it to disconnect, and the static helpers call
   * it in finally after each use.
   */
  public void close() {
  }

  public abstract InputStream getStream() throws Exception;

  /**
   * For 'C:\data\a.txt' the backslashes become '/', proto 'C' is not registered, and the file
   * exists, so LocalFileElement is used. A registered protocol is used without any existence
   * check.
   */
  public static FileElement getFileElement(String url) throws Exception {
    FileElement returnValue = null;
    Class targetClass = null;
    String proto = null;
    url = url.replace('\\','/');
    int idx = url.indexOf(":");
    if (idx < 0) {
      if (new File(url).exists())
        targetClass = __DEFAULT_CLASS__;
      else
        throw new RuntimeException("UNKNOWN Protocols or Don't Exist File=>" + url);
    } else {
      proto = url.substring(0,idx);
      if (map.containsKey(proto))
        targetClass = (Class) map.get(proto);
      else {
        if (new File(url).exists())
          targetClass = __DEFAULT_CLASS__;
        else 
          throw new RuntimeException("UNKNOWN Protocols or Don't Exist File=>" + url);
      }
    }
    if (targetClass == null) throw new RuntimeException("Not Regist Protocol => " + proto + " | " + url);
    returnValue = (FileElement) targetClass.newInstance();
    returnValue.parse(url);
    return returnValue;
  }
  
  /**
   * Skips the protocol lookup and wraps the File directly as a local element.
   */
  public static FileElement getFileElement(File file) throws Exception {
    return new LocalFileElement(file);
  }
  
  /**
   * Reads the file as raw text in the file system charset, and always calls close on the element.
   */
  public static String getFileBody(String url) throws Exception {
    FileElement element = getFileElement(url);
    try {
      return element.getFileBody();
    } catch(Exception e) {
      throw e;
    } finally {
      element.close();
    }
  }

  public static String getFileBody(String url,String charSetFrom,String charSetTo) throws Exception {
    FileElement element = getFileElement(url);
    try {
      return element.getFileBody(4,charSetFrom,charSetTo);
    } catch(Exception e) {
      throw e;
    } finally {
      element.close();
    }
  }
  
  public static void putFileBodyToStream(String url,OutputStream out) throws Exception {
    FileElement element = getFileElement(url);
    try {
      element.putStream(out);
    } catch(Exception e) {
      throw e;
    } finally {
      element.close();
    }
  }

  public static void putFileBody(File file,OutputStream out) throws Exception {
    FileElement element = getFileElement(file);
    try {
      element.putStream(out);
    } catch(Exception e) {
      throw e;
    } finally {
      element.close();
    }
  }

  /**
   * Writes obj.toString() to target, and any error from closing the writer is ignored.
   */
  public static void toFile(String target,Object obj) throws Exception {
    eMsFileWriter writer = null;
    try {
      writer = new eMsFileWriter(target);
      writer.write(obj.toString());
      writer.flush();
    } catch(Exception e) {
      throw e;
    } finally {
      try { if (writer != null) writer.close(); } catch(Exception ignore) {}
    }
  }

  /**
   * Encodes the text with enc, falling back to the platform default charset when enc is null or
   * unsupported. out is closed in every case.
   */
  public static void toStream(OutputStream out,Object obj,String enc) throws Exception {
    try {
      if (enc != null) {
        try {
          out.write(obj.toString().getBytes(enc));
        } catch(UnsupportedEncodingException ignore) {
          out.write(obj.toString().getBytes());
        }
      } else {
        out.write(obj.toString().getBytes());
      }
    } catch(Exception e) {
      throw e;
    } finally {
      try { out.close(); } catch(Exception ignore) {}
    }
  }

  /**
   * Backslashes count as '/'. A slash only at index 0 is not cut, so '/a.txt' is returned whole.
   */
  public static final String getFileName(String URL) {
    String __URL__ = URL.replace('\\','/');
    int idx = __URL__.lastIndexOf("/");
    if (idx > 0) {
      return __URL__.substring(idx + 1);
    }
    return __URL__;
  }

  /**
   * Writes content under the directories built from Cal.getDayDate() below BASE and returns the
   * file's full path.
   */
  public static String StoreTmpInfoFile(String BASE,String content,String filename) throws Exception {
    String __STORE_FILE_NAME = CheckSubDirectory(BASE,Cal.getDayDate()) + "/" + filename;
    toFile(__STORE_FILE_NAME,content);
    return __STORE_FILE_NAME;
  }
  
  public static String CheckSubDirectory(String BASE,String WORKDAY) throws IOException {
    return CheckSubDirectory(BASE,WORKDAY,null);
  }
  
  /**
   * Builds BASE/<chars 0-4>/<chars 4-6>/<third part>/<each SUB_LIST entry nested>, creating each
   * level with mkdir in order so a parent exists before its child. For example, 'ABCDEFGH' with
   * {'x','y'} gives BASE/ABCD/EF/GH/x/y.
   */
  public static String CheckSubDirectory(String BASE,String WORKDAY,String[] SUB_LIST) throws IOException {
    String tmpStore = BASE.concat("/").concat(WORKDAY.substring(0,4));
    File   tmpFile  = new File(tmpStore);
    if (!tmpFile.exists()) tmpFile.mkdir();
    tmpStore = tmpStore.concat("/").concat(WORKDAY.substring(4,6));
    tmpFile  = new File(tmpStore);
    if (!tmpFile.exists()) tmpFile.mkdir();
    
    // Beyond eight characters, only chars 6-8 form the third level; a shorter WORKDAY uses the
    // rest, and one under six characters makes substring throw.
    if (WORKDAY.length() > 8)
      tmpStore = tmpStore.concat("/").concat(WORKDAY.substring(6,8));
    else
      tmpStore = tmpStore.concat("/").concat(WORKDAY.substring(6));

    tmpFile  = new File(tmpStore);
    if (!tmpFile.exists()) tmpFile.mkdir();
    
    if (SUB_LIST != null) {
      for(int i=0;i<SUB_LIST.length;i++) {
        tmpStore = tmpStore.concat("/").concat(SUB_LIST[i]); 
        tmpFile  = new File(tmpStore);
        if (!tmpFile.exists()) tmpFile.mkdir();
      }
    }
    return tmpStore;
  }

  /**
   * Same layout, but SUB_LIST may be a String[] for nested levels or any other object whose
   * toString() names a single extra level.
   */
  public static String CheckSubDirectory(String BASE,String WORKDAY,Object SUB_LIST) throws IOException {
    String tmpStore = BASE.concat("/").concat(WORKDAY.substring(0,4));
    File   tmpFile  = new File(tmpStore);
    if (!tmpFile.exists()) tmpFile.mkdir();
    tmpStore = tmpStore.concat("/").concat(WORKDAY.substring(4,6));
    tmpFile  = new File(tmpStore);
    if (!tmpFile.exists()) tmpFile.mkdir();
    
    if (WORKDAY.length() > 8)
      tmpStore = tmpStore.concat("/").concat(WORKDAY.substring(6,8));
    else
      tmpStore = tmpStore.concat("/").concat(WORKDAY.substring(6));
    
    tmpFile  = new File(tmpStore);
    if (!tmpFile.exists()) tmpFile.mkdir();
    
    if (SUB_LIST != null) {
      if (SUB_LIST instanceof String[]) {
        String[] subList = (String[]) SUB_LIST;
        for(int i=0;i<subList.length;i++) {
          tmpStore = tmpStore.concat("/").concat(subList[i]); 
          tmpFile  = new File(tmpStore);
          if (!tmpFile.exists()) tmpFile.mkdir();
        }
      } else {
        tmpStore = tmpStore.concat("/").concat(SUB_LIST.toString());
        tmpFile  = new File(tmpStore);
        if (!tmpFile.exists()) tmpFile.mkdir();
      }
    }
    return tmpStore;
  }
  
  /**
   * Treats the text after the last '/' as a file name and creates each missing directory before
   * it, starting after the first '/'. For '/data/out/f.txt' it ensures '/data' and then
   * '/data/out'. It returns false at the first mkdir that fails, and true for a path with no '/'.
   */
  public static boolean CheckSubDirectory(String BASE) throws IOException {
    String __TARGET__ = BASE.replace('\\','/');
    int idx1 = __TARGET__.indexOf("/");
    if (idx1 < 0) return true;
    int idx2= idx1+1; 
    for(;;) {
      idx1 = __TARGET__.indexOf("/",idx2);
      if (idx1 < 0) break;
      File tmpFile = new File(BASE.substring(0,idx1));
      if (!tmpFile.exists()) {
        if (!tmpFile.mkdir()) return false;
      }
      idx2= idx1+1;
    }
    return true;
  }
}
