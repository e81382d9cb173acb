package venus.spool.common.basic;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The spool files of one spool run, kept in an XML file whose path the campaign row holds in
 * SPOOL_CONF. The file looks like this (UTF-8):
 * <pre>
 * &lt;spool-info post-id="P1"&gt;
 *   &lt;file path="/abs/dir/P1_real_one_20240101120000000.spool"/&gt;
 * &lt;/spool-info&gt;
 * </pre>
 * Each path is absolute; a spool file is UTF-8 text with one SpoolAnalyzer line per line. A run
 * that spooled no target lists no file.
 */
public class SpoolInfo
{
  protected String POST_ID = null;

  protected String SPOOL_INFO_PATH = null;

  protected List<String> SPOOL_FILES = new ArrayList<String>();

  public SpoolInfo(String postId, String spoolInfoPath)
  {
    POST_ID = postId;
    SPOOL_INFO_PATH = spoolInfoPath;
  }

  public static SpoolInfo XmlToSpoolInfo(String path) throws Exception
  {
    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getDocumentElement();
    SpoolInfo info = new SpoolInfo(root.getAttribute("post-id"), path);
    NodeList files = root.getElementsByTagName("file");
    for (int i = 0; i < files.getLength(); i++)
    {
      info.addSpoolFile(((Element) files.item(i)).getAttribute("path"));
    }
    return info;
  }

  /**
   * Writes the XML file to getSpoolInfoPath(), making its directory when missing.
   */
  public void save() throws Exception
  {
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element root = doc.createElement("spool-info");
    root.setAttribute("post-id", POST_ID);
    doc.appendChild(root);
    for (String path : SPOOL_FILES)
    {
      Element file = doc.createElement("file");
      file.setAttribute("path", path);
      root.appendChild(file);
    }
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    File target = new File(SPOOL_INFO_PATH);
    target.getAbsoluteFile().getParentFile().mkdirs();
    transformer.transform(new DOMSource(doc), new StreamResult(target));
  }

  public void addSpoolFile(String path)
  {
    SPOOL_FILES.add(path);
  }

  public String getPostID()
  {
    return POST_ID;
  }

  public List<String> getSpoolFilesInfo()
  {
    return SPOOL_FILES;
  }

  public String getSpoolInfoPath()
  {
    return SPOOL_INFO_PATH;
  }
}
