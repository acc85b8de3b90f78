package de.lordarel.bde.xml.writer;

import java.util.HashSet;
import java.util.Set;

import org.torvovan.bde.model.SampleType;

/**
 * A dummy implementation of a {@link SkipHandler} that accepts all samples.
 *
 */
public class AcceptAllSkipHandler implements SkipHandler {


    @Override
    public boolean skip(SampleType sample) {
        // Never skips, so getFailures has nothing to report.
        return false;
    }

    @Override
    public Set<Failure> getFailures() {
        // Returns a new empty set on every call.
        return new HashSet<>();
    }
}
