package de.lordarel.bde.xml.writer;

import java.util.Set;

import org.torvovan.bde.model.SampleType;

/**
 * Interface for a handler that could accept or skip a specific sample.
 * The StreamingXMLWriter uses it to ask whether a sample should be marshalled.
 *
 */
public interface SkipHandler {


    /**
     * Method decides whether a sample is to be skiped.
     * @param sample
     * @return true when the sample should be skipped, false otherwise
     */
    boolean skip(SampleType sample);

    /**
     * Method returns the failures collected for skiped samples.
     * @return Set<Failure>
     */
    Set<Failure> getFailures();
}
