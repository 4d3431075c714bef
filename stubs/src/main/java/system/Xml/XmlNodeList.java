package system.Xml;

// Stand-in for the report server runtime's .NET-style XmlNodeList: a node's children.

import org.w3c.dom.NodeList;

public class XmlNodeList
{
    private final NodeList nodes;

    XmlNodeList(NodeList nodes)
    {
        this.nodes = nodes;
    }

    public int get_Count()
    {
        return nodes.getLength();
    }

    public XmlNode Item(int index)
    {
        return XmlNode.wrap(nodes.item(index));
    }
}
