/*
 * Loads named SQL from an XML file into two static maps keyed "group.name", one for single queries
 * and one for ordered statement lists. load parses into new maps and swaps them in only after the
 * whole file has been read, so a parse error leaves the previous queries in place. Before the
 * first load both lookups return null.
 */
package pluto.config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The queries of conf/sql.xml: a &lt;query&gt; by group and name, or the &lt;statement&gt;s of a
 * &lt;multi-query&gt;. Groups of the same name are merged.
 */
public class SqlManager
{
  private static Map<String, String> QUERIES = new HashMap<String, String>();
  private static Map<String, List<String>> MULTI_QUERIES = new HashMap<String, List<String>>();

  public static void load(String xmlPath) throws Exception
  {
    Map<String, String> queries = new HashMap<String, String>();
    Map<String, List<String>> multiQueries = new HashMap<String, List<String>>();
    NodeList groups = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xmlPath)).getElementsByTagName("group");
    for (int i = 0; i < groups.getLength(); i++)
    {
      Element group = (Element) groups.item(i);
      String groupName = group.getAttribute("name");
      // getElementsByTagName searches all descendants of the group, not only its direct children.
      NodeList list = group.getElementsByTagName("query");
      for (int j = 0; j < list.getLength(); j++)
      {
        Element query = (Element) list.item(j);
        // Text is trimmed; a later query with the same group and name replaces an earlier one, and
        // the shared key is how same-named groups merge.
        queries.put(groupName + "." + query.getAttribute("name"), query.getTextContent().trim());
      }
      list = group.getElementsByTagName("multi-query");
      for (int j = 0; j < list.getLength(); j++)
      {
        Element multiQuery = (Element) list.item(j);
        List<String> statements = new ArrayList<String>();
        NodeList statementList = multiQuery.getElementsByTagName("statement");
        for (int k = 0; k < statementList.getLength(); k++)
        {
          // Statements keep document order.
          statements.add(statementList.item(k).getTextContent().trim());
        }
        multiQueries.put(groupName + "." + multiQuery.getAttribute("name"), statements);
      }
    }
    // Swapped in last so lookups never see a half-loaded set.
    QUERIES = queries;
    MULTI_QUERIES = multiQueries;
  }

  /**
   * getQuery and getMultiQuery give null when the file holds no such query.
   */
  public static String getQuery(String group, String name)
  {
    return QUERIES.get(group + "." + name);
  }

  public static List<String> getMultiQuery(String group, String name)
  {
    return MULTI_QUERIES.get(group + "." + name);
  }
}
