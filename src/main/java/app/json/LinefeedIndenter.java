/*
 * Writes an end-of-line string through m0, then level times the indent length in characters
 * through n0, drawn from a buffer of the indent repeated 16 times.
 */
package app.json;

import java.io.IOException;

/**
 * {@link DefaultPrettyPrinter.Indenter} implementation that starts a new line
 * and then repeats the given indent once per nesting level.
 */
public class LinefeedIndenter extends DefaultPrettyPrinter.NopIndenter
{
	private static final long serialVersionUID = 1L;
	 public final static String lineSeparator;
	    
	    static {
	    	String sep = "\n";
	        try { // keep "\n" if the property cannot be read
	            sep = System.getProperty("line.separator");
	        } catch (Throwable t) { }
	        lineSeparator = sep;
	    }


    public LinefeedIndenter(String indent, String eol)
    {
        indentLength = indent.length();
        spaces = new char[indent.length() * 16];
        for (int j = 0, off = 0 ; j < 16 ; j++) {
			indent.getChars(0, indent.length(), spaces, off);
			off += indent.length();
		}
        this.eol = eol;
    }

	@Override
    public void writeIndentation(com.fasterxml.jackson.core.JsonGenerator jg, int level)
            throws IOException
    {
        jg.m0(eol);
        int remaining = level * indentLength;
        if (level > 0) {
            // Deeper levels go out in buffer-sized chunks: level 20 with a two-character indent
            // needs 40 characters, sent as 32 then 8; level 0 or below writes only eol.
            while (remaining > spaces.length) {
                jg.n0(spaces, 0, spaces.length);
                remaining -= spaces.length;
            }
            jg.n0(spaces, 0, remaining);
        }
    }

    @Override
    public boolean isInline() { return false; }

    /**
     * Must stay after the static block, since static initializers run in textual order and this
     * reads lineSeparator.
     */
    public static final LinefeedIndenter defaultInstance = new LinefeedIndenter("  ", lineSeparator);
    
    private final int indentLength;

    private final char[] spaces;
    private final String eol;
}
