package system.Xml;

// Stand-in for the report server runtime's .NET-style XmlAttributeCollection: an element's attributes.

import org.w3c.dom.NamedNodeMap;

public class XmlAttributeCollection
{
    private final NamedNodeMap attributes;

    XmlAttributeCollection(NamedNodeMap attributes)
    {
        this.attributes = attributes;
    }

    // The attribute as a node, or null where the element has none of that name.
    public XmlNode GetNamedItem(String name)
    {
        return XmlNode.wrap(attributes.getNamedItem(name));
    }
}
