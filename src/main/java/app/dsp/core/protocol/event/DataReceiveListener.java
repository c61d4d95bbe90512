/*
 * Interface through which parsed head-unit frames reach the pages. Its one method carries the
 * frame's type and the whole frame as unsigned values.
 */
package app.dsp.core.protocol.event;

import app.dsp.core.protocol.ChannelMap;

/**
 * Receives each checked frame from the head unit, after BluetoothController has stored its values
 * in AppState. rawData is the whole frame as unsigned values: [2] is the type code, [3] the
 * payload length, the payload starts at [4]. Called on BTService's reader thread.
 */
public interface DataReceiveListener {
    void onReceive(ChannelMap.CommandType type, int[] rawData);
}
