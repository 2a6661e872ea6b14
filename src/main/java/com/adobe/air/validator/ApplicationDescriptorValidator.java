/*
 * Validates an application descriptor while a SAX parser streams it: each element and attribute
 * gets a dotted path such as application.initialWindow.width or application.@appId, which is
 * looked up in m_kinds (filled by a subclass through add), and its value must match that regular
 * expression as a whole. startElement pushes the path and checks attributes, characters collects
 * text, endElement checks text and reports required children not yet seen, and endDocument
 * compares the remembered window values. Values naming the root content or an icon are also looked
 * up in the sources map, and icons are opened and measured. setDescriptor, setListener and
 * setSources must be called before parsing, since every error uses the first two and the content
 * check reads the sources.
 */
package com.adobe.air.validator;

import com.adobe.air.Listener;
import com.adobe.air.Message;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Checks an application descriptor, as a SAX handler, against the layout that its subclass
 * describes, and reports each error to the listener.
 */
public abstract class ApplicationDescriptorValidator extends DefaultHandler
{
    /** Kind of any text. */
    protected static final String TEXT = "(?s).*";

    /** Kind of an element holding only elements, or nothing. */
    protected static final String NONE = "";

    /** Kind of true or false. */
    protected static final String BOOL = "true|false";

    /** Kind of an integer. */
    protected static final String INT = "-?\\d+";

    /** Kind of an application id. */
    protected static final String ID = "[A-Za-z0-9.-]{1,212}";

    /** Kind of a window chrome. */
    protected static final String CHROME = "standard|none";

    /** Kind of a width and height. */
    protected static final String SIZE = "\\d+\\s+\\d+";

    /** Names of the icon images. */
    protected static final String IMAGES = "image16x16 image32x32 image48x48 image128x128";

    /**
     * Matches a key ending in imageNxN whose two numbers are equal, through the back-reference:
     * application.icon.image32x32 gives group 1 "32", while image16x32 does not match.
     */
    private static final Pattern ICON = Pattern.compile(".*\\.image(\\d+)x\\1");

    /** Layout: dotted path (attributes as parent.@name) to the pattern of its value. */
    protected Map m_kinds = new HashMap();

    /** Paths that must be present. */
    protected Set m_required = new HashSet();

    /** Path prefix of the window settings. */
    private String m_window;

    /** Path of the root content. */
    private String m_content;

    private File m_descriptor;
    private Listener m_listener;
    private SortedMap m_sources;
    private Locator m_locator;
    /**
     * Dotted paths of the open elements, innermost on top.
     */
    private Stack m_paths = new Stack();
    /**
     * Text of the current element, cleared at each start and end tag, so for an element with
     * children only the text after its last child is checked.
     */
    private StringBuffer m_text = new StringBuffer();
    /**
     * Every path and attribute key met so far in the document, read by the required check.
     */
    private Set m_seen = new HashSet();
    /**
     * Last valid value and its [line, column] for each key, read by endDocument.
     */
    private Map m_values = new HashMap();
    private Map m_positions = new HashMap();

    /**
     * @param window
     *            Path prefix of the window settings.
     * @param content
     *            Path of the root content.
     */
    protected ApplicationDescriptorValidator(String window, String content)
    {
        m_window = window;
        m_content = content;
    }

    /**
     * Adds names to the layout; a name ending in ! is required.
     * 
     * @param parent
     *            Path of the parent element.
     * @param names
     *            Names separated by spaces, attributes as @name.
     * @param kind
     *            Pattern of their values.
     */
    protected void add(String parent, String names, String kind)
    {
        String[] list = names.split(" ");
        for (int i = 0; i < list.length; i++)
        {
            // For parent "application" and name "@appId!" the path is application.@appId, and the
            // trailing ! marks it required.
            String path = parent + "." + list[i].replace("!", "");
            m_kinds.put(path, kind);
            if (list[i].endsWith("!"))
                m_required.add(path);
        }
    }

    /**
     * @param descriptor
     *            The application descriptor, named in messages.
     */
    public void setDescriptor(File descriptor)
    {
        m_descriptor = descriptor;
    }

    /**
     * @param listener
     *            Receives the errors.
     */
    public void setListener(Listener listener)
    {
        m_listener = listener;
    }

    /**
     * @param sources
     *            The package's sources, package path to File.
     */
    public void setSources(SortedMap sources)
    {
        m_sources = sources;
    }

    /**
     * Keeps the locator for the line and column of messages.
     */
    public void setDocumentLocator(Locator locator)
    {
        m_locator = locator;
    }

