// Stand-in for the PACS host's user manager facade: signs a service in and gives the session of its envelope.
package com.erad.pacs.services.usermanager.client.interfaces;

import com.erad.pacs.services.usermanager.client.Envelope;
import com.erad.pacs.services.usermanager.client.Session;

import java.util.function.Supplier;

public interface UserManagerFacade
{
    /** what Connector.get hands out this facade for */
    Supplier<UserManagerFacade> Caller = Local::new;

    /** signs the service in: an envelope with a session of the service's user */
    Envelope loginService(String service);

    /** @return the session of the envelope */
    Session sessionSignatureCheck(Envelope envelope);

    /** the user manager of this process */
    class Local implements UserManagerFacade
    {
        public Envelope loginService(String service)
        {
            return new Envelope(new Session(service));
        }

        public Session sessionSignatureCheck(Envelope envelope)
        {
            return envelope.m_session;
        }
    }
}
