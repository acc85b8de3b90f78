/*
 * Copies one element, or a whole document, from a StAX event stream into a new DOM Document.
 * getElement peeks at the first event and hands off to buildDOM, which loops over peeked events
 * and passes each to a builder; buildElement and buildDOM call each other, one level per nested
 * element. Each builder consumes its own event with nextEvent, while buildDOM leaves end events
 * unconsumed so that buildElement or the START_DOCUMENT case consumes them after the nested call
 * returns. Every element is recreated in the fixed URI namespace under its local name.
 */
package org.bravefen.utils;

import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.Comment;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.ProcessingInstruction;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class StAXtoDOM {

  /**
   * Namespace given to every created element; also set as the document URI, unless a
   * START_DOCUMENT event later replaces it with its system id.
   */
  private final static String URI = "http://www.example.org/export";
  private final static Logger LOGGER = LoggerFactory.getLogger(StAXtoDOM.class);

  /**
   * Builds a DOM document from the next element of the XMLEventReader.
   *
   * @param reader reader positioned at a start document or start element event
   * @return the built document
   */
  public static Document getElement(XMLEventReader reader) {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    Document doc = null;
    try {
      DocumentBuilder builder = dbf.newDocumentBuilder();
      doc = builder.newDocument();
    } catch (ParserConfigurationException ex) {
      // Configuration failures and stream errors come out as unchecked
      // UnsupportedOperationException, so callers need not handle checked exceptions.
      throw new UnsupportedOperationException(ex);
    }

    try {
      // Peeks rather than reads so the chosen builder still sees the start event and consumes it
      // itself.
      XMLEvent event = reader.peek();
      if (event.getEventType() == XMLEvent.START_DOCUMENT || event.getEventType() == XMLEvent.START_ELEMENT) {
        doc.setDocumentURI(URI);
        if (event.getEventType() == XMLEvent.START_DOCUMENT) {
          buildDOM(doc, doc, reader, 0);
        } else {
          buildElement(doc, doc, reader, 0);
        }
        return doc;
      } else {
        throw new UnsupportedOperationException("Must be a start document.");
      }
    } catch (XMLStreamException ex) {
      throw new UnsupportedOperationException(ex);
    }
  }

  private static void buildDOM(Document doc, Node node, XMLEventReader reader, int deep) throws XMLStreamException {
    while (reader.hasNext()) {
      // At depth 1 an end element ends the loop before the switch; like the END_ELEMENT case, it
      // stays unconsumed for the caller.
      if (reader.peek().getEventType() == XMLEvent.END_ELEMENT && deep == 1) {
        break;
      }
      XMLEvent event = reader.peek();
      switch (event.getEventType()) {
        case XMLEvent.START_DOCUMENT:
          doc.setDocumentURI(((StartDocument) event).getSystemId());
          // Consumes the start document, builds its content into the same node, then consumes the
          // event that stopped the nested call.
          reader.nextEvent();
          buildDOM(doc, node, reader, deep++);
          reader.nextEvent();
          break;
        case XMLEvent.DTD:
          // DTD events are skipped
          reader.nextEvent();
          break;
        case XMLEvent.START_ELEMENT:
          buildElement(doc, node, reader, deep + 1);
          break;
        case XMLEvent.CHARACTERS:
        case XMLEvent.CDATA:
        case XMLEvent.SPACE:
          buildCharacters(doc, node, reader, deep);
          break;
        case XMLEvent.COMMENT:
          buildComment(doc, node, reader);
          break;
        case XMLEvent.PROCESSING_INSTRUCTION:
          buildPI(doc, node, reader);
          break;
        case XMLEvent.END_ELEMENT:
        case XMLEvent.END_DOCUMENT:
          // Returns without consuming, so buildElement can read the matching end element next.
          return;
        default:
          // Event types not handled above abort the whole build.
          throw new UnsupportedOperationException("Unexpected element type: " + event);
      }
    }
  }

  /**
   * Returns deep spaces for indenting debug output, for example three spaces for deep 3, and an
   * empty string for zero or less.
   */
  private static String space(int deep) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < deep; i++) {
      sb.append(' ');
    }
    return sb.toString();
  }

  private static void buildElement(Document doc, Node node, XMLEventReader reader, int deep) throws XMLStreamException {
    StartElement event = (StartElement) reader.nextEvent();
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(space(deep) + "START_ELEMENT: " + event.getName().getLocalPart() + ", depth: " + deep);
    }
    QName gi = event.getName();
    // The source prefix and namespace are dropped: the element gets the fixed URI and only the
    // local name.
    Element elem = doc.createElementNS(URI, gi.getLocalPart());
    Iterator<Attribute> iter = event.getAttributes();
    while (iter.hasNext()) {
      Attribute attr = iter.next();
      QName aname = attr.getName();
      // Attributes are set by local name with no namespace, so two attributes sharing a local name
      // in different namespaces keep only the last value.
      elem.setAttribute(aname.getLocalPart(), attr.getValue());
    }
    node.appendChild(elem);
    // Children are built one level deeper; buildDOM stops at this element's end event without
    // consuming it.
    buildDOM(doc, elem, reader, deep + 1);
    // Consumes the end element that buildDOM left in place.
    EndElement endElement = reader.nextEvent().asEndElement();
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(space(deep) + "END_ELEMENT: " + endElement.getName().getLocalPart() + ", depth: " + deep);
    }
  }

  private static void buildCharacters(Document doc, Node node, XMLEventReader reader, int deep) throws XMLStreamException {
    Characters event = (Characters) reader.nextEvent();
    Text text = doc.createTextNode(event.getData());
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(space(deep + 1) + event.getData());
    }
    // A Document cannot hold text children, so text outside the root element, such as whitespace
    // in the prolog, is dropped.
    if (node.getNodeType() != Node.DOCUMENT_NODE) {
      node.appendChild(text);
    }
  }

  private static void buildComment(Document doc, Node node, XMLEventReader reader) throws XMLStreamException {
    Comment event = (Comment) reader.nextEvent();
    org.w3c.dom.Comment comment = doc.createComment(event.getText());

    // Unlike text, comments are appended even when node is the Document itself.
    node.appendChild(comment);
  }

  private static void buildPI(Document doc, Node node, XMLEventReader reader) throws XMLStreamException {
    ProcessingInstruction event = (ProcessingInstruction) reader.nextEvent();
    org.w3c.dom.ProcessingInstruction pi = doc.createProcessingInstruction(event.getTarget(), event.getData());
    // Processing instructions are likewise appended at document level too.
    node.appendChild(pi);
  }

}
