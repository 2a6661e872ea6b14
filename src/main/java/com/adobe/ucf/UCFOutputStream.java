/*
 * Builds a ZIP archive through a RandomAccessFile. For each entry it writes a local header with
 * zero CRC and compressed size, then streams the data after it, either raw-deflated or stored.
 * While streaming it computes a CRC-32 and, when asked, a signing digest, and afterwards it
 * rewrites the header in place. Every finished entry is kept in files, and close appends a central
 * directory and end record built from those records. The header buffer os and the crc field are
 * shared by all entries, so entries are written one at a time. The expected order is setOutput
 * first, then entries (the mimetype first), then finalizeSig after the last signed entry, then
 * close.
 */
package com.adobe.ucf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes a UCF/PKG file: a ZIP archive whose entries may be signed.
 */
public class UCFOutputStream
{
    /**
     * Compression method for stored entries.
     */
    private static final int METHOD_STORED = 0;

    /**
     * Compression method for deflated entries.
     */
    private static final int METHOD_DEFLATED = 8;

    /**
     * An entry of the archive.
     */
    public static class FileRecord
    {
        /**
         * Package path of the entry.
         */
        public String path;

        /**
         * Uncompressed size.
         */
        public long size;

        /**
         * Compressed size.
         */
        public long compressedSize;

        /**
         * CRC-32 of the uncompressed data.
         */
        public long crc32;

        /**
         * Offset of the local file header in the archive.
         */
        public long lfhOffset;

        /**
         * Turned into the DOS time and date fields each time a header for this record is built.
         */
        private Date m_date;

        /**
         * Written as the compression method field; addFile overwrites it before the first header
         * is written, so this default matters only for a record never passed through addFile.
         */
        private int m_method = METHOD_STORED;

        /**
         * Constructs a stored entry.
         * 
         * @param date
         *            Modification date of the entry.
         */
        public FileRecord(Date date)
        {
            m_date = date;
        }
    }

    /**
     * Little-endian buffer for building headers.
     */
    protected static class HeaderBuffer extends ByteArrayOutputStream
    {
        /**
         * Writes the two low bytes of a value.
         * 
         * @param value
         *            The value to write.
         */
        public void writeShort(int value)
        {
            // Little-endian, low byte first: 0x1234 is written as 0x34 then 0x12, and any bits
            // above the low 16 are dropped.
            write(value & 0xff);
            write((value >> 8) & 0xff);
        }

        /**
         * Writes the four low bytes of a value.
         * 
         * @param value
         *            The value to write.
         */
        public void writeLong(long value)
        {
            // Two little-endian shorts, low half first, so 0x04034b50 comes out as 50 4b 03 04;
            // only the low 32 bits of the long reach the output.
            writeShort((int) (value & 0xffff));
            writeShort((int) ((value >> 16) & 0xffff));
        }

        /**
         * Writes a string as UTF-8.
         * 
         * @param value
         *            The string to write.
         */
        public void writeString(String value) throws IOException
        {
            // No length prefix is written; callers write the byte length separately, as
            // writeCommonHeaderBlock does for the path.
            write(value.getBytes("UTF-8"));
        }

        /**
         * @return The bytes written since the last reset.
         */
        public byte[] getBytes()
        {
            // toByteArray returns a new array, so the result stays valid after the buffer is reset
            // for the next header.
            return toByteArray();
        }
    }

    /**
     * Null until setOutput and again after close; close uses the null to return early on a repeat
     * call.
     */
    protected RandomAccessFile raf;
    /**
     * FileRecords in the order their entries were finished; close lists them in this order in the
     * central directory.
     */
    protected List files = new ArrayList();
    /**
     * One checksum shared by all entries and reset at the start of each, so only one entry can be
     * in progress at a time.
     */
    protected CRC32 crc = new CRC32();
    /**
     * Scratch buffer shared by the local headers and the whole central directory; each user resets
     * it before writing.
     */
    protected HeaderBuffer os = new HeaderBuffer();

    private CodeSigner m_signer = new CodeSigner();

    /**
     * Opens the file the archive is written to.
     * 
     * @param output
     *            The archive file.
     */
    public void setOutput(File output) throws FileNotFoundException
    {
        // Mode rw creates the file if it is missing, and the pointer starts at zero, so the first
        // entry begins at offset 0.
        raf = new RandomAccessFile(output, "rw");
    }

    /**
     * @param key
     *            The private key that signs the package.
     */
    public void setPrivateKey(PrivateKey key)
    {
        m_signer.setPrivateKey(key);
    }

    /**
     * @param certchain
     *            Certificates for building the signer's chain.
     */
    public void setCertificateChain(Certificate[] certchain)
    {
        m_signer.setCertificateChain(certchain);
    }

    /**
     * @param cert
     *            The signer's certificate.
     */
    public void setSignerCertificate(Certificate cert)
    {
        m_signer.setSignerCertificate(cert);
    }

    /**
     * @param url
     *            URL of the timestamp server, or null for no timestamp.
     */
    public void setTimestampURL(String url)
    {
        m_signer.setTimestampURL(url);
    }

