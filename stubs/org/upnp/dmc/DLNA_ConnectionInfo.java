// Stand-in for the UPnP control stack org.upnp.dmc that the library calls: the answer of
// ConnectionManager GetCurrentConnectionInfo, only named in the listener's callbacks.
package org.upnp.dmc;

public class DLNA_ConnectionInfo {
}
