// Stand-in for the PACS host's user manager envelope: a signed-in user's name with the signature the user manager gave it.
package com.erad.pacs.services.usermanager.client;

import java.io.Serializable;

public class Envelope implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final String m_user;
    public final String m_signature;

    public Envelope(String user, String signature)
    {
        m_user = user;
        m_signature = signature;
    }
}
