// Stand-in for the PACS host's table broker facade, which names the database columns of the host's table fields.
package com.erad.pacs.app.broker.table;

import com.erad.pacs.app.broker.table.internals.imtables.IMBaseFieldManagerImpl;

import java.util.function.Supplier;

public class TableBrokerFacade
{
    /** what Connector.get hands out this facade for */
    public static final Supplier<TableBrokerFacade> Caller = TableBrokerFacade::new;

    /**
     * @param fieldId field ID (e.g. DCNA)
     * @return its column name, null for an unknown field
     */
    public String getDbName(String fieldId)
    {
        return IMBaseFieldManagerImpl.staticGetDbName(fieldId);
    }
}
