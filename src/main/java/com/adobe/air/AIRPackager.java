package com.adobe.air;

import com.adobe.air.validator.ApplicationDescriptorValidator;
import com.adobe.ucf.Packager;
import com.adobe.ucf.UCFOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Packager for AIR packages.
 */
public final class AIRPackager extends Packager
{
    /**
     * Default TSA URL if one is not provided.
     */
    private static final String DEFAULT_TSA_URL = "https://timestamp.geotrust.com/tsa";

    /**
     * Maps acceptable namespaces to validators.
     */
    private static final Map NAMESPACES;
    
    static
    {
        Map tempMap = new HashMap();
        // Each namespace maps to a validator class name loaded by reflection. The final 1.0
        // namespace reuses the M6 validator.
        tempMap.put("http://ns.adobe.com/air/application/1.0.M5", "com.adobe.air.validator.M5ApplicationDescriptorValidator");
        tempMap.put("http://ns.adobe.com/air/application/1.0.M6", "com.adobe.air.validator.M6ApplicationDescriptorValidator");
        tempMap.put("http://ns.adobe.com/air/application/1.0", "com.adobe.air.validator.M6ApplicationDescriptorValidator");
        NAMESPACES = Collections.unmodifiableMap(tempMap);
    }    
    
    /**
     * If true, a debug marker file is added to the package.
     */
    private boolean m_debug = false;
    
    /**
     * If true, we should validate the application.xml file.
     */
    private boolean m_validate = true;
    
    /**
     * If non-null, this is the XML file to generate an intermediate from.
     */
    private File m_descriptor;
    
    /**
     * If non-null, this is an intermediate to process instead.
     */
    private File m_intermediate;
    
    /**
     * Validator listener.
     */
    private Listener m_listener;

    /**
     * Did an error get dispatched already?
     */
    private boolean m_error = false;
    
    @Override
    public void setPrivateKey(PrivateKey key)
    {
        super.setPrivateKey(key);
        // Setting a key always resets the timestamp URL to the default, so a custom TSA must be
        // set after the key.
        setTimestampURL(DEFAULT_TSA_URL);
    }

    /**
     * Override in order to ensure that we have the correct certificate uses.
     * @param certchain The cert chain to use.
     * @throws CertificateException If the provided cert isn't valid for code signing.
     */
    public void setCertificateChain(Certificate[] certchain) throws CertificateException
    {
        if ((certchain == null) || (certchain.length == 0))
            throw new IllegalArgumentException("empty certificate chain");

        // The chain is stored before the usage check, so it stays set even when the check throws.
        super.setCertificateChain(certchain);
        
        // This OID is the extended key usage for code signing.
        String CODE_SIGNING_OID = "1.3.6.1.5.5.7.3.3";
        
        // Only the leaf certificate is checked. A certificate without the extension gives null and
        // is rejected.
        List extendedKeyUsage = ((X509Certificate)certchain[0]).getExtendedKeyUsage();

        if ((extendedKeyUsage == null) || (!(extendedKeyUsage.contains(CODE_SIGNING_OID))))
            throw new CertificateException("not a code signing certificate");
    }
    
    /**
     * Set descriptor to process.
     * 
     * @param descriptor
     *            The application descriptor.
     */
    public void setDescriptor(File descriptor)
    {
        // Input comes either from a descriptor plus sources or from an .airi, never both.
        if (m_intermediate != null)
            throw new IllegalStateException(".airi input already set");
        m_descriptor = descriptor;
    }
    
    /**
     * Set debug mode for packaging.
     * 
     * @param debug
     *            Debug mode.
     */
    protected void setDebug(boolean debug)
    {
        m_debug = debug;
    }
    
    /**
     * Set validation mode for packaging.
     * 
     * @param validate
     *            Validation mode.
     */
    protected void setValidate(boolean validate)
    {
        m_validate = validate;
    }
    
    /**
     * Set intermediate to process.
     * 
     * @param intermediate
     *            The application intermediate.
     */
    public void setIntermediate(File intermediate)
    {
        if (!getSources().isEmpty())
            throw new IllegalStateException("sources already added");
        m_intermediate = intermediate;
    }