    /**
     * Adds the MIME type entry, stored uncompressed. It must be the first entry.
     * 
     * @param data
     *            The MIME type bytes.
     * @param path
     *            Package path of the entry.
     * @param sign
     *            Whether the entry is signed.
     */
    public void addMimeTypeFile(byte[] data, String path, boolean sign) throws IOException
    {
        FileRecord record = new FileRecord(new Date());
        record.path = path;
        // This preset size appears only in the first copy of the header; addFile replaces it with
        // the count of bytes actually read.
        record.size = data.length;
        // compress false keeps the entry stored, so its bytes sit uncompressed right after its
        // header.
        addFile(record, new ByteArrayInputStream(data), sign, false);
    }

    /**
     * Adds a file as a deflated entry.
     * 
     * @param file
     *            The file to add.
     * @param path
     *            Package path of the entry.
     * @param sign
     *            Whether the entry is signed.
     */
    public void addFile(File file, String path, boolean sign) throws IOException
    {
        // The file's modification time becomes the entry's DOS timestamp.
        FileRecord record = new FileRecord(new Date(file.lastModified()));
        record.path = path;
        record.size = file.length();
        InputStream data = new FileInputStream(file);
        try
        {
            // The protected overload never closes its input, so the stream is closed here in
            // finally even when writing throws.
            addFile(record, data, sign, true);
        }
        finally
        {
            data.close();
        }
    }

    /**
     * Writes an entry: its local header, then its data, then goes back to complete the header.
     * 
     * @param record
     *            The entry.
     * @param data
     *            The uncompressed data.
     * @param addToSignature
     *            Whether the entry is signed.
     * @param compress
     *            Whether the data is deflated.
     */
    protected void addFile(FileRecord record, InputStream data, boolean addToSignature, boolean compress) throws IOException
    {
        // Set before the first header is built, so both copies of the header carry the same
        // method.
        record.m_method = compress ? METHOD_DEFLATED : METHOD_STORED;
        // Each entry starts where the previous one ended; this offset is used to seek back and is
        // later stored in the central directory.
        record.lfhOffset = raf.getFilePointer();
        // This first copy has zero CRC and compressed size and only reserves room. The rewrite
        // below has exactly the same length because the path and the zero extra field don't
        // change.
        raf.write(getLocalFileHeader(record));
        // compressedSize is measured from here, just past the header.
        long dataOffset = raf.getFilePointer();

        // nowrap true makes the output raw deflate data with no zlib header or checksum, which is
        // the form ZIP method 8 stores; the Deflater is created even for stored entries and
        // released below.
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        byte[] buffer = new byte[8192];
        byte[] deflated = new byte[8192];
        long size = 0;
        int bytesRead;
        // CRC and size always cover the uncompressed bytes, whichever method is used.
        crc.reset();
        while ((bytesRead = data.read(buffer)) != -1)
        {
            size += bytesRead;
            crc.update(buffer, 0, bytesRead);
            // Subclass hook that sees each uncompressed chunk before it is compressed or written.
            processBytes(buffer, bytesRead);
            // The digest is taken over uncompressed bytes, so it matches the entry's extracted
            // content.
            if (addToSignature)
                m_signer.updateFileDigest(buffer, 0, bytesRead);
            if (compress)
            {
                deflater.setInput(buffer, 0, bytesRead);
                // Deflates until this chunk is consumed, writing each output block as it appears;
                // data the deflater still holds internally is flushed by finish below.
                while (!deflater.needsInput())
                    raf.write(deflated, 0, deflater.deflate(deflated));
            }
            else
            {
                raf.write(buffer, 0, bytesRead);
            }
        }
        if (compress)
        {
            // finish makes the deflater emit what it still holds plus the end of the stream; for
            // empty input that end marker is all that is written.
            deflater.finish();
            while (!deflater.finished())
                raf.write(deflated, 0, deflater.deflate(deflated));
        }
        // Frees the deflater's native memory for both methods.
        deflater.end();

        record.size = size;
        record.crc32 = crc.getValue();
        // Bytes written since the header; for a stored entry this equals size.
        record.compressedSize = raf.getFilePointer() - dataOffset;

        // the header now holds the CRC and sizes
        long end = raf.getFilePointer();
        // Goes back to the header, rewrites it with the real CRC and sizes, and returns to the end
        // so the next entry follows this one.
        raf.seek(record.lfhOffset);
        raf.write(getLocalFileHeader(record));
        raf.seek(end);
        // Recorded only after the entry is complete, so an exception midway leaves it out of the
        // central directory.
        files.add(record);

        // The digest is finalized only after every chunk was fed, then filed in the manifest under
        // the entry's package path.
        if (addToSignature)
            m_signer.addFileDigestToManifest(m_signer.finalizeFileDigest(), record.path);
    }

