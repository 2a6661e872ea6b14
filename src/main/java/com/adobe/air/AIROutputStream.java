package com.adobe.air;

import com.adobe.ucf.UCFOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.zip.ZipEntry;

/**
 * UCFOutputStream subclass that builds a digest over the written entries.
 */
public class AIROutputStream extends UCFOutputStream
{
    private UCFOutputStream.FileRecord hashFileRecord;
    private MessageDigest hashDigest;

    public AIROutputStream()
    {
        try
        {
            // The digest collects every byte passed to processBytes. SHA-256 yields 32 bytes,
            // which sets the size of the hash entry.
            hashDigest = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException("SHA-256 digest algorithm not available");
        }
    }

    public void addDebugFile(String path, boolean addToSignature) throws IOException
    {
        // empty marker file
        byte[] data = new byte[0];

        // create record
        UCFOutputStream.FileRecord record = new UCFOutputStream.FileRecord(new Date());
        record.path = path;
        record.size = data.length;

        // write file data
        addFile(record, new ByteArrayInputStream(data), addToSignature, false);
    }

    public void addHashFile(String path) throws IOException
    {
        // determine size of digest block
        int size = hashDigest.getDigestLength();

        // generate extra properties
        hashFileRecord = new UCFOutputStream.FileRecord(new Date());
        hashFileRecord.path = path;
        // The header offset is kept so that beforeClose can seek back and rewrite this header.
        hashFileRecord.lfhOffset = raf.getFilePointer();
        hashFileRecord.size = size;
        // Size and compressedSize are equal, so the digest bytes take exactly this much space.
        hashFileRecord.compressedSize = size;
        byte[] lfh = getLocalFileHeader(hashFileRecord);

        // write LFH and a placeholder for the digest
        raf.write(lfh);
        // Zero bytes hold the digest's place until close. Writing it in place afterwards leaves
        // every later entry at the same offset.
        raf.write(new byte[size]);

        // add to list
        files.add(hashFileRecord);
    }

    public void addEntry(ZipEntry entry, InputStream data) throws IOException
    {
        // create file record
        UCFOutputStream.FileRecord record = new UCFOutputStream.FileRecord(new Date(entry.getTime()));
        record.path = entry.getName();
        record.size = entry.getSize();

        // write file data
        addFile(record, data, true, true);
    }

    protected void beforeClose() throws IOException
    {
        // Nothing is rewritten if no hash entry was added.
        if (hashFileRecord != null)
        {
            // generate digest
            byte[] digest = hashDigest.digest();

            // determine digest-crc
            crc.reset();
            // The CRC was not known when the placeholder header was written. It is computed here
            // from the finished digest.
            crc.update(digest);

            // update record with computed fields
            hashFileRecord.crc32 = crc.getValue();

            // swap in computed digest with LFH
            raf.seek(hashFileRecord.lfhOffset);
            // The path and sizes are unchanged, so the rebuilt header has the original length and
            // overwrites it exactly.
            os.reset();
            // local file header signature
            os.writeLong(0x04034b50L);
            writeCommonHeaderBlock(hashFileRecord);
            os.writeString(hashFileRecord.path);
            byte[] lfh = os.getBytes();
            raf.write(lfh);
            raf.write(digest);
        }
    }

    protected void processBytes(byte[] bytes, int numBytes)
    {
        // run digest
        hashDigest.update(bytes, 0, numBytes);
    }
}
