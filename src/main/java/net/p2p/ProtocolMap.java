/*
 * Raw map keyed by ProtocolId; getProtocolNames collects the distinct names of its keys. A key of
 * any other type makes that method throw ClassCastException.
 */
package net.p2p;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

@SuppressWarnings({"serial", "unchecked", "rawtypes"})
public class ProtocolMap extends HashMap {

    public Set<String> getProtocolNames() {
        Set<String> result = new HashSet<>();
        Iterator<ProtocolId> iterator = keySet().iterator();
        while (iterator.hasNext()) {
            ProtocolId protocol = iterator.next();
            result.add(protocol.getName());
        }
        return result;
    }

}
