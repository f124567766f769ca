// Stand-in for the UPnP control stack org.upnp.dmc that the library calls: the listener that
// hears of discovered devices and of the results of renderer actions.
package org.upnp.dmc;

import java.util.List;

public interface UpnpControllerInterface {
	void OnUpdateRenderDevice();

	void OnUpdateServerDevice();

	void OnGetProtocolInfoResult(int code, DLNA_DeviceData device, List<String> source, List<String> sink);

	void OnGetMediaInfoResult(int code, DLNA_DeviceData device, DLNA_MediaInfo obj);

	void OnSetAVTransportURIResult(int code, DLNA_DeviceData device);

	void OnSetMuteResult(int code, DLNA_DeviceData device);

	void OnSetVolumeResult(int code, DLNA_DeviceData device);

	void OnGetMuteResult(int code, DLNA_DeviceData device, String channel, boolean bMute);

	void OnGetVolumeResult(int code, DLNA_DeviceData device, String channel, int CurrentVolume);

	void OnPlayResult(int code, DLNA_DeviceData device);

	void OnPauseResult(int code, DLNA_DeviceData device);

	void OnStopResult(int code, DLNA_DeviceData device);

	void OnNextResult(int code, DLNA_DeviceData device);

	void OnPreviousResult(int code, DLNA_DeviceData device);

	void OnGetCurrentConnectionIDsResult(int code, DLNA_DeviceData device, String connectionids);

	void OnGetCurrentConnectionInfoResult(int code, DLNA_DeviceData device, DLNA_ConnectionInfo obj);

	void OnGetCurrentTransportActionsResult(int code, DLNA_DeviceData device);

	void OnSetPlayModeResult(int code, DLNA_DeviceData device);

	void OnGetTransportSettingsResult(int code, DLNA_DeviceData device, DLNA_TransportSettings settings);

	void OnSeekResult(int code, DLNA_DeviceData device);

	void OnGetPositionInfoResult(int code, DLNA_DeviceData device, DLNA_PositionInfo pos_Info);

	void OnGetTransportInfoResult(int code, DLNA_DeviceData device, DLNA_TransportInfo obj);

	void OnMRStateVariablesChanged(int nPropertyIndex, String szPropertyValue);
}
