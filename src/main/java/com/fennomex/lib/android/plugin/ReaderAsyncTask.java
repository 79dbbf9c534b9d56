/*
 * doInBackground builds the reader on the caller's thread: either a microphone reader, or a file
 * reader that is opened and then handed to the init listener so playback can be set up before
 * recognition starts. Both kinds are passed to recognizer.start with the event listener and
 * config. The task also serves as the file reader's progress listener, logging the start and never
 * asking to stop.
 */
package com.fennomex.lib.android.plugin;

import android.app.Activity;
import android.util.Log;

import com.fennomex.vengine.datatype.VConfig;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.datatype.event.TunerEventListener;
import com.fennomex.vengine.handlers.Recognizer;
import com.fennomex.vengine.transform.AudioReader;

import java.io.File;

/**
 * Opens the microphone or a file and starts the recognizer on it; the recognizer reads on its own
 * thread, so the caller is not blocked.
 */
public class ReaderAsyncTask implements AndroidAudioFileReader.FileReaderInitListener {
    private static final String TAG = "ReaderAsyncTask";

    public interface ReaderAsyncInitListener {
        void initReaderForPlaying(AndroidAudioFileReader reader);

        void onFailure(AndroidAudioFileReader.FileReaderInitListener.ActionType actionType, ViolinException ve);
    }

    private final Activity activity;
    private final AudioReader.ReaderUsage readerUsage;
    private final Recognizer recognizer;
    private final TunerEventListener listener;
    private final VConfig vConfig;
    private ReaderAsyncInitListener readerAsyncInitListener = null;

    public ReaderAsyncTask(Activity activity, AudioReader.ReaderUsage readerUsage, Recognizer recognizer,
                           TunerEventListener listener, VConfig vConfig) {
        this.activity = activity;
        this.readerUsage = readerUsage;
        this.recognizer = recognizer;
        this.listener = listener;
        this.vConfig = vConfig;
    }

    public void setReaderAsyncInitListener(ReaderAsyncInitListener readerAsyncInitListener) {
        this.readerAsyncInitListener = readerAsyncInitListener;
    }

    public void doInBackground(AudioReader.AudioSrc audioSrc, String fileName) {
        try {
            AudioReader reader;
            if (audioSrc == AudioReader.AudioSrc.Microphone) {
                reader = new AndroidMicrophoneReader(vConfig);
            } else {
                AndroidAudioFileReader fileReader = new AndroidAudioFileReader(vConfig);
                // The file is opened here, before the recognizer starts, so an unreadable or
                // unsupported file fails at this point and is reported through onFailure.
                fileReader.open(new File(fileName), this);
                if (readerAsyncInitListener != null) {
                    readerAsyncInitListener.initReaderForPlaying(fileReader);
                }
                reader = fileReader;
            }
            recognizer.start(reader, listener, vConfig);
        } catch (ViolinException ve) {
            // Without an init listener, a failure to open the microphone or the file goes
            // unreported.
            if (readerAsyncInitListener != null) {
                readerAsyncInitListener.onFailure(ActionType.Reader, ve);
            }
        }
    }

    @Override
    public void onStart(ActionType actionType) {
        Log.i(TAG, readerUsage + " " + actionType + " started in " + activity.getLocalClassName());
    }

    @Override
    public boolean onProgress(ActionType actionType, float fractionDone) {
        // Always true, so reading a file is never cancelled from here.
        return true;
    }
}
