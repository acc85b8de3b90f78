/*
 * Tests StreamingXMLReader on one inline document: parseMetaData must return the persons in
 * document order and raise distinct exceptions for missing and for malformed metadata,
 * extractSamples must stream every sample, also one nested in a group element, with person ids
 * resolved through the metadata map, and validate must reject documents refused by the schema or
 * by the parser settings.
 */
package de.lordarel.bde.xml.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.torvovan.bde.model.PersonType;
import org.torvovan.bde.model.SampleType;
import org.xml.sax.SAXException;

class StreamingXMLReaderTest {

    /**
     * Holds three persons and two samples; the first names an undeclared recorder ghost and has
     * two occurrences, the second sits inside group and refers to no persons at all.
     */
    private static final String XML = "<?xml version='1.0' encoding='UTF-8'?>"
            + "<bioDataExchange xmlns='http://www.example.org/export'>"
            + "<metaData><person id='p1'/><person id='p2'/><person id='p3'/></metaData>"
            + "<samples>"
            + "<sample><date>2024-05-01T10:00:00+02:00</date><recorders>p2 p1 ghost</recorders>"
            + "<occurrences><occurrence><determiners>p1</determiners></occurrence>"
            + "<occurrence><determiners>p3 p2</determiners></occurrence></occurrences></sample>"
            + "<group><sample><date>2024-05-02T11:30:00Z</date>"
            + "<occurrences><occurrence/></occurrences></sample></group>"
            + "</samples></bioDataExchange>";

    @Test
    void parsesMetaData() throws Exception {
        List<PersonType> persons = StreamingXMLReader.parseMetaData(new StringReader(XML)).getPerson();
        assertEquals(List.of("p1", "p2", "p3"), persons.stream().map(PersonType::getId).collect(Collectors.toList()));

        // This input has no metaData element and no namespace and must give NoMetaDataException;
        // the next one has an unclosed person element and must give ImportException.
        assertThrows(NoMetaDataException.class, () -> StreamingXMLReader.parseMetaData(
                new StringReader("<bioDataExchange><samples/></bioDataExchange>")));
        assertThrows(ImportException.class, () -> StreamingXMLReader.parseMetaData(
                new StringReader("<bioDataExchange xmlns='http://www.example.org/export'><metaData><person id='p1'></metaData>")));
    }

    @Test
    void streamsSamplesWithResolvedPersons() throws Exception {
        Map<String, PersonType> personMap = StreamingXMLReader.parseMetaData(new StringReader(XML)).getPerson()
                .stream().collect(Collectors.toMap(PersonType::getId, Function.identity()));
        List<SampleType> samples = new ArrayList<>();

        // A count of 2 shows that the sample inside group is found too.
        long count = StreamingXMLReader.extractSamples(new StringReader(XML), samples::add, personMap);

        assertEquals(2, count);
        SampleType first = samples.get(0);
        assertEquals(OffsetDateTime.parse("2024-05-01T10:00:00+02:00"), first.getDate());
        // Recorders come back as the mapped PersonType objects in document order, p2 then p1;
        // ghost, absent from the map, is expected to be left out.
        assertEquals(List.of(personMap.get("p2"), personMap.get("p1")), first.getRecorders());
        assertEquals(List.of(personMap.get("p1")), first.getOccurrences().getOccurrence().get(0).getDeterminers());
        assertEquals(List.of(personMap.get("p3"), personMap.get("p2")), first.getOccurrences().getOccurrence().get(1).getDeterminers());
        assertEquals(OffsetDateTime.parse("2024-05-02T11:30:00Z"), samples.get(1).getDate());
    }

    @Test
    void validationRefusesUnknownPersonAndExternalDtd(@TempDir Path dir) throws Exception {
        // The recorder id nobody is not declared as a person, which the schema is expected to
        // reject.
        String xml = "<bioDataExchange xmlns='http://www.example.org/export'>"
                + "<metaData><person id='p1'/></metaData><samples><sample><date>2024-05-01T10:00:00Z</date>"
                + "<recorders>p1 nobody</recorders><occurrences><occurrence/></occurrences></sample></samples>"
                + "</bioDataExchange>";
        assertThrows(SAXException.class,
                () -> StreamingXMLReader.validate("src/main/xsd/bioDataExchange.xsd", new StringReader(xml)));

        Path dtd = Files.writeString(dir.resolve("bde.dtd"), "<!ELEMENT bioDataExchange ANY>");
        // Removing " nobody" makes the body valid, so the only cause left for the expected
        // SAXException is the DOCTYPE naming an external DTD file.
        String withDtd = "<!DOCTYPE bioDataExchange SYSTEM '" + dtd.toUri() + "'>" + xml.replace(" nobody", "");
        assertThrows(SAXException.class,
                () -> StreamingXMLReader.validate("src/main/xsd/bioDataExchange.xsd", new StringReader(withDtd)));
    }
}
