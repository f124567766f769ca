// Stand-in for the UPnP control stack org.upnp.dmc that the library calls: the answer of
// AVTransport GetPositionInfo, times in seconds.
package org.upnp.dmc;

public class DLNA_PositionInfo {
	public int track;
	public long track_duration;
	public String track_metadata;
	public String track_uri;
	public long rel_time;
	public long abs_time;
	public int rel_count;
	public int abs_count;

	public DLNA_PositionInfo(int track, long track_duration, String track_metadata, String track_uri,
			long rel_time, long abs_time, int rel_count, int abs_count) {
		this.track = track;
		this.track_duration = track_duration;
		this.track_metadata = track_metadata;
		this.track_uri = track_uri;
		this.rel_time = rel_time;
		this.abs_time = abs_time;
		this.rel_count = rel_count;
		this.abs_count = abs_count;
	}
}
