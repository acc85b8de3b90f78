/*
 * Tests StreamingXMLWriter by writing fixed samples into a byte buffer with a chosen SkipHandler
 * and checking the text, in two cases also validating it against the schema with
 * StreamingXMLReader. The write helper supplies metadata with both persons, so every person a
 * sample refers to is declared.
 */
package de.lordarel.bde.xml.writer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.torvovan.bde.model.MetaDataType;
import org.torvovan.bde.model.OccurrenceType;
import org.torvovan.bde.model.PersonType;
import org.torvovan.bde.model.SampleType;

import de.lordarel.bde.xml.reader.StreamingXMLReader;

class StreamingXMLWriterTest {

    private final PersonType anna = person("anna");
    private final PersonType ben = person("ben");
    /**
     * first has anna and ben as recorders and two occurrences, each determined by both; second has
     * one occurrence and no persons.
     */
    private final SampleType first = sample("2024-05-01T10:00:00+02:00", 2, anna, ben);
    private final SampleType second = sample("2024-05-02T11:30:00Z", 1);

    private static PersonType person(String id) {
        PersonType person = new PersonType();
        person.setId(id);
        return person;
    }

    /** A sample with the given recorders and occurrences, each occurrence determined by them. */
    private static SampleType sample(String date, int occurrences, PersonType... recorders) {
        SampleType sample = new SampleType();
        sample.setDate(OffsetDateTime.parse(date));
        sample.getRecorders().addAll(List.of(recorders));
        sample.setOccurrences(new SampleType.Occurrences());
        for (int i = 0; i < occurrences; i++) {
            OccurrenceType occurrence = new OccurrenceType();
            occurrence.getDeterminers().addAll(List.of(recorders));
            sample.getOccurrences().getOccurrence().add(occurrence);
        }
        return sample;
    }

    private String write(SkipHandler skipHandler, SampleType... samples) throws Exception {
        MetaDataType metaData = new MetaDataType();
        metaData.getPerson().addAll(List.of(anna, ben));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamingXMLWriter writer = new StreamingXMLWriter(out, metaData, List.of(samples).iterator(), skipHandler);
        writer.writeDocument();
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void writesDocumentThatTheSchemaAccepts() throws Exception {
        String xml = write(new AcceptAllSkipHandler(), first, second);

        StreamingXMLReader.validate("src/main/xsd/bioDataExchange.xsd", new StringReader(xml));
        // Recorders are written as their ids joined by a space, in list order.
        assertTrue(xml.contains("<recorders>anna ben</recorders>"), xml);
        // Samples must appear in the order the iterator yields them.
        assertTrue(xml.indexOf("2024-05-01T10:00:00+02:00") < xml.indexOf("2024-05-02T11:30:00Z"), xml);
    }

    @Test
    void skippedSampleIsLeftOutAndReported() throws Exception {
        SkipHandler skipFirst = new SkipHandler() {
            private final Set<Failure> failures = new HashSet<>();

            @Override
            public boolean skip(SampleType sample) {
                // The && only adds a Failure for first, so first is skipped and reported once
                // while second is written.
                return sample == first && failures.add(new Failure(sample, "no"));
            }

            @Override
            public Set<Failure> getFailures() {
                return failures;
            }
        };

        String xml = write(skipFirst, first, second);

        assertFalse(xml.contains("2024-05-01"), xml);
        assertTrue(xml.contains("2024-05-02T11:30:00Z"), xml);
        // The set holds one failure, so the first entry its iterator yields is the one recorded
        // for first.
        assertEquals(first, skipFirst.getFailures().iterator().next().getSample());
    }

    @Test
    void sampleThatFailsToMarshalIsLeftOutWhole() throws Exception {
        // The first sample's recorder and determiner have a null id; the test expects that whole
        // sample left out while second is still written and the document still validates, so no
        // partial sample may reach the output.
        String xml = write(new AcceptAllSkipHandler(), sample("2024-05-03T09:00:00Z", 1, person(null)), second);

        StreamingXMLReader.validate("src/main/xsd/bioDataExchange.xsd", new StringReader(xml));
        assertFalse(xml.contains("2024-05-03"), xml);
        assertTrue(xml.contains("2024-05-02T11:30:00Z"), xml);
    }
}
