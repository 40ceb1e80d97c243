/*
 * A SAX handler that rejects any preferences document outside a narrow shape. The root must be one
 * map element with no attributes, and its children must be typed values with a name attribute.
 * String sets may contain only attribute-less string children. tagStack records the open element
 * names by depth, so characters and endElement can check where text appears and whether tags
 * match; endDocument confirms the root closed. Every violation raises SAXException through fail.
 */
package app.archive;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/** Accepts only a map of primitive, string, string-set and null elements. */
public final class PreferencesXmlValidator extends DefaultHandler {
    /**
     * Three slots cover the deepest legal nesting of map, then set, then string; a fourth level
     * fails before anything is stored.
     */
    public final String[] tagStack = new String[3];
    public int depth;
    public boolean rootSeen;

    /** Throws a SAXException without declaring it. */
    public static void fail() {
        throw sneakyThrow(new SAXException("Unsupported preference XML"));
    }

    @Override
    public void startElement(
            String namespace,
            String localName,
            String name,
            Attributes attributes) {
        if ( depth == 0) {
            // rootSeen makes any later depth-0 element fail.
            if ( rootSeen || !"map".equals(name) || attributes.getLength() != 0) fail();
            rootSeen = true;
        }
        else if ( depth == 1) {
            boolean primitive = "int".equals(name) || "long".equals(name)
                    || "float".equals(name) || "double".equals(name)
                    || "boolean".equals(name);
            if ( !primitive && !"string".equals(name) && !"set".equals(name)
                && !"null".equals(name) ) fail();
            // Primitives need exactly name and value; string, set and null need only name. For
            // example <int name="n" value="3"/> passes, while any third attribute fails.
            if ( attributes.getValue("name") == null
                    || attributes.getLength() != ( primitive ? 2 : 1) ) fail();
            if ( primitive) {
                String value = attributes.getValue("value");
                if ( value == null) fail();
                try {
                    switch ( name) {
                        // Values are parsed only to test them; the results are discarded.
                        case "int": Integer.parseInt(value); break;
                        case "long": Long.parseLong(value); break;
                        case "float": Float.parseFloat(value); break;
                        case "double": Double.parseDouble(value); break;
                        case "boolean":
                            // Booleans must be exactly lowercase true or false.
                            if (!"true".equals(value) && !"false".equals(value)) fail();
                            break;
                        default: fail();
                    }
                } catch ( NumberFormatException bad) { fail(); }
            }
        }
        else if ( depth == 2) {
            if ( !"set".equals(tagStack[1]) || !"string".equals(name)
                    || attributes.getLength() != 0) fail();
        }
        else fail();
        tagStack[ depth++] = name;
    }

    @Override
    public void characters(char[] characters, int start, int length) {
        // Text inside a string element, whether a value or a set member, is accepted as-is;
        // elsewhere only whitespace between tags is allowed.
        if ( depth > 0 && "string".equals(tagStack[ depth - 1])) return;
        for ( int index = start; index < start + length; ++index) {
            char c = characters[index];
            if ( c != ' ' && c != '\t' && c != '\r' && c != '\n') fail();
        }
    }

    @Override
    public void endElement(String namespace, String localName, String name) {
        // A closing tag must match the name pushed at the current depth.
        if ( depth == 0 || !name.equals(tagStack[ depth - 1]) ) fail();
        tagStack[--depth] = null;
    }

    @Override
    public void endDocument() {
        // Fails a document that has no root or that ends with elements still open.
        if (!rootSeen || depth != 0) fail();
    }

    @Override
    public void error(SAXParseException error) throws SAXParseException {
        throw error;
    }

    @Override
    public void fatalError(SAXParseException error) throws SAXParseException {
        throw error;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
