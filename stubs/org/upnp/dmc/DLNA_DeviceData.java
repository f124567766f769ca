// Stand-in for the UPnP control stack org.upnp.dmc that the library calls: one discovered
// renderer or media server, as read from its device description.
package org.upnp.dmc;

import android.os.Parcel;
import android.os.Parcelable;

public class DLNA_DeviceData implements Parcelable {
	public String URN = "";
	public String devicename = "";
	public String localip = "";
	public String[] iconurl = null;
	public int maxVolume = 100;
	public int stepVolume = 1;
	public String deviceType = "";
	public String location = "";
	public String avtService = "";
	public String avtControlUrl = null;
	public String rcService = "";
	public String rcControlUrl = null;
	public String cdService = "";
	public String cdControlUrl = null;

	public DLNA_DeviceData() {}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(URN);
		dest.writeString(devicename);
		dest.writeString(localip);
		dest.writeStringArray(iconurl);
		dest.writeInt(maxVolume);
		dest.writeInt(stepVolume);
		dest.writeString(deviceType);
		dest.writeString(location);
		dest.writeString(avtService);
		dest.writeString(avtControlUrl);
		dest.writeString(rcService);
		dest.writeString(rcControlUrl);
		dest.writeString(cdService);
		dest.writeString(cdControlUrl);
	}

	public static final Parcelable.Creator<DLNA_DeviceData> CREATOR = new Parcelable.Creator<DLNA_DeviceData>() {
		@Override
		public DLNA_DeviceData createFromParcel(Parcel in) {
			DLNA_DeviceData d = new DLNA_DeviceData();
			d.URN = in.readString();
			d.devicename = in.readString();
			d.localip = in.readString();
			d.iconurl = in.createStringArray();
			d.maxVolume = in.readInt();
			d.stepVolume = in.readInt();
			d.deviceType = in.readString();
			d.location = in.readString();
			d.avtService = in.readString();
			d.avtControlUrl = in.readString();
			d.rcService = in.readString();
			d.rcControlUrl = in.readString();
			d.cdService = in.readString();
			d.cdControlUrl = in.readString();
			return d;
		}

		@Override
		public DLNA_DeviceData[] newArray(int size) {
			return new DLNA_DeviceData[size];
		}
	};
}
