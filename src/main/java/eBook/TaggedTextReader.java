package eBook;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads each byte of the resource as one char, with no charset decoding.
 */
public class TaggedTextReader {

    /**
     * textdata, raw,
     * read once when the reader is constructed
     */
    private String text
                    = "";
    
    /** Creates a new instance of TaggedTextReader 
     * Constructor:
     * reads the whole text resource */
    public TaggedTextReader( String resourcename ) {
        // If reading fails, the text stays empty.
        try {
            InputStream is = this.getClass().getResourceAsStream( resourcename );
            StringBuffer sb = new StringBuffer();
            int ch = 0;
            while ((ch = is.read()) != -1) {
                sb.append((char) ch);
            }
            is.close();
            this.text = sb.toString();
        } catch (IOException ioerr) {
        }
    }

    /** fetch specified tag contents from the loaded text */
    protected String getTagText( String key ) {
        // Skips one character after the opening tag and one before the closing tag, then trims.
        // For example, "<title>\nAbc\n</title>" gives "Abc". The first occurrence of each tag is
        // used.
        return text.substring( text.indexOf("<"+key+">") + ("<"+key+">").length() + 1,
                               text.indexOf("</"+key+">") - 1
                             ).trim();
    }

    /** fetch specified tag contents from the string passed,
     * e.g. a part already taken from the loaded text */
    protected String getTagTextFrom( final String from, final String fromkey ) {
        return from.substring( from.indexOf("<"+fromkey+">") + ("<"+fromkey+">").length() + 1,
                               from.indexOf("</"+fromkey+">") - 1
                             ).trim();
    }

    /** count occurrences of the given tag in the string passed */
    protected int countTag( String s, String tag ) {
        int count = 0;
        int pos = 0;
        // Matches do not overlap, so "aaa" with "aa" counts 1.
        while ( (pos = s.indexOf( tag, pos )) >= 0 ) {
            pos = pos + tag.length();
            count++;
        }
        return count;
    }

}
