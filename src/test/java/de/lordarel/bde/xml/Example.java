/*
 * Shows the reader and writer used end to end: the input is validated against the schema, its
 * metadata parsed, and its samples streamed to a callback that prints each sample's recorders and
 * determiners and keeps it in a list, after which the metadata and collected samples are written
 * to the output path. Each read step opens its own FileReader on args[0], so the input is read
 * three times.
 */
package de.lordarel.bde.xml;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.torvovan.bde.model.MetaDataType;
import org.torvovan.bde.model.OccurrenceType;
import org.torvovan.bde.model.PersonType;
import org.torvovan.bde.model.SampleType;

import de.lordarel.bde.xml.reader.StreamingXMLReader;
import de.lordarel.bde.xml.writer.StreamingXMLWriter;

/**
 * Example of a caller: validates the input document, reads its metadata and samples, and writes
 * them back to the output document. Arguments: input path, output path.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        StreamingXMLReader.validate("src/main/xsd/bioDataExchange.xsd", new FileReader(args[0]));

        MetaDataType metaData = StreamingXMLReader.parseMetaData(new FileReader(args[0]));
        // Collectors.toMap throws IllegalStateException if two persons share an id; the map lets
        // extractSamples resolve recorder and determiner ids to these PersonType objects.
        Map<String, PersonType> personMap = metaData.getPerson().stream()
                .collect(Collectors.toMap(PersonType::getId, Function.identity()));

        List<SampleType> samples = new ArrayList<>();
        long count = StreamingXMLReader.extractSamples(new FileReader(args[0]), sample -> {
            System.out.println("sample " + sample.getDate() + ", recorders " + ids(sample.getRecorders()));
            for (OccurrenceType occurrence : sample.getOccurrences().getOccurrence()) {
                System.out.println("  occurrence, determiners " + ids(occurrence.getDeterminers()));
            }
            samples.add(sample);
        }, personMap);

        try (OutputStream out = new FileOutputStream(args[1])) {
            new StreamingXMLWriter(out, metaData, samples.iterator()).writeDocument();
        }
        System.out.println(count + " samples read, written to " + args[1]);
    }

    /**
     * The lists are typed List<Object>, so each entry is cast; an entry that is not a PersonType
     * raises ClassCastException.
     */
    private static List<String> ids(List<Object> persons) {
        return persons.stream().map(person -> ((PersonType) person).getId()).collect(Collectors.toList());
    }
}
