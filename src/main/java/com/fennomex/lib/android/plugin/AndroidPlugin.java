package com.fennomex.lib.android.plugin;

import com.fennomex.vengine.datatype.event.TunerEventListener;
import com.fennomex.vengine.handlers.MusicStyleHandler;
import com.fennomex.vengine.midi.MIDIMappings;

/**
 * Readies the engine on Android and tells the listener.
 */
public class AndroidPlugin {

    public void init(TunerEventListener listener) throws Exception {
        MusicStyleHandler.getInstance();
        MIDIMappings.getInstance();
        listener.onVEngineInitialized();
    }
}
