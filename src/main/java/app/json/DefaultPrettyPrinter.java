/*
 * Jackson pretty printer whose one-letter callbacks write the punctuation and spacing around JSON
 * tokens and delegate indentation to two Indenter strategies, by default SpaceIndenter for arrays
 * and LinefeedIndenter for objects. nesting counts open containers only for non-inline indenters,
 * so the opening callbacks a and j must be balanced by the closing callbacks i and g for the depth
 * to return to zero.
 */
package app.json;

import com.fasterxml.jackson.core.PrettyPrinter;
import com.fasterxml.jackson.core.SerializableString;

import java.io.IOException;
import java.io.Serializable;

/**
 * {@link PrettyPrinter} implementation that puts object entries on separate
 * indented lines and keeps array values on one line, separated by spaces.
 */
public class DefaultPrettyPrinter implements PrettyPrinter, Serializable
{
	private static final long serialVersionUID = 1L;
	public final static com.fasterxml.jackson.core.io.SerializedString defaultSeparator = 
			new com.fasterxml.jackson.core.io.SerializedString(" ");
    
    /**
     * Transient, so a deserialized printer starts at depth zero; every opening and closing
     * callback reads or changes it.
     */
    protected transient int nesting;

    protected Indenter arrayIndenter = SpaceIndenter.INSTANCE;
    protected Indenter objectIndenter = LinefeedIndenter.defaultInstance;
    protected boolean spacesAroundColon = true;
    protected final SerializableString rootSeparator;

    public DefaultPrettyPrinter() { this(defaultSeparator); }
    public DefaultPrettyPrinter(SerializableString rootSeparator) {
        this.rootSeparator = rootSeparator;
    }

    @Override
    public void a(com.fasterxml.jackson.core.JsonGenerator jg) throws IOException
    {
        jg.writeRaw('{');
        if (!objectIndenter.isInline()) {
            nesting++;
        }
    }

    @Override
    public void b(com.fasterxml.jackson.core.JsonGenerator jg) throws IOException
    {
        if (rootSeparator != null) {
            // Passes rootSeparator, a single space unless another is given, to l0; a null
            // separator writes nothing.
            jg.l0(rootSeparator);
        }
    }

    @Override
    public void c(com.fasterxml.jackson.core.JsonGenerator jg) throws IOException {
        // With the default SpaceIndenter this puts a comma and one space between array values.
        jg.writeRaw(',');
        arrayIndenter.writeIndentation(jg, nesting);
    }

    @Override
    public void d(com.fasterxml.jackson.core.JsonGenerator jg) throws IOException
    {
        objectIndenter.writeIndentation(jg, nesting);
    }

    @Override
    public void e(com.fasterxml.jackson.core.JsonGenerator jg) throws IOException
    {
        arrayIndenter.writeIndentation(jg, nesting);
    }

    @Override
    public void f(com.fasterxml.jackson.core.JsonGenerator jg) throws IOException {
    	   jg.writeRaw(',');
           objectIndenter.writeIndentation(jg, nesting);
    }

    @Override
    public void g(com.fasterxml.jackson.core.JsonGenerator jg, int nrOfValues) throws IOException
    {
        if (!arrayIndenter.isInline()) {
            // Lowered before writing so the closing bracket is indented at the level that opened
            // the array.
            --nesting;
        }
       
        if (nrOfValues > 0) {
            arrayIndenter.writeIndentation(jg, nesting);
        } else {
            // Zero values write one space instead of indentation, so an empty array prints as '[
            // ]'.
            jg.writeRaw(' ');
        }
        jg.writeRaw(']');
    }

    @Override
    public void h(com.fasterxml.jackson.core.JsonGenerator jg) throws IOException
    {
        if (spacesAroundColon) {
        	// Passes the colon with a space on each side to m0; otherwise only a bare ':' is
        	// written raw.
        	jg.m0(" : ");
        } else {
        	jg.writeRaw(':');
        }
    }

    @Override
    public void i(com.fasterxml.jackson.core.JsonGenerator jg, int nrOfValues) throws IOException {
        if (!objectIndenter.isInline()) {
            // Mirrors a: depth drops only when a raised it; a top-level object goes from 1 to 0
            // here, so the line break before '}' carries no indent.
            --nesting;
        }
       
        if (nrOfValues > 0) {
            objectIndenter.writeIndentation(jg, nesting);
        } else {
            jg.writeRaw(' ');
        }
        jg.writeRaw('}');
    }

    @Override
    public void j(com.fasterxml.jackson.core.JsonGenerator jg) throws IOException {
        // Raises depth before writing '[' so values are indented at the inner level; the default
        // SpaceIndenter is inline, so arrays leave nesting unchanged.
        if (!arrayIndenter.isInline()) {
            nesting++;
        }
        jg.writeRaw('[');
    }

    public static interface Indenter
    {
        /**
         * Writes the indentation for the given nesting level.
         * @param jg
         * @param level
         * @throws IOException
         */
        public void writeIndentation(com.fasterxml.jackson.core.JsonGenerator jg, int level) throws IOException;

        /**
         * Tells whether this indenter keeps values on a single line.
         * For inline indenters the printer does not track the nesting level.
         * 
         * @return {@code true} if values stay on one line; {@code false} if this indenter starts new lines
         */
        public boolean isInline();
    }

    /**
     * Dummy implementation that adds no indentation whatsoever
     */
    public static class NopIndenter implements Indenter, Serializable
    {
        /**
         * Shared instance; it holds no state.
         */
        public static final NopIndenter INSTANCE = new NopIndenter();
        
        public NopIndenter() { }
        @Override
        public void writeIndentation(com.fasterxml.jackson.core.JsonGenerator jg, int level) throws IOException { }
        @Override
        public boolean isInline() { return true; }
    }
    
	/**
	 * Default indenter that uses a single space character for separating values or names and elements.
	 */
	public static class SpaceIndenter extends NopIndenter {
		public static final SpaceIndenter INSTANCE = new SpaceIndenter();

		public SpaceIndenter() {
		}

		@Override
		public void writeIndentation(com.fasterxml.jackson.core.JsonGenerator jg, int level)  throws IOException {
			jg.writeRaw(' ');
		}

		@Override
		public boolean isInline() {
			// Inline, so the printer never changes nesting for containers using this indenter.
			return true;
		}
	}
}
