/*
 * Checks a tuner run against expected results. Each TunerInfo sample given to updateTuningInfo is
 * counted twice: once in a map keyed by display name and once in a map keyed by MIDI number. Each
 * entry sums cents and counts hits. validate takes the most frequent entry of each map and passes
 * only if the display name, the MIDI number and the average cents rounded to 10 all match the
 * stored expected values. init must run before any samples, since it creates both maps and gives
 * the test's music style to the suite helper.
 */
package com.fennomex.tuner;

import android.util.Log;

import com.fennomex.lib.android.activity.TestCase;
import com.fennomex.lib.android.activity.TestSuiteHelper;
import com.fennomex.vengine.datatype.MusicConfigs.InstrumentMusicStyle;
import com.fennomex.vengine.datatype.TunerInfo;
import com.fennomex.vengine.datatype.VInstrument;
import com.fennomex.vengine.handlers.MusicStyleHandler;

import java.util.HashMap;
import java.util.Iterator;

class TunerTestCase extends TestCase {

    static final private String TAG = "TunerTestCase";

    /**
     * Running totals for one note: cents is the sum of all sample cents, so the average is cents
     * divided by count.
     */
    private class TunerAggrInfo {
        private String displayNoteName;
        private int midiNoteNumber;
        private int cents;
        private  int count;

        TunerAggrInfo() {
            this.cents = 0;
            this.count = 0;
        }

        @Override
        public String toString() {
            return "TunerAggrInfo{" +
                    "displayNoteName='" + displayNoteName + '\'' +
                    ", midiNoteNumber=" + midiNoteNumber +
                    ", cents=" + cents +
                    ", count=" + count +
                    '}';
        }
    }

    private HashMap<String, TunerAggrInfo> tunerAggrInfoMapByDispName;
    private HashMap<Integer, TunerAggrInfo> tunerAggrInfoMapByMidiNum;

    private int primaryMidiNum;
    private String primaryDisplayNoteName = null;
    private int roundedAvgCents;

    private VInstrument.CentsCalculationRefType centsCalculationRefType =
            VInstrument.CentsCalculationRefType.OpenStrings;

    public TunerTestCase() {
        Log.d(TAG, "Initializing TunerTestCase");
    }

    /**
     * Copies the expected values and the cents reference type but not the maps, so the clone needs
     * its own init before it takes samples.
     */
    private TunerTestCase(TunerTestCase in, int reps){
        super(in, reps);
        this.primaryMidiNum = in.primaryMidiNum;
        this.primaryDisplayNoteName = in.primaryDisplayNoteName;
        this.roundedAvgCents = in.roundedAvgCents;
        this.centsCalculationRefType = in.centsCalculationRefType;
    }

    @Override
    public TunerTestCase clone(int count) {
        return new TunerTestCase(this, count);
    }

    public void init(TestSuiteHelper sHelper) throws Exception {

        tunerAggrInfoMapByDispName = new HashMap<String, TunerAggrInfo>();
        tunerAggrInfoMapByMidiNum = new HashMap<Integer, TunerAggrInfo>();

        // get the instrument music style
        InstrumentMusicStyle instrMusicStyle =
                MusicStyleHandler.getInstance().getInstrumentMusicStyleById(this.getInstrumentMusicStyleId());

        // set the ref note
        if (instrMusicStyle.isDisplayRefNote()) {
            instrMusicStyle.setRefNote(this.getRefNote());
        }

        sHelper.setMusicStyle(instrMusicStyle);
    }


    /**
     * Adds one sample to both maps. An entry is created the first time a key is seen, taking its
     * name and MIDI number from that sample, and both maps receive every sample.
     */
    void updateTuningInfo(TunerInfo tunerInfo) {

        String displayName = tunerInfo.getDisplayName();
        int midiNum = tunerInfo.getMidiNoteNumber();

        {
            TunerAggrInfo tunerAggrInfo = tunerAggrInfoMapByDispName.get(displayName);
            if (tunerAggrInfo == null) {
                tunerAggrInfo = new TunerAggrInfo();
                tunerAggrInfo.midiNoteNumber = midiNum;
                tunerAggrInfo.displayNoteName = displayName;
                tunerAggrInfoMapByDispName.put(displayName, tunerAggrInfo);
            }

            tunerAggrInfo.cents += tunerInfo.getCents();
            tunerAggrInfo.count += 1;
        }

        {
            TunerAggrInfo tunerAggrInfo = tunerAggrInfoMapByMidiNum.get(midiNum);
            if (tunerAggrInfo == null) {
                tunerAggrInfo = new TunerAggrInfo();
                tunerAggrInfo.midiNoteNumber = midiNum;
                tunerAggrInfo.displayNoteName = displayName;
                tunerAggrInfoMapByMidiNum.put(midiNum, tunerAggrInfo);
            }

            tunerAggrInfo.cents += tunerInfo.getCents();
            tunerAggrInfo.count += 1;
        }
    }

    TestCaseResult validate() {

        TunerAggrInfo tunerAggrInfoDispName = this.getMostFrequentNote(this.tunerAggrInfoMapByDispName);

        TunerAggrInfo tunerAggrInfoMidiNum = this.getMostFrequentNote(this.tunerAggrInfoMapByMidiNum);

        if ((tunerAggrInfoDispName != null) &&
                (tunerAggrInfoMidiNum != null)) {

            // resolution of 10 cents, increase/decrease resolution by modifying 10
            int roundedAvgCentsCalc = (int) (Math.round((double) tunerAggrInfoDispName.cents / tunerAggrInfoDispName.count / 10) * 10);

            if ((tunerAggrInfoDispName.displayNoteName.compareTo(this.primaryDisplayNoteName) == 0) &&
                    (tunerAggrInfoMidiNum.midiNoteNumber == this.primaryMidiNum) &&
                    (roundedAvgCentsCalc == this.roundedAvgCents)){
                testCaseResult = TestCaseResult.Passed;
            }
            else {
                testCaseResult = TestCaseResult.Failed;
            }
        } else {
            // Either map being empty, meaning no samples arrived since init, counts as a failure.
            testCaseResult = TestCaseResult.Failed;
        }

        return testCaseResult;
    }

    /**
     * Returns the entry with the highest count, or null for an empty map. The strict comparison
     * keeps the first entry reached on a tie, and HashMap iteration order is not specified, so a
     * tie may resolve to either note.
     */
    private <K> TunerAggrInfo getMostFrequentNote(HashMap<K, TunerAggrInfo> tunerMap) {

        TunerAggrInfo mostFrequentTunerAggrInfo = null;
        int maxCount = 0;
        Iterator<K> iter = tunerMap.keySet().iterator();
        while (iter.hasNext()) {

            K key = iter.next();
            TunerAggrInfo currTunerAggrInfo = tunerMap.get(key);

            if (currTunerAggrInfo.count > maxCount) {
                maxCount = currTunerAggrInfo.count;
                mostFrequentTunerAggrInfo = currTunerAggrInfo;
            }
        }

        return mostFrequentTunerAggrInfo;
    }
}