    /**
     * @param record
     *            The entry.
     * @return The local file header of the entry.
     */
    protected byte[] getLocalFileHeader(FileRecord record) throws IOException
    {
        // Reset because os is shared; the returned copy holds only this header.
        os.reset();
        // local file header signature
        os.writeLong(0x04034b50L);
        // Fixed-size fields come first, then the path, with no extra field.
        writeCommonHeaderBlock(record);
        os.writeString(record.path);
        return os.getBytes();
    }

    /**
     * Writes the fields that the local and central headers share.
     * 
     * @param record
     *            The entry.
     */
    protected void writeCommonHeaderBlock(FileRecord record) throws IOException
    {
        // Calendar.getInstance uses the default time zone, so the header holds local time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(record.m_date);
        // Hours go in bits 11-15, minutes in 5-10 and halved seconds in 0-4. For example, 14:30:08
        // gives (14<<11)|(30<<5)|4 = 28672+960+4 = 29636, and an odd second such as 59 is stored
        // as 29.
        int dosTime = (calendar.get(Calendar.HOUR_OF_DAY) << 11) | (calendar.get(Calendar.MINUTE) << 5) | (calendar.get(Calendar.SECOND) / 2);
        // Years since 1980 go in bits 9-15, the month in 5-8 made one-based because Calendar
        // months start at zero, and the day in 0-4.
        int dosDate = ((calendar.get(Calendar.YEAR) - 1980) << 9) | ((calendar.get(Calendar.MONTH) + 1) << 5) | calendar.get(Calendar.DAY_OF_MONTH);

        // version needed to extract
        os.writeShort(20);
        // general purpose flags
        os.writeShort(0);
        // 0 for a stored entry, 8 for a deflated one.
        os.writeShort(record.m_method);
        os.writeShort(dosTime);
        os.writeShort(dosDate);
        // Zero in the first local header written by addFile; the real value arrives when that
        // header is rewritten.
        os.writeLong(record.crc32);
        os.writeLong(record.compressedSize);
        os.writeLong(record.size);
        // Counts UTF-8 bytes rather than chars, matching what writeString writes for the name.
        os.writeShort(record.path.getBytes("UTF-8").length);
        // extra field length
        os.writeShort(0);
    }

    /**
     * Signs the entries added so far and adds the signature as META-INF/signatures.xml.
     */
    public void finalizeSig() throws GeneralSecurityException, IOException
    {
        // The signer holds only the digests of entries added with signing on, so entries added
        // after this call are not covered.
        m_signer.sign();
        byte[] signature = m_signer.getSignatureXML().getBytes("UTF-8");

        FileRecord record = new FileRecord(new Date());
        record.path = "META-INF/signatures.xml";
        record.size = signature.length;
        // Deflated and not added to the signature itself; it lands after all earlier entries.
        addFile(record, new ByteArrayInputStream(signature), false, true);
    }

    /**
     * Writes the central directory and closes the archive. Does nothing when no archive is open.
     */
    public void close() throws IOException
    {
        // A second call returns here, since the first close set raf to null.
        if (raf == null)
            return;

        // Runs before the offset is taken, so anything a subclass appends still lands before the
        // central directory.
        beforeClose();

        // Entries are written back to back from offset zero, so the file length is where the
        // central directory starts.
        long centralOffset = raf.length();
        // os now gathers every central header into one buffer, which is written with a single
        // write.
        os.reset();
        Iterator iterator = files.iterator();
        while (iterator.hasNext())
        {
            FileRecord record = (FileRecord) iterator.next();
            // central file header signature
            os.writeLong(0x02014b50L);
            // version made by
            os.writeShort(20);
            // Reuses the local header fields, so each central entry carries the final CRC and
            // sizes kept in its record.
            writeCommonHeaderBlock(record);
            // comment length, disk number, internal and external attributes
            os.writeShort(0);
            os.writeShort(0);
            os.writeShort(0);
            os.writeLong(0);
            // Offset of this entry's local header, so readers can find its data from the central
            // directory.
            os.writeLong(record.lfhOffset);
            os.writeString(record.path);
        }
        // Taken before the end record is appended, so it counts the central headers only.
        int centralSize = os.size();

        // end of central directory record
        os.writeLong(0x06054b50L);
        // Disk numbers are zero because the archive is a single piece.
        os.writeShort(0);
        os.writeShort(0);
        // Entries on this disk and in total are both files.size(), each written as a 16-bit value.
        os.writeShort(files.size());
        os.writeShort(files.size());
        os.writeLong(centralSize);
        os.writeLong(centralOffset);
        // Archive comment length is zero.
        os.writeShort(0);

        raf.seek(centralOffset);
        raf.write(os.getBytes());
        raf.close();
        raf = null;
    }

    /**
     * Called by close before the central directory is written.
     */
    protected void beforeClose() throws IOException
    {
    }

    /**
     * Receives the uncompressed data of every entry as it is written.
     * 
     * @param bytes
     *            Buffer holding the data.
     * @param numBytes
     *            Number of bytes of data in the buffer.
     */
    protected void processBytes(byte[] bytes, int numBytes)
    {
    }
}
