// Stand-in for the PACS host's user manager session: the user signed in.
package com.erad.pacs.services.usermanager.client;

import java.io.Serializable;

public class Session implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final String m_user;

    public Session(String user)
    {
        m_user = user;
    }
}