    /**
     * Set an event listener.
     * 
     * @param listener
     *            Listener.
     */
    public void setListener(Listener listener)
    {
        m_listener = listener;
    }

    public void addSourceWithRoot(File source, File root)
    {
        if (m_intermediate != null)
            throw new IllegalStateException(".airi input already set");
        super.addSourceWithRoot(source, root);
    }

    public void addSourceWithPath(File source, String path)
    {
        if (m_intermediate != null)
            throw new IllegalStateException(".airi input already set");
        super.addSourceWithPath(source, path);
    }

    /**
     * Synchronously validates the application.xml file.
     */
    public void validate()
    {
        if (m_descriptor == null)
            throw new IllegalStateException("descriptor not set");

        // discover namespace of application.xml
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = null;
        Document doc = null;
        // This first parse only reads the root element's namespace. The full validation is a
        // separate SAX pass.
        dbf.setNamespaceAware(true);
        try
        {
            // do not resolve external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            db = dbf.newDocumentBuilder();
            // Warnings are also thrown, so any parser complaint counts as an unparsable
            // descriptor.
            db.setErrorHandler(new ErrorHandler()
            {
                public void error(SAXParseException exception) throws SAXException
                {
                    throw exception;
                }

                public void fatalError(SAXParseException exception) throws SAXException
                {
                    throw exception;
                }

                public void warning(SAXParseException exception) throws SAXException
                {
                    throw exception;
                }
            });

            doc = db.parse(m_descriptor);
        }
        catch (IOException e)
        {
            // Unreadable files report 301. Any other parse failure reports 100.
            dispatchError(301, m_descriptor.getPath(), -1, -1, null);
        }
        catch (Exception e)
        {
            dispatchError(100, m_descriptor.getPath(), -1, -1, null);
        }
        
        // This guard keeps doc from being used while null after a failed parse. m_error is never
        // cleared, so any earlier error also ends validation here.
        if (m_error)
            return;
        
        String namespaceUri = doc.getDocumentElement().getNamespaceURI();
        if (namespaceUri == null)
        {
            dispatchError(101, m_descriptor.getPath(), -1, -1, null);
            return;
        }

        String validatorClassName = (String)NAMESPACES.get(namespaceUri);
        if (validatorClassName == null)
        {
            dispatchError(102, m_descriptor.getPath(), -1, -1, new String[] { namespaceUri });
            return;
        }

        // locate the right validator and parse

        Class validatorClass = null;
        ApplicationDescriptorValidator validator = null;
        try
        {
            validatorClass = Class.forName(validatorClassName);
            validator = (ApplicationDescriptorValidator)validatorClass.newInstance();
        }
        catch (Exception e)
        {
            // should not happen
            assert false;
        }
        validator.setDescriptor(m_descriptor);
        // Validator messages go through dispatchError, so they set m_error and stop packaging as
        // well.
        validator.setListener(new Listener()
        {
            public void message(Message message)
            {
                dispatchError(message.code, message.file, message.line, message.column, message.identifiers);
            }

            public void progress(int soFar, int total)
            {
                // nothing
            }
        });
        validator.setSources(getSources());

        // parse file
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        SAXParser saxParser  = null;
        
        try
        {
            // do not resolve external entities
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxParser = spf.newSAXParser();
            saxParser.parse(m_descriptor, validator);
        }
        catch (Exception e)
        {
            // should not happen
            assert false;
        }
    }

    /**
     * Produce an intermediate.
     * 
     * @throws IOException
     *             I/O error, difficult to recover from.
     */
    public void createIntermediate() throws IOException
    {
        try
        {
            // The intermediate is always unsigned.
            createPackage("application/vnd.adobe.air-application-intermediate-package+zip", false);
        }
        catch (GeneralSecurityException ex)
        {
            // This is not expected, since signing is off.
            throw new RuntimeException("certificate exception with signing disabled");
        }
    }

    /**
     * Produce an AIR package.
     * 
     * @throws GeneralSecurityException
     *             Certificate problem, difficult to recover from.
     * @throws IOException
     *             I/O error, difficult to recover from.
     */
    public void createAIR() throws GeneralSecurityException, IOException
    {
        createPackage("application/vnd.adobe.air-application-installer-package+zip", true);
    }

