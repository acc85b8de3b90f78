/*
 * Tests StAXtoDOM.getElement from three starting positions: at document start it builds a whole
 * Document, keeping the leading comment and placing elements in the export namespace though the
 * input has none; at an element start it copies just that element and leaves the reader on the
 * following event; at an end element it throws. The last case checks that CDATA events keep their
 * text.
 */
package org.bravefen.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.lang.reflect.Proxy;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.XMLEvent;
import javax.xml.stream.util.EventReaderDelegate;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class StAXtoDOMTest {

    private static XMLEventReader reader(String xml) throws Exception {
        return XMLInputFactory.newInstance().createXMLEventReader(new StringReader(xml));
    }

    @Test
    void buildsDocumentOrOneElement() throws Exception {
        Document doc = StAXtoDOM.getElement(reader("<!--c--><a><b x='1'>t</b></a>"));
        assertEquals(Node.COMMENT_NODE, doc.getFirstChild().getNodeType());
        Element root = doc.getDocumentElement();
        assertEquals("http://www.example.org/export", root.getNamespaceURI());
        assertEquals("a", root.getLocalName());
        Element b = (Element) root.getFirstChild();
        assertEquals("b", b.getLocalName());
        assertEquals("1", b.getAttribute("x"));
        assertEquals("t", b.getTextContent());

        XMLEventReader reader = reader("<a><b>t</b><c/></a>");
        // These two calls consume the document start and the start of a, so the reader stands at
        // b.
        reader.nextEvent();
        reader.nextEvent();
        assertEquals("b", StAXtoDOM.getElement(reader).getDocumentElement().getLocalName());
        assertEquals("c", reader.peek().asStartElement().getName().getLocalPart());
        // Consumes the start of c, leaving its end element as the next event.
        reader.nextEvent();
        assertThrows(UnsupportedOperationException.class, () -> StAXtoDOM.getElement(reader));

        // Some StAX parsers report a CDATA section as a CDATA event; the JDK's reports CHARACTERS.
        XMLEventReader cdata = new EventReaderDelegate(reader("<a><![CDATA[x<y]]></a>")) {
            @Override
            public XMLEvent peek() throws XMLStreamException {
                XMLEvent event = super.peek();
                // Only peek is wrapped, so events taken with nextEvent keep their CHARACTERS type;
                // the proxy changes nothing but getEventType.
                return event == null || !event.isCharacters() ? event : (XMLEvent) Proxy.newProxyInstance(
                        Characters.class.getClassLoader(), new Class[] { Characters.class },
                        (proxy, method, args) -> method.getName().equals("getEventType") ? XMLEvent.CDATA : method.invoke(event, args));
            }
        };
        assertEquals("x<y", StAXtoDOM.getElement(cdata).getDocumentElement().getTextContent());
    }
}
