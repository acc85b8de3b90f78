/*
 * Reads bio data exchange XML with StAX, one element at a time. Each entry point builds two event
 * readers over one stream: the raw reader feeds JAXB and the DOM conversion, and a filtered view
 * over it yields only start elements and is used to find the next element of interest.
 * parseMetaData unmarshals the first metaData element. extractSamples turns each sample element
 * into a DOM, unmarshals it to a SampleType, resolves the recorder and determiner id lists through
 * XPath against a caller-supplied person map, and passes each sample to a callback. validate
 * checks a stream against an XSD file instead of reading data.
 */
package de.lordarel.bde.xml.reader;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.EventFilter;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.torvovan.bde.model.BioDataExchangeType;
import org.torvovan.bde.model.MetaDataType;
import org.torvovan.bde.model.OccurrenceType;
import org.torvovan.bde.model.PersonType;
import org.torvovan.bde.model.SampleType;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.bravefen.utils.StAXtoDOM;

/**
 * This class offers streaming access to reading samples from an xml stream.
 *
 */
public class StreamingXMLReader {

    private static final Logger LOGGER = LoggerFactory.getLogger(StreamingXMLReader.class);


    /**
     * Builds a reader that does not resolve external entities and wraps it in a start-element
     * filter before delegating. The result is the first element whose local name is metaData, at
     * any depth below the root.
     */
    public static MetaDataType parseMetaData(Reader xml) throws XMLStreamException, JAXBException {
        EventFilter startElementFilter = (XMLEvent event) -> event.isStartElement();

        XMLInputFactory staxFactory = XMLInputFactory.newInstance();
        staxFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        XMLEventReader staxReader = staxFactory.createXMLEventReader(xml);
        // The filtered reader reads through staxReader, so advancing it also advances the raw
        // reader.
        XMLEventReader staxFiltRd = staxFactory.createFilteredReader(staxReader, startElementFilter);
        return extractMetaData(staxReader, staxFiltRd);
    }

    /**
     * Expects both readers before the root element. It throws NoMetaDataException if the stream
     * ends without metaData, and ImportException for any read, cast or unmarshal error.
     */
    protected static MetaDataType extractMetaData(XMLEventReader staxReader, XMLEventReader staxFiltRd) {
        try {
            staxFiltRd.nextEvent(); // Start-Element vom XML Dokument ueberspringen

            JAXBContext jaxbContext = JAXBContext.newInstance("org.torvovan.bde.model");
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();

            while ( staxFiltRd.peek() != null ) { // Solange es noch StartElemente gibt
                // The code relies on the raw reader now being at the same start element that the
                // filtered peek found. Peeking leaves that element in place for the unmarshaller,
                // and asStartElement throws if the event is anything else, which ends in
                // ImportException.
                XMLEvent event = staxReader.peek();

                if(event.asStartElement().getName().getLocalPart().equals("metaData")){
                    // Unmarshalling from the event reader consumes the whole metaData subtree. A
                    // result that is not a MetaDataType fails the cast and also surfaces as
                    // ImportException.
                    return (MetaDataType) unmarshaller.unmarshal(staxReader); // Objekt direkt aus dem Stream
                } else {
                    // Every other start element, nested ones included, is logged and stepped over
                    // one at a time.
                    LOGGER.info("skiping " + event.asStartElement().getName().getLocalPart());
                }
                staxFiltRd.nextEvent();
            }
        } catch (Exception e) {
            String message = "Failure processing xml.";
            LOGGER.error(message, e);
            throw new ImportException(message, e);
        }

        // Reached only when no start element is left and none of them was metaData.
        throw new NoMetaDataException();
    }

    /**
     * Returns how many sample elements were passed to the callback. Ids in recorders and
     * determiners are looked up in personMap; an id that is not there is logged and dropped.
     */
    public static long extractSamples(Reader xml, FoundSample callback, Map<String,PersonType> personMap ) throws XMLStreamException, JAXBException, XPathExpressionException {
        EventFilter startElementFilter = (XMLEvent event) -> event.isStartElement();

        XMLInputFactory staxFactory = XMLInputFactory.newInstance();
        staxFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        XMLEventReader staxReader = staxFactory.createXMLEventReader(xml);
        XMLEventReader staxFiltRd = staxFactory.createFilteredReader(staxReader, startElementFilter);

        // Consumes the root start element so the loop sees only its descendants; an input without
        // any element makes this call throw.
        staxFiltRd.nextEvent(); // Start-Element vom XML Dokument ueberspringen

        return extractSamples(callback, staxReader, staxFiltRd, personMap);
    }