    /**
     * Returns AIR-specific output stream.
     *
     * @return New AIR-specific output stream.
     */
    protected UCFOutputStream newUCFOutputStream()
    {
        return new AIROutputStream();
    }

    /**
     * Write the package, signing it if requested.
     * 
     * @param mimeType
     *            The MIME type to store in the package.
     * @param sign
     *            Whether or not to sign the package.
     * @throws GeneralSecurityException
     *             Certificate problem, difficult to recover from.
     * @throws IOException
     *             I/O error, difficult to recover from.
     */
    private void createPackage(String mimeType, boolean sign) throws GeneralSecurityException, IOException
    {
        if (getOutput() == null) throw new IllegalStateException("output not set");
        // Either an .airi, or a descriptor with at least one source, must be present.
        if ((m_intermediate == null) && ((m_descriptor == null) || (getSources().isEmpty()))) throw new IllegalStateException("inputs not set");
        // Only descriptor input is validated. An .airi is repackaged without validation.
        if ((m_validate) && (m_intermediate == null))
            validate();
        
        // After any validation error nothing is written and no exception is raised.
        if (m_error)
            return;
        
        try
        {
            byte[] mimeTypeData = mimeType.getBytes("UTF-8");
            // The mimetype entry is always written first.
            getStream().addMimeTypeFile(mimeTypeData, "mimetype", sign);
        }
        catch (UnsupportedEncodingException ex)
        {
            // should not happen
            throw new RuntimeException("no UTF-8 support");
        }
        
        if (!getSources().isEmpty())
        {
            // The descriptor is always stored under this fixed path, whatever its file name. The
            // hash placeholder follows it directly.
            getStream().addFile(m_descriptor, "META-INF/AIR/application.xml", sign);
            ((AIROutputStream) getStream()).addHashFile("META-INF/AIR/hash");
            // The debug marker is only added when building from sources. An .airi keeps whatever
            // entries it already holds.
            if (m_debug) ((AIROutputStream) getStream()).addDebugFile("META-INF/AIR/debug", sign);

            Iterator sourceIterator = getSources().entrySet().iterator();
            while (sourceIterator.hasNext())
            {
                Map.Entry source = (Map.Entry) sourceIterator.next();
                File file = (File) source.getValue();
                String path = (String) source.getKey();
                getStream().addFile(file, path, sign);
            }
        }
        else
        {
            ZipFile zipFile = new ZipFile(m_intermediate);
            try
            {
                Enumeration entries = zipFile.entries();
                while (entries.hasMoreElements())
                {
                    ZipEntry entry = (ZipEntry) entries.nextElement();
                    String name = entry.getName();

                    // The mimetype entry is rewritten above with the new type, so the old one is
                    // skipped.
                    if (name.equals("mimetype")) continue;
                    // The old hash is dropped, and a fresh placeholder is added right after
                    // application.xml. This keeps the same entry order as a build from sources.
                    if (name.equals("META-INF/AIR/hash")) continue;

                    InputStream data = zipFile.getInputStream(entry);
                    ((AIROutputStream) getStream()).addEntry(entry, data);
                    data.close();
                
                    if (name.equals("META-INF/AIR/application.xml"))
                        ((AIROutputStream) getStream()).addHashFile("META-INF/AIR/hash");
                }
            }
            finally
            {
                // Closing the archive also closes any entry stream left open by a failed copy.
                zipFile.close();
            }
        }

        // The signature must be finalized before close, because close writes the digest into the
        // hash entry.
        if (sign) getStream().finalizeSig();
        getStream().close();

        // Runs only after a complete close. An exception earlier leaves the final output name
        // untouched.
        renameOutput();
    }
    
    /**
     * Emit an error.
     * @param code The error code.
     * @param file The file.
     * @param line The line.
     * @param column The column.
     * @param identifiers The arguments for the error.
     */
    private void dispatchError(int code, String file, int line, int column, String[] identifiers)
    {
        // The flag is set even without a listener, so packaging still stops.
        m_error = true;
        if (m_listener != null)
        {
            Message message = new Message(code, "ERROR", file, line, column, identifiers);
            m_listener.message(message);
        }
    }
}
