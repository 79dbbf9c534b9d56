/*
 * The start command's host: Robolectric stands in for the phone. It launches TunerActivity with
 * the record permission granted, feeds the microphone stand-in from -Daudio=FILE.wav (silence
 * without it), runs the app until the audio ends, prints each reading as the screen shows it and
 * saves the screen as target/tuner-screen.png.
 *   mvn test -Dtest=TunerStart -Daudio=FILE.wav
 */
package com.fennomex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennomex.tuner.R;
import com.fennomex.tuner.TunerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TunerStart {
    private static final String[] GUIDANCE = {"loosen_top_peg", "tighten_top_peg", "loosen_bottom_peg",
            "tighten_bottom_peg", "loosen_fine_tuner", "tighten_fine_tuner"};

    @Test
    public void start() throws Exception {
        String audio = System.getProperty("audio", "");
        MicrophoneStandIn.play(audio.isEmpty() ? null : new File(audio));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        TunerActivity activity = Robolectric.buildActivity(TunerActivity.class).setup().get();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        View playTuner = activity.findViewById(R.id.playTuner);
        File screenshot = new File("target/tuner-screen.png");
        screenshot.delete();
        String shown = null;
        long deadline = System.currentTimeMillis() + 600_000;
        while (System.currentTimeMillis() < deadline) {
            String reading = reading(activity);
            if (!reading.equals(shown)) {
                shown = reading;
                System.out.println(reading);
                // The screen is kept while it shows a note; the final one is kept otherwise.
                if (text(activity, R.id.tunerMeterCents).length() > 0) {
                    save(activity, screenshot);
                }
            }
            if (!looper.isIdle()) {
                looper.runOneTask();
            } else if (playTuner.getVisibility() == View.VISIBLE) {
                break;
            } else {
                Thread.sleep(5);
            }
        }
        if (!screenshot.exists()) {
            save(activity, screenshot);
        }
        System.out.println("Screen saved as " + screenshot.getAbsolutePath());
    }

    private static String reading(TunerActivity activity) {
        return "note: " + text(activity, R.id.notesSliderCurrent)
                + " | cents: " + text(activity, R.id.tunerMeterCents)
                + " | string: " + text(activity, R.id.detectedString)
                + " | guidance: " + guidance(activity)
                + " | comment: " + text(activity, R.id.tunerComments);
    }

    private static String text(TunerActivity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    private static String guidance(TunerActivity activity) {
        ImageView image = (ImageView) activity.findViewById(R.id.tunerGuidanceImage);
        if (image == null || image.getVisibility() != View.VISIBLE || image.getDrawable() == null) {
            return "none";
        }
        Drawable.ConstantState state = image.getDrawable().getConstantState();
        for (String name : GUIDANCE) {
            int id = activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
            if (activity.getDrawable(id).getConstantState() == state) {
                return name;
            }
        }
        return "shown";
    }

    private static void save(TunerActivity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0) {
            return;
        }
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
