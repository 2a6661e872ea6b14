/*
 * Gathers source files under package paths and configures a signing UCFOutputStream that a
 * subclass creates in the constructor. Paths sit in a case-insensitive sorted map, so "A.txt" and
 * "a.txt" conflict and entries iterate in case-insensitive order. Output is directed to a
 * temporary file beside the requested file. getSources, getStream and renameOutput let a subclass
 * write the entries and move that file into place, and close() removes it if it is still there.
 */
package com.adobe.ucf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Creates a UCF/PKG file.
 *
 * <p>Source files are added under package paths, which are compared
 * case-insensitively. Subclasses supply the {@link UCFOutputStream}
 * the package is written to.</p>
 */
public abstract class Packager
{
    /**
     * Maps package paths to source Files. CASE_INSENSITIVE_ORDER makes both lookups and ordering
     * ignore case.
     */
    private SortedMap m_sources;
    private File m_output;
    /**
     * Lives in the output's own directory, so renameOutput moves it within that directory.
     */
    private File m_tempFile;
    private UCFOutputStream m_stream;    

    /**
     * Constructs a new {@code Packager} object.
     */
    public Packager()
    {
        m_sources = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        // newUCFOutputStream is abstract and runs from this constructor, before any subclass
        // fields are initialized.
        m_stream = newUCFOutputStream();
    }    
    
    /**
     * Specifies an output file for the UCF/PKG.
     *
     * <p>The output is first written to a temporary file in the same
     * directory.</p>
     *
     * @param output    The File where the output of the packaging operation
     *                  will be written.
     */
    public void setOutput(File output) throws FileNotFoundException, IOException
    {
        // The output may be set only once per Packager.
        if(m_output != null)
        {
            throw new IllegalStateException("output already set");
        }

        m_output = output;
        // getAbsoluteFile comes first so that a bare name such as "out.pkg" still has a parent
        // directory. With a null suffix, the temp name ends in ".tmp".
        m_tempFile = File.createTempFile("ucf", null,
                                           output.getAbsoluteFile().getParentFile());
        // Removes the temporary file at JVM exit if it still exists.
        m_tempFile.deleteOnExit();
        
        m_stream.setOutput(m_tempFile);
    }

    /**
     * Sets the private key used to sign the UCF/PKG file.
     *
     * @param    key    The private key to set.
     */
    public void setPrivateKey(PrivateKey key)
    {
        m_stream.setPrivateKey(key);
    }

    
    /**
     * Sets the certificate chain for the private key.
     *
     * @param    certchain    Chain of private key to set.
     */
    public void setCertificateChain(Certificate[] certchain)
        throws CertificateException
    {
        m_stream.setCertificateChain(certchain);

        // Only the first certificate is checked for type and current validity. An empty array
        // throws ArrayIndexOutOfBoundsException, and an expired or not-yet-valid certificate
        // throws a CertificateException subclass.
        if(!(certchain[0] instanceof X509Certificate))
        {
            throw new CertificateException("not an X509 certificate");    
        }

        ((X509Certificate) certchain[0]).checkValidity();
    }
    
    /**
     * Sets the certificate used to sign the UCF/PKG file.
     *
     * @param    cert    Certificate for the private key to set.
     */
    public void setSignerCertificate(Certificate cert)
    {
        m_stream.setSignerCertificate(cert);
    }
    
    
    
    /**
     * Sets the URL for a timestamp server used to timestamp the new
     * signature.
     *
     * @param url    URL for a timestamp server used to timestamp the new
     *               signature. No timestamp is created if the url is null.
     */
    public void setTimestampURL(String url)
    {
        m_stream.setTimestampURL(url);
    }


    /**
     * Adds a source file to be included in the UCF/PKG.
     *
     * <p>The package path is the path of <code>source</code> relative
     * to <code>root</code>.</p>
     *
     * @param source    The source file to be added.
     * @param root      Package paths will be calculated relative to this
     *                  <code>root</code> directory.
     */ 
    public void addSourceWithRoot(File source, File root)
    {
        // Example: root /p/ and source /p/a/b.txt give "a/b.txt". If source is not under root,
        // relativize returns the source URI unchanged, and its path starting with "/" is rejected
        // below.
        String path = root.toURI().relativize(source.toURI()).getPath();

        addSourceWithPath(source, path);
    }

    /**
     * Adds a source file to be included in the UCF/PKG.
     *
     * <p><code>path</code> specifies the package path for the content entry
     * corresponding to the <code>source</code> file.</p>
     *
     * @param source    The source file to be added.
     * @param path      Path of the content entry corresponding to
     *                  <code>source</code>.
     */
    public void addSourceWithPath(File source, String path)
    {
        // isFile is false for both directories and missing files.
        if(!source.isFile())
        {
            throw new IllegalArgumentException("File does not exist: " +
                                               source.getPath());
        }

        if(path.startsWith("/"))
        {
            throw new IllegalArgumentException("absolute path");
        }

        // Upper-casing also rejects "meta-inf/", matching the case-insensitive handling of paths.
        if(path.toUpperCase().startsWith("META-INF/"))
        {
            throw new IllegalArgumentException("Paths beginning with " +
                                               "META-INF/" +
                                               " are reserved");
        }

        // Because keys ignore case, "Doc.txt" and "doc.txt" collide here.
        if(m_sources.containsKey(path))
        {
            File other = (File) m_sources.get(path);
            throw new IllegalArgumentException("Files \"" + other.getPath() +
                                               "\" and \"" + source.getPath() +
                                               "\" have conflicting package " +
                                               "paths");
        }
        
        m_sources.put(path, source);
    }
    

    /**
     * Closes any streams that were opened by previous operations, and deletes the temporary
     * file of a package that was not finished.
     * 
     * <p>Packager can no longer be used after this method has been called.</p>
     *
     */
    public void close() 
    {
        try
        {
            // Errors from closing the stream are ignored, so the temporary file is still deleted.
            if(m_stream != null)
            {
                m_stream.close();
            }
        }
        catch(Exception e)
        {
        }
        if(m_tempFile != null)
        {
            // After a successful renameOutput, nothing remains at the temporary path, so this
            // delete does nothing.
            m_tempFile.delete();
        }
    }

    protected void renameOutput() throws IOException
    {
        // delete output file if it already exists (rename fails otherwise)
        if(m_output.exists())
        {
            // renameTo fails if the target exists, so an existing output is deleted first.
            boolean deleteSucceeded = m_output.delete();            
            if(!deleteSucceeded)
            {
                throw new IOException("Unable to create output file: " +
                                      m_output.getPath());
            }
        }
        
        // rename temp file to the requested output file
        boolean renameSucceeded = m_tempFile.renameTo(m_output);
        // renameTo reports failure by returning false rather than throwing.
        if(!renameSucceeded)
        {
            throw new IOException("Unable to create output file: " +
                                  m_output.getPath());
        }
    }
    
    /**
     * Called once, from the Packager constructor.
     */
    protected abstract UCFOutputStream newUCFOutputStream();

    protected SortedMap getSources()
    {
        // Returns the live map, sorted by path with case ignored.
        return m_sources;
    }

    protected UCFOutputStream getStream()
    {
        return m_stream;
    }
    
    protected File getOutput()
    {
        return m_output;
    }
}
