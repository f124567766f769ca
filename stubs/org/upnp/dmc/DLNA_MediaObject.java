// Stand-in for the UPnP control stack org.upnp.dmc that the library calls: the metadata of one
// ContentDirectory object (Browse BrowseMetadata): its date and its res elements.
package org.upnp.dmc;

import java.util.ArrayList;
import java.util.List;

public class DLNA_MediaObject {
	public String m_Date = "";
	public List<ItemResource> itemresource = new ArrayList<ItemResource>();

	public static class ItemResource {
		// -1 when the res element has no size attribute
		public long m_Size = -1;
		public String m_Resolution = null;
		public String m_Uri = "";
	}
}
