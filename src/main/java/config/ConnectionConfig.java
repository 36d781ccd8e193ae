package config;

import java.util.concurrent.ExecutorService;

import net.p2p.ProtocolMap;
import net.p2p.TlsIdentity;

/**
 * What a client connection is opened with: the TLS identity, the stream handlers by protocol and
 * the executor that runs them.
 */
public interface ConnectionConfig {

    TlsIdentity getIdentity();

    ProtocolMap getHandlers();

    ExecutorService getExecutor();
}
