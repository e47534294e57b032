// Stand-in for the PACS host's user manager envelope: what a signed-in service hands on, its session.
package com.erad.pacs.services.usermanager.client;

import java.io.Serializable;

public class Envelope implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final Session m_session;

    public Envelope(Session session)
    {
        m_session = session;
    }
}
