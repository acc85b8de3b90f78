/*
 * Unchecked exception that wraps a failure met while reading the XML, with or without its cause.
 */
package de.lordarel.bde.xml.reader;

public class ImportException extends RuntimeException {

    public ImportException(String message, Throwable cause) {
        super(message, cause);
    }

    public ImportException(String message) {
        super(message);
    }
}