    /**
     * Checks an element's name and its attributes.
     */
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        String path = m_paths.isEmpty() ? localName : m_paths.peek() + "." + localName;
        m_paths.push(path);
        m_text.setLength(0);
        m_seen.add(path);
        // An unknown element is reported but still pushed, so its children get paths and are
        // reported as unknown too.
        if (!m_kinds.containsKey(path))
            error(103, position(), path);
        for (int i = 0; i < attributes.getLength(); i++)
        {
            // Attributes are checked at once, at the start tag's position.
            String key = path + ".@" + attributes.getLocalName(i);
            m_seen.add(key);
            check(key, attributes.getValue(i));
        }
    }

    /**
     * Collects an element's text.
     */
    public void characters(char[] ch, int start, int length)
    {
        m_text.append(ch, start, length);
    }

    /**
     * Checks an element's text and its required children and attributes.
     */
    public void endElement(String uri, String localName, String qName)
    {
        String path = (String) m_paths.pop();
        // Unknown elements were already reported at the start tag, so only known ones are checked
        // here, with surrounding whitespace trimmed.
        if (m_kinds.containsKey(path))
            check(path, m_text.toString().trim());
        m_text.setLength(0);
        Iterator required = m_required.iterator();
        while (required.hasNext())
        {
            String key = (String) required.next();
            // A required key belongs to this element when the part before its last dot equals this
            // path: closing application checks application.@appId, which is reported as
            // application.appId.
            if (key.substring(0, key.lastIndexOf('.')).equals(path) && !m_seen.contains(key))
                error(104, position(), key.replace("@", ""));
        }
    }

    /**
     * Checks the window settings against each other.
     */
    public void endDocument()
    {
        String transparent = m_window + "transparent";
        // m_window is a prefix, giving application.initialWindow.transparent or
        // application.rootContent.@transparent; only valid values are remembered, so transparent
        // true with systemChrome missing or invalid is reported at the transparent value's
        // position.
        if ("true".equals(m_values.get(transparent)) && !"none".equals(m_values.get(m_window + "systemChrome")))
            error(106, (int[]) m_positions.get(transparent), null);
        String min = (String) m_values.get(m_window + "minSize");
        String max = (String) m_values.get(m_window + "maxSize");
        if (min != null && max != null)
        {
            // Elements are trimmed before matching SIZE, so each value splits into exactly two
            // integers; minSize "800 600" with maxSize "640 480" fails on the width.
            String[] a = min.split("\\s+");
            String[] b = max.split("\\s+");
            if (Integer.parseInt(a[0]) > Integer.parseInt(b[0]) || Integer.parseInt(a[1]) > Integer.parseInt(b[1]))
                error(107, (int[]) m_positions.get(m_window + "minSize"), null);
        }
    }

    /**
     * Checks a value against its kind, and the root content and icons against the sources.
     */
    private void check(String key, String value)
    {
        String id = key.replace("@", "");
        // A null kind means an attribute outside the layout, while a known key whose value fails
        // its pattern, such as "yes" for a BOOL, gives 105.
        String kind = (String) m_kinds.get(key);
        if (kind == null)
            error(103, position(), id);
        else if (!value.matches(kind))
            error(105, position(), id);
        else
        {
            m_values.put(key, value);
            m_positions.put(key, position());
            Matcher icon = ICON.matcher(key);
            // The root content value must be a key of the sources map, for example "main.swf"; any
            // other valid key ending in a square image name goes on to the icon check with its
            // size, 48 for image48x48.
            if (key.equals(m_content) && !m_sources.containsKey(value))
                error(302, position(), value);
            else if (icon.matches())
                checkIcon(value, Integer.parseInt(icon.group(1)));
        }
    }

    /**
     * Checks that an icon is in the sources and is a PNG image of size by size pixels.
     */
    private void checkIcon(String path, int size)
    {
        File file = (File) m_sources.get(path);
        if (file == null)
        {
            error(303, position(), path);
            return;
        }
        try
        {
            byte[] data = Files.readAllBytes(file.toPath());
            // Decoding as ISO-8859-1 maps each byte to one char, so this compares the first eight
            // bytes with the PNG signature.
            if (!new String(data, "ISO-8859-1").startsWith("\u0089PNG\r\n\u001a\n"))
                error(202, position(), path);
            else
            {
                // ImageIO.read returns null when no reader accepts the data; the exception that
                // follows, like any read failure, ends in code 200.
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
                if (image.getWidth() != size || image.getHeight() != size)
                    error(201, position(), path);
            }
        }
        catch (Exception e)
        {
            error(200, position(), path);
        }
    }

    private int[] position()
    {
        // Reads the locator's current line and column, so a message points at where the parser is
        // now, not necessarily where the value began.
        return new int[] { m_locator.getLineNumber(), m_locator.getColumnNumber() };
    }

    private void error(int code, int[] position, String identifier)
    {
        // Every report is an ERROR with the descriptor's path and a single identifier, which is
        // null for the endDocument checks.
        m_listener.message(new Message(code, "ERROR", m_descriptor.getPath(), position[0], position[1], new String[] { identifier }));
    }
}
