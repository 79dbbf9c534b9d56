package com.fennomex.vengine.datatype.event;

import com.fennomex.vengine.datatype.TunerInfo;

/**
 * What the engine tells the tuner screen.
 */
public interface TunerEventListener {
    void onVEngineInitialized();

    void onUpdateTuningInfo(TunerInfo tunerInfo);

    /**
     * The reading has ended; keepRunning false means the tuner stopped.
     */
    void onStoppedEvent(boolean keepRunning);
}
