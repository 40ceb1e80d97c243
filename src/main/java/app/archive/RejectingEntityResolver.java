/*
 * An EntityResolver that refuses every external entity by throwing SAXException, so parsing stops
 * instead of loading it. mode only picks the message: 0 gives one message and any other value
 * gives the other.
 */
package app.archive;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Rejects every XML external entity. */
public final class RejectingEntityResolver implements EntityResolver {
    public final int mode;

    public RejectingEntityResolver( int mode) {
        this.mode = mode;
    }

    @Override
    public InputSource resolveEntity( String publicId, String systemId) throws SAXException {
        switch ( mode) {
            case 0:
                throw new SAXException( "External entities forbidden");
            default:
                throw new SAXException( "External entity rejected");
        }
    }
}
