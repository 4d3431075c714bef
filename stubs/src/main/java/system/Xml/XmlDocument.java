package system.Xml;

// Stand-in for the report server runtime's .NET-style XmlDocument: an XML text parsed into a DOM.

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlDocument extends XmlNode
{
    public XmlDocument()
    {
        super(null);
    }

    // As with .NET's default, white-space-only text is not kept.
    public void LoadXml(String xml) throws Exception
    {
        node = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        NodeList blanks = (NodeList) XPathFactory.newInstance().newXPath()
                .evaluate("//text()[normalize-space(.) = '']", node, XPathConstants.NODESET);
        for (int i = 0; i < blanks.getLength(); i++)
        {
            Node blank = blanks.item(i);
            blank.getParentNode().removeChild(blank);
        }
    }
}
