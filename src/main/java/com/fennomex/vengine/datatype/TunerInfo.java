package com.fennomex.vengine.datatype;

/**
 * A reading for the tuner: the note measured against, the cents from it and what to turn.
 */
public class TunerInfo {
    public enum TunerGuidance {
        loosenFineTuner, tightenFineTuner, loosenPeg, tightenPeg, audioNotDetected, tuned
    }

    private final PitchInfo pitchInfo;
    private int currentStringId = -1;
    private TunerGuidance tunerGuidance = TunerGuidance.audioNotDetected;
    private String userGuidanceText = "";

    public TunerInfo(PitchInfo pitchInfo) {
        this.pitchInfo = pitchInfo;
    }

    public int getMidiNoteNumber() {
        return pitchInfo.getMidiNoteNumber();
    }

    public int getCents() {
        return pitchInfo.getCents();
    }

    /**
     * The note's name in the current music style; empty when nothing was heard.
     */
    public String getDisplayName() {
        MIDIInfo midiInfo = pitchInfo.getMIDIInfo();
        return midiInfo == null ? "" : midiInfo.getDisplayName();
    }

    public int getCurrentStringId() {
        return currentStringId;
    }

    public void setCurrentStringId(int currentStringId) {
        this.currentStringId = currentStringId;
    }

    public TunerGuidance getTunerGuidance() {
        return tunerGuidance;
    }

    public void setTunerGuidance(TunerGuidance tunerGuidance) {
        this.tunerGuidance = tunerGuidance;
    }

    public void setUserGuidanceText(String userGuidanceText) {
        this.userGuidanceText = userGuidanceText;
    }

    public String getTunerGuidanceText() {
        return userGuidanceText;
    }
}
