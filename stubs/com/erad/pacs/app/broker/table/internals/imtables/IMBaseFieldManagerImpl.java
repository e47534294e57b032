// Stand-in for the PACS host's field manager: field IDs to the column names of stubs/sql/pacs.sql.
package com.erad.pacs.app.broker.table.internals.imtables;

import java.util.Map;

public class IMBaseFieldManagerImpl
{
    /** field ID -> column: patient name, ID, accession number (study table); device category ID, name, parent, resource limit */
    private static final Map<String, String> s_columns = Map.of(
        "PANM", "PNAME", "PAID", "PID", "ACCN", "ACCNO",
        "DCID", "ID", "DCNA", "NAME", "DCPA", "PARENT", "DCRN", "RESOURCENO");

    /**
     * @param fieldId field ID
     * @return its column name, null for an unknown field
     */
    public static String staticGetDbName(String fieldId)
    {
        return s_columns.get(fieldId);
    }
}
