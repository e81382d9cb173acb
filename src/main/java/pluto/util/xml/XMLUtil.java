package pluto.util.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtil
{
  /**
   * The attribute of the first child element with the given name; "" when that element or the
   * attribute is missing.
   */
  public static String getSubElementAttribute(Element parent, String name, String attribute)
  {
    NodeList children = parent.getChildNodes();
    for (int i = 0; i < children.getLength(); i++)
    {
      Node node = children.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name))
      {
        return ((Element) node).getAttribute(attribute);
      }
    }
    return "";
  }
}