    /**
     * Expects both readers past the root. The loop ends when the filtered reader finds no further
     * start element. Sample start elements are read into a DOM from the raw reader, and every
     * other start element is consumed and skipped. The loop moves past a sample only through
     * StAXtoDOM.getElement, so that call must consume the element from staxReader.
     */
    protected static long extractSamples(FoundSample callback, XMLEventReader staxReader, XMLEventReader staxFiltRd, Map<String,PersonType> personMap) throws JAXBException, XMLStreamException, XPathExpressionException {
        long anzahlElem = 0;
        // Created once per call and reused for every sample in the stream.
        JAXBContext jaxbContext = JAXBContext.newInstance(BioDataExchangeType.class);
        Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();

        while (staxFiltRd.peek() != null) { // Solange es noch StartElemente gibt
            XMLEvent event = staxFiltRd.peek();

            if (event.asStartElement().getName().getLocalPart().equals("sample")) {
                Document doc = StAXtoDOM.getElement(staxReader);
                if ( LOGGER.isDebugEnabled()) {
                    log(doc);
                }

                // Unmarshalling with a declared type yields a JAXBElement, whose value is taken as
                // the sample when it is not null.
                Object element = unmarshaller.unmarshal(doc, SampleType.class);
                if (element instanceof JAXBElement) {
                    if (((JAXBElement)element).getValue() != null) {
                        element = ((JAXBElement)element).getValue();
                    }
                }
                SampleType sample = (SampleType) element;

                // Resolves the ns1 prefix used by the recorder and determiner XPath expressions.
                // Any prefix other than ns1 or ns2 resolves to null.
                NamespaceContext ctx = new NamespaceContext() {
                    public String getNamespaceURI(String prefix) {
                        String uri;
                        if (prefix.equals("ns1"))
                            uri = "http://www.example.org/export";
                        else if (prefix.equals("ns2"))
                            uri = "http://www.ns2.example/sales-format";
                        else
                            uri = null;
                        return uri;
                    }

                    // Dummy implementation - not used!
                    public Iterator getPrefixes(String val) {
                        return null;
                    }

                    // Dummy implementation - not used!
                    public String getPrefix(String uri) {
                        return null;
                    }
                };
                // The recorders text is read from the DOM rather than from the unmarshalled
                // sample. The matching PersonType objects are appended to the sample's recorders
                // list.
                addPersonTypeToList(personMap, extractRecorders(doc, ctx), sample.getRecorders());

                for (OccurrenceType occurrence : sample.getOccurrences().getOccurrence()) {
                    // XPath positions start at 1, so the list index is shifted: the first
                    // occurrence, at index 0, reads occurrence[1]/ns1:determiners.
                    addPersonTypeToList(personMap, extractDeterminer(doc, ctx, sample.getOccurrences().getOccurrence().indexOf(occurrence) + 1), occurrence.getDeterminers());
                }

                // The callback sees the sample only after its person lists are filled in.
                callback.processSample(sample);
                anzahlElem++;
            } else {
                staxFiltRd.next();
            }
        }

        return anzahlElem;
    }

    /**
     * Splits on single spaces and trims each token. Example: "p1  p2" yields p1, an empty token
     * that is ignored, and p2. A missing element gives an empty string, which adds nothing. Ids
     * absent from personMap are logged and left out, so the list can hold fewer persons than there
     * are ids.
     */
    private static void addPersonTypeToList(Map<String,PersonType> personMap, String persons, List<Object> list) {
        for (String personId : persons.split(" ")) {
            if (StringUtils.isNotBlank(personId.trim())) {
                PersonType person = personMap.get(personId.trim());
                if (person != null) {
                    list.add(person);
                } else {
                    LOGGER.error("No person found for id: " + personId.trim());
                }
            }
        }
    }

    /**
     * Evaluating as a string yields the text of the first matching determiners node, or an empty
     * string if none matches. The expression is compiled anew for each occurrence.
     */
    protected static String extractDeterminer(Document doc, NamespaceContext ctx, int occurrenceIndex) throws XPathExpressionException {
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(ctx);
        XPathExpression exprDeterminers = xpath.compile("//ns1:sample/ns1:occurrences/ns1:occurrence[" + occurrenceIndex + "]/ns1:determiners");
        String determiners = (String) exprDeterminers.evaluate(doc, XPathConstants.STRING);
        return determiners.trim();
    }

    /**
     * Same string evaluation for the sample's recorders. Several ids come back as one
     * space-separated string for addPersonTypeToList.
     */
    protected static String extractRecorders(Document doc, NamespaceContext ctx) throws XPathExpressionException {
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(ctx);
        XPathExpression exprRecorders = xpath.compile("//ns1:sample/ns1:recorders");
        String recorders = (String) exprRecorders.evaluate(doc, XPathConstants.STRING);
        return recorders.trim();
    }

    /**
     * Receives each built sample in document order, one call per sample element.
     */
    @FunctionalInterface
    public interface FoundSample {
        void processSample(SampleType object);
    }


    /**
     * Serialises the DOM without an XML declaration at debug level. Any transformer failure is
     * logged at debug and swallowed, so a logging failure does not stop reading.
     */
    public static void log(Document doc) {
        try {
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            DOMSource domSource = new DOMSource(doc);
            transformer.transform(domSource, new StreamResult(writer));
            LOGGER.debug(writer.getBuffer().toString());
        } catch (Exception e) {
            LOGGER.debug("Failure debuging DOM object.", e);
        }

    }

    /**
     * Loads the schema from the file path in xsdSchema and checks the whole stream against it. An
     * invalid document raises SAXException, and success returns nothing.
     */
    public static void validate(String xsdSchema, Reader xml) throws SAXException, IOException {
        // create a SchemaFactory capable of understanding WXS schemas
        SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

        // load a WXS schema, represented by a Schema instance
        Schema schema = factory.newSchema(new File(xsdSchema));

        // create a Validator instance, which can be used to validate an instance document
        Validator validator = schema.newValidator();
        // neither an external DTD nor external entities of the document are read
        validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");

        // validate the xml stream
        validator.validate(new StreamSource(xml));
    }
}
