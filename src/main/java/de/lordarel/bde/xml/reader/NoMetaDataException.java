/*
 * Unchecked exception without a message, thrown when a stream holds no metaData element.
 */
package de.lordarel.bde.xml.reader;

public class NoMetaDataException extends RuntimeException {
}
