// Stand-in for the PACS host's user manager facade: signs a service in and checks the signature of its envelope.
package com.erad.pacs.services.usermanager.client.interfaces;

import com.erad.pacs.services.usermanager.client.Envelope;
import com.erad.pacs.services.usermanager.client.Session;

import java.security.SecureRandom;
import java.util.function.Supplier;

public interface UserManagerFacade
{
    /** what Connector.get hands out this facade for */
    Supplier<UserManagerFacade> Caller = Local::new;

    /** signs the service in: an envelope for the service's user, signed by this process */
    Envelope loginService(String service);

    /** @return the session of the envelope's user; SecurityException where the signature is not this process's */
    Session sessionSignatureCheck(Envelope envelope);

    /** the user manager of this process: signatures are hashes of the user with a key made at start */
    class Local implements UserManagerFacade
    {
        private static final long s_key = new SecureRandom().nextLong();

        private static String sign(String user)
        {
            return Long.toHexString(s_key ^ ((long) user.hashCode() << 17));
        }

        public Envelope loginService(String service)
        {
            if (service == null || service.isEmpty())
                throw new SecurityException("No service name");
            return new Envelope(service, sign(service));
        }

        public Session sessionSignatureCheck(Envelope envelope)
        {
            if (envelope == null || !sign(envelope.m_user).equals(envelope.m_signature))
                throw new SecurityException("Bad envelope signature");
            return new Session(envelope.m_user);
        }
    }
}
