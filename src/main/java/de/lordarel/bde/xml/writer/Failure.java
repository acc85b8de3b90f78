package de.lordarel.bde.xml.writer;

import org.torvovan.bde.model.SampleType;

/**
 * A sample that a {@link SkipHandler} skipped, with the reason.
 *
 */
public class Failure {

    private final SampleType sample;

    private final String reason;

    public Failure(SampleType sample, String reason) {
        this.sample = sample;
        this.reason = reason;
    }

    public SampleType getSample() {
        return sample;
    }

    public String getReason() {
        return reason;
    }
}
