package org.bravefen.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;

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
        reader.nextEvent();
        reader.nextEvent();
        assertEquals("b", StAXtoDOM.getElement(reader).getDocumentElement().getLocalName());
        assertEquals("c", reader.peek().asStartElement().getName().getLocalPart());
        reader.nextEvent();
        assertThrows(UnsupportedOperationException.class, () -> StAXtoDOM.getElement(reader));
    }
}
