package de.lordarel.bde.xml.writer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.stream.XMLStreamWriter;

/**
 * Passes every call on to the wrapped {@link XMLStreamWriter} and indents its elements, one line
 * each. An element holding only text stays on one line.
 *
 */
public class PrettyPrintHandler implements InvocationHandler {

    private static final String INDENT = "  ";

    private final XMLStreamWriter target;

    /**
     * One entry per open element: whether it has child elements.
     */
    private final Deque<Boolean> hasChildElement = new ArrayDeque<>();

    public PrettyPrintHandler(XMLStreamWriter target) {
        this.target = target;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (name.equals("writeStartElement") || name.equals("writeEmptyElement")) {
            if (!hasChildElement.isEmpty()) {
                hasChildElement.pop();
                hasChildElement.push(Boolean.TRUE);
            }
            newLine();
            if (name.equals("writeStartElement")) {
                hasChildElement.push(Boolean.FALSE);
            }
        } else if (name.equals("writeEndElement") && hasChildElement.pop()) {
            newLine();
        }
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private void newLine() throws Exception {
        target.writeCharacters("\n" + INDENT.repeat(hasChildElement.size()));
    }
}
