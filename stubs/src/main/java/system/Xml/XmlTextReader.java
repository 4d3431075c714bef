package system.Xml;

// Stand-in for the report server runtime's .NET-style XmlTextReader: a forward-only reader over an
// XML file, one node (start element, text, end element) at a time, and the current element's attributes.

import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class XmlTextReader
{
    private final InputStream input;
    private final XMLStreamReader reader;
    // The current attribute, or -1 when the reader is on the node itself
    private int attribute = -1;

    public XmlTextReader(String fileName) throws Exception
    {
        input = new FileInputStream(fileName);
        reader = XMLInputFactory.newInstance().createXMLStreamReader(input);
    }

    // Goes to the next node; false at the end of the document.
    public boolean Read() throws XMLStreamException
    {
        attribute = -1;
        return reader.hasNext() && reader.next() != XMLStreamConstants.END_DOCUMENT;
    }

    // Leaves the reader on the next element of that name.
    public boolean ReadToDescendant(String name) throws XMLStreamException
    {
        while (Read())
            if (reader.isStartElement() && reader.getLocalName().equals(name))
                return true;
        return false;
    }

    public boolean get_HasAttributes()
    {
        return get_AttributeCount() > 0;
    }

    public int get_AttributeCount()
    {
        return reader.isStartElement() ? reader.getAttributeCount() : 0;
    }

    // From the element to its first attribute, then to the next; false after the last.
    public boolean MoveToNextAttribute()
    {
        if (attribute + 1 >= get_AttributeCount())
            return false;
        attribute++;
        return true;
    }

    public boolean MoveToElement()
    {
        boolean onAttribute = attribute >= 0;
        attribute = -1;
        return onAttribute;
    }

    public String get_Name()
    {
        if (attribute >= 0)
            return reader.getAttributeLocalName(attribute);
        return reader.hasName() ? reader.getLocalName() : "";
    }

    public String get_Value()
    {
        if (attribute >= 0)
            return reader.getAttributeValue(attribute);
        return reader.hasText() ? reader.getText() : "";
    }

    public void Close() throws Exception
    {
        reader.close();
        input.close();
    }
}
