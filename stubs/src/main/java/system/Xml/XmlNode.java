package system.Xml;

// Stand-in for the report server runtime's .NET-style XmlNode: a DOM node with XPath 1.0 look-ups.

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlNode
{
    Node node;

    XmlNode(Node node)
    {
        this.node = node;
    }

    // Element nodes come back as XmlElement, as in .NET, so that callers can cast them.
    static XmlNode wrap(Node node)
    {
        if (node == null)
            return null;
        return node instanceof Element ? new XmlElement(node) : new XmlNode(node);
    }

    public String get_Name()
    {
        return node.getNodeName();
    }

    public String get_Value()
    {
        return node.getNodeValue();
    }

    public XmlAttributeCollection get_Attributes()
    {
        return node.getAttributes() == null ? null : new XmlAttributeCollection(node.getAttributes());
    }

    public XmlNode get_ParentNode()
    {
        return wrap(node.getParentNode());
    }

    public XmlNode getParentNode()
    {
        return get_ParentNode();
    }

    public XmlNodeList get_ChildNodes()
    {
        return new XmlNodeList(node.getChildNodes());
    }

    // The first node, in document order, that the XPath 1.0 expression selects from this node, or null.
    public XmlNode SelectSingleNode(String xpath)
    {
        try
        {
            return wrap((Node) XPathFactory.newInstance().newXPath().evaluate(xpath, node, XPathConstants.NODE));
        }
        catch (XPathExpressionException e)
        {
            throw new IllegalArgumentException("Invalid XPath expression: " + xpath, e);
        }
    }
}
