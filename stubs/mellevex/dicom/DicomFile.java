// Stand-in for the PACS host's DICOM library: reads the data elements of a DICOM Part 10 file.
package mellevex.dicom;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The top-level text values of a DICOM Part 10 file (explicit or implicit VR little endian; nested sequences
 * and bulk data are skipped).
 */
public class DicomFile
{
    private static final int ITEM = 0xFFFEE000, ITEM_END = 0xFFFEE00D, SEQ_END = 0xFFFEE0DD;
    private static final String LONG_VRS = "OB OW OF SQ UT UN OD OL OV UC UR SV UV";
    private static final String BINARY_VRS = LONG_VRS + " US UL SS SL FL FD AT";

    /** PACS table columns and the tags (one, or date and time) they are read from */
    private static final Map<String, int[]> DB_TAGS = new HashMap<String, int[]>();
    static {
        DB_TAGS.put("PNAME", new int[] {0x00100010});
        DB_TAGS.put("PID", new int[] {0x00100020});
        DB_TAGS.put("ACCNO", new int[] {0x00080050});
        DB_TAGS.put("MODALITY", new int[] {0x00080060});
        DB_TAGS.put("STYIUID", new int[] {0x0020000D});
        DB_TAGS.put("SERIUID", new int[] {0x0020000E});
        DB_TAGS.put("SOPIUID", new int[] {0x00080018});
        DB_TAGS.put("THEDATETIME", new int[] {0x00080020, 0x00080030});
        DB_TAGS.put("RCVDATETIME", new int[] {0x00080012, 0x00080013});
    }

    private final Map<Integer, String> m_values = new HashMap<Integer, String>();
    private InputStream m_in;
    private boolean m_explicit = true;

    /**
     * Reads a file.
     *
     * @param path the file
     * @throws IOException where it cannot be read or is no DICOM Part 10 file
     */
    public DicomFile(String path) throws IOException
    {
        try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
            m_in = in;
            byte[] preamble = read(132);
            if (!"DICM".equals(new String(preamble, 128, 4, StandardCharsets.ISO_8859_1)))
                throw new IOException(path + " is no DICOM Part 10 file");
            readElements(0);
        } finally {
            m_in = null;
        }
    }

    /**
     * @param tag the tag
     * @return its value (text, trailing blanks cut), or null where the file has none
     */
    public String getValue(DicomTag tag)
    {
        return m_values.get(tag.getTag());
    }

    /**
     * @param dbName a column of the PACS study or object table (PNAME, PID, ACCNO, MODALITY, STYIUID, SERIUID,
     *               SOPIUID, THEDATETIME, RCVDATETIME)
     * @return the value of the file for it (date/times as DICOM date and time joined), or null
     */
    public String getValueForDbName(String dbName)
    {
        int[] tags = DB_TAGS.get(dbName);
        if (tags == null)
            return null;
        String value = m_values.get(tags[0]);
        if (value != null && tags.length > 1)
            value += m_values.getOrDefault(tags[1], "");
        return value;
    }

    /**
     * Reads elements up to the end of the file (depth 0) or of an item of undefined length.
     *
     * @param depth 0 for the top level (whose values are kept)
     */
    private void readElements(int depth) throws IOException
    {
        while (true) {
            int first = m_in.read();
            if (first < 0 && depth == 0)
                return;
            if (first < 0)
                throw new EOFException("DICOM file ends inside an item");
            int group = first | m_in.read() << 8;
            int tag = group << 16 | u16();
            if (tag == ITEM_END) {
                u32();
                return;
            }
            if (depth == 0 && group != 2 && "1.2.840.10008.1.2".equals(m_values.get(0x00020010)))
                m_explicit = false;
            String vr = null;
            long length;
            if (m_explicit || group == 2) {
                vr = new String(read(2), StandardCharsets.ISO_8859_1);
                if (LONG_VRS.contains(vr)) {
                    u16();
                    length = u32();
                } else
                    length = u16();
            } else
                length = u32();
            if (length == 0xFFFFFFFFL)
                readItems(depth + 1);
            else if (depth > 0 || length > 65536 || (vr != null && BINARY_VRS.contains(vr)))
                skip(length);
            else
                m_values.put(tag, new String(read((int) length), StandardCharsets.ISO_8859_1).replaceAll("[\\s\\u0000]+$", ""));
        }
    }

    /** Reads the items of a sequence (or pixel data fragments) of undefined length. */
    private void readItems(int depth) throws IOException
    {
        while (true) {
            int tag = u16() << 16 | u16();
            long length = u32();
            if (tag == SEQ_END)
                return;
            if (tag == ITEM && length == 0xFFFFFFFFL)
                readElements(depth);
            else
                skip(length);
        }
    }

    private byte[] read(int n) throws IOException
    {
        byte[] b = m_in.readNBytes(n);
        if (b.length < n)
            throw new EOFException("DICOM file ends inside an element");
        return b;
    }

    private void skip(long n) throws IOException
    {
        m_in.skipNBytes(n);
    }

    private int u16() throws IOException
    {
        byte[] b = read(2);
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8;
    }

    private long u32() throws IOException
    {
        byte[] b = read(4);
        return (b[0] & 0xFFL) | (b[1] & 0xFFL) << 8 | (b[2] & 0xFFL) << 16 | (b[3] & 0xFFL) << 24;
    }
}
