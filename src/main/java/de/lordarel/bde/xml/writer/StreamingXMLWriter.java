/*
 * Writes a bio data exchange XML document to an output stream through a StAX stream writer. The
 * constructor wraps a UTF-8 writer in a dynamic proxy driven by PrettyPrintHandler, and every
 * later write goes through that proxy. writeDocument emits, in order, the root with its
 * namespaces, the metadata, a samples element filled from the iterator, and the closing tags. All
 * steps share the one writer and must run in that order to keep the elements balanced. Each sample
 * is first offered to the SkipHandler, and a sample that fails to marshal is logged and left out
 * rather than aborting the document.
 */
package de.lordarel.bde.xml.writer;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Proxy;
import java.util.Iterator;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlSchema;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.dom.DOMResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.torvovan.bde.model.BioDataExchangeType;
import org.torvovan.bde.model.MetaDataType;
import org.torvovan.bde.model.PersonType;
import org.torvovan.bde.model.SampleType;

/**
 * Writer that streams Biodata samples into an OutputStream.
 *
 */
public class StreamingXMLWriter {

    private static final Logger LOGGER = LoggerFactory.getLogger(StreamingXMLWriter.class);

    /**
     * Used for both the OutputStreamWriter and the XML declaration, so the declared and actual
     * encodings agree.
     */
    private final String charEnc = "UTF-8";

    private OutputStream outputStream;

    private XMLStreamWriter xmlStreamWriter;

    private MetaDataType metaData;

    private Iterator<SampleType> sampleIterator;

    /**
     * Only the four-argument constructor replaces this default, which skips nothing.
     */
    private SkipHandler skipHandler = new AcceptAllSkipHandler();

    /**
     * Constructor with additional {@link SkipHandler}.
     * @param outputStream
     * @param metaData
     * @param sampleIterator
     * @param skipHandler
     * @throws XMLStreamException
     * @throws FactoryConfigurationError
     */
    public StreamingXMLWriter(OutputStream outputStream, MetaDataType metaData, Iterator<SampleType> sampleIterator, SkipHandler skipHandler) throws XMLStreamException, FactoryConfigurationError {
        // The three-argument constructor builds the writer first; only the handler is swapped
        // afterwards.
        this(outputStream, metaData, sampleIterator);
        this.skipHandler = skipHandler;
    }

    /**
     * Constructor with default {@link AcceptAllSkipHandler} (will accept all samples to marshall).
     * @param outputStream
     * @param metaData
     * @param sampleIterator
     * @throws XMLStreamException
     * @throws FactoryConfigurationError
     */
    public StreamingXMLWriter(OutputStream outputStream, MetaDataType metaData, Iterator<SampleType> sampleIterator) throws XMLStreamException, FactoryConfigurationError {
        this.outputStream = outputStream;
        this.metaData = metaData;
        this.sampleIterator = sampleIterator;
        try {
            // The UnsupportedEncodingException from OutputStreamWriter is rethrown as
            // XMLStreamException, matching the declared exceptions.
            XMLStreamWriter streamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(new OutputStreamWriter(outputStream, charEnc));
            PrettyPrintHandler handler = new PrettyPrintHandler(streamWriter);
            // Every call on xmlStreamWriter goes to the handler, which holds the real writer, so
            // the output layout depends on that handler.
            this.xmlStreamWriter = (XMLStreamWriter) Proxy.newProxyInstance(XMLStreamWriter.class.getClassLoader(), new Class[]{ XMLStreamWriter.class }, handler);
        } catch (UnsupportedEncodingException e) {
            throw new XMLStreamException(e);
        }
    }

    /**
     * Method that initiates the streaming.
     * @throws XMLStreamException
     * @throws JAXBException
     */
    public void writeDocument() throws XMLStreamException, JAXBException {
        // Each step assumes the elements opened by the steps before it are still open.
        writeDocStart();
        writeDocMetaData();
        writeSamples();
        writeDocEnd();
    }

    /**
     * Method that writes the document start and the opening <bioDataExchange> element.
     * @throws XMLStreamException
     */
    protected void writeDocStart() throws XMLStreamException {
        xmlStreamWriter.writeStartDocument(charEnc, null);
        Package pkg = BioDataExchangeType.class.getPackage();
        // Taking the namespace from the model package's XmlSchema annotation keeps the root's
        // default namespace in line with the JAXB model. That annotation must be present, since
        // getAnnotation returns null otherwise.
        String namespace = pkg.getAnnotation(XmlSchema.class).namespace();
        xmlStreamWriter.writeStartElement("bioDataExchange");
        // Binds the default namespace in the root's scope for the elements that follow.
        // writeDefaultNamespace then emits the xmlns attribute on the root.
        xmlStreamWriter.setDefaultNamespace(namespace);
        xmlStreamWriter.writeDefaultNamespace(namespace);
        xmlStreamWriter.writeNamespace("xsi","http://www.w3.org/2001/XMLSchema-instance");
        xmlStreamWriter.writeAttribute("xsi:schemaLocation",namespace + " http://www.multibasecs.de/xml/MBCS_XML_FloraMV_V1.0.xsd");
    }

    protected void writeDocMetaData() throws XMLStreamException, JAXBException {
        JAXBContext jaxbContext = JAXBContext.newInstance(MetaDataType.class);
        Marshaller marshaller = jaxbContext.createMarshaller();
        // As a fragment, the marshaller writes only the metaData element into the open root,
        // without starting or ending a document on the writer.
        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE); //to ignore xml declaration tag
        marshaller.marshal(metaData, xmlStreamWriter);
    }

    protected void writeSamples() throws XMLStreamException, JAXBException {
        xmlStreamWriter.writeStartElement("samples");

        // PersonType is listed so that person objects held in the samples' lists can be
        // marshalled.
        JAXBContext jaxbContext = JAXBContext.newInstance(SampleType.class, PersonType.class);
        Marshaller marshaller = jaxbContext.createMarshaller();

        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE); //to ignore xml declaration tag

        while (sampleIterator.hasNext()) {
            SampleType sample = sampleIterator.next();
            try {
                if (!skipHandler.skip(sample)) {
                    LOGGER.debug("marshalling: " + sample);
                    // A sample that fails throws here, before any of it reaches the stream.
                    marshaller.marshal(sample, new DOMResult());
                    marshaller.marshal(sample, xmlStreamWriter);
                }
            } catch (Exception e) {
                LOGGER.error("Something went wrong, skipping sample {}", sample, e);
            }
        }

        // Closes samples; the root stays open for writeDocEnd.
        xmlStreamWriter.writeEndElement();
    }

    protected void writeDocEnd() throws XMLStreamException {
        // Closes the root; writeEndDocument also closes any start tags still open.
        xmlStreamWriter.writeEndElement();
        xmlStreamWriter.writeEndDocument();
        // The newline is written after the document end, so the output ends with a line break.
        xmlStreamWriter.writeCharacters("\n");
        // The OutputStream is not closed here; closing it stays with the caller.
        xmlStreamWriter.flush();
    }

    /**
     * Pushes buffered output at any point in the document without closing anything.
     */
    public void flush() throws XMLStreamException {
        xmlStreamWriter.flush();
    }

    /**
     * Returns the handler in use, so callers can read its failures after writing.
     */
    public SkipHandler getSkipHandler() {
        return this.skipHandler;
    }
}
