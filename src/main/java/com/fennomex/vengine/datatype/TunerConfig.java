package com.fennomex.vengine.datatype;

/**
 * The tuner's settings: the target that the pickers choose. An empty note means Auto and an
 * empty octave means any octave.
 */
public class TunerConfig extends VConfig {
    private static TunerConfig instance = null;

    private VInstrument.CentsCalculationRefType centsCalculationRefType =
            VInstrument.CentsCalculationRefType.AllMidiNotes;
    private String selectedNote = "";
    private String selectedOctave = "";

    private TunerConfig() {
        init();
    }

    public static synchronized TunerConfig getInstance() {
        if (instance == null) {
            instance = new TunerConfig();
        }
        return instance;
    }

    /**
     * Back to the current style's default: the open strings for string instruments, all notes
     * otherwise.
     */
    public void init() {
        centsCalculationRefType = VInstrument.getInstance().getMidiForOpenStrings() != null
                ? VInstrument.CentsCalculationRefType.OpenStrings
                : VInstrument.CentsCalculationRefType.AllMidiNotes;
        selectedNote = "";
        selectedOctave = "";
    }

    public VInstrument.CentsCalculationRefType getCentsCalculationRefType() {
        return centsCalculationRefType;
    }

    public void setCentsCalculationRefType(VInstrument.CentsCalculationRefType centsCalculationRefType) {
        this.centsCalculationRefType = centsCalculationRefType;
    }

    public String getSelectedNote() {
        return selectedNote;
    }

    public void setSelectedNote(String selectedNote) {
        this.selectedNote = selectedNote;
    }

    public String getSelectedOctave() {
        return selectedOctave;
    }

    public void setSelectedOctave(String selectedOctave) {
        this.selectedOctave = selectedOctave;
    }
}
