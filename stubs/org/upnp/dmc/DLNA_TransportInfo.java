// Stand-in for the UPnP control stack org.upnp.dmc that the library calls: the answer of
// AVTransport GetTransportInfo.
package org.upnp.dmc;

public class DLNA_TransportInfo {
	public String cur_transport_state;
	public String cur_transport_status;
	public String cur_speed;

	public DLNA_TransportInfo(String state, String status, String speed) {
		cur_transport_state = state;
		cur_transport_status = status;
		cur_speed = speed;
	}
}
