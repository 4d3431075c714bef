package system.Xml;

// Stand-in for the report server runtime's .NET-style XmlElement: the XmlNode of an element.

import org.w3c.dom.Node;

public class XmlElement extends XmlNode
{
    XmlElement(Node node)
    {
        super(node);
    }
}
