// Stand-in for the UPnP control stack org.upnp.dmc that the library calls: one container or
// item of a ContentDirectory Browse result (DIDL-Lite).
package org.upnp.dmc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DLNA_ContentObj implements Parcelable {
	public String objid = "";
	public String name = "";
	// the upnp:class text, e.g. "object.container.storageFolder"
	public String container = "";
	public List<String> srcuri = new ArrayList<String>();

	public DLNA_ContentObj() {}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(objid);
		dest.writeString(name);
		dest.writeString(container);
		dest.writeStringList(srcuri);
	}

	public static final Parcelable.Creator<DLNA_ContentObj> CREATOR = new Parcelable.Creator<DLNA_ContentObj>() {
		@Override
		public DLNA_ContentObj createFromParcel(Parcel in) {
			DLNA_ContentObj c = new DLNA_ContentObj();
			c.objid = in.readString();
			c.name = in.readString();
			c.container = in.readString();
			c.srcuri = in.createStringArrayList();
			return c;
		}

		@Override
		public DLNA_ContentObj[] newArray(int size) {
			return new DLNA_ContentObj[size];
		}
	};
}
