/*
 * Runs a microphone tuner for three strings shown as low, mid and high. The reference A, the note
 * naming, the saved tuning and the saved shift come from SharedPreferences and set three note
 * labels and five target frequencies. On each resume a TarsosDSP dispatcher is built: microphone
 * audio passes low-pass and high-pass filters and then an FFT_YIN pitch processor on a background
 * thread. Each confident result is posted to the UI thread, where getCent and getCent2 turn it
 * into a needle deviation, a note name and marks on matching target labels. onPause stops the
 * dispatcher and thread, so every resume starts a new audio chain. A four-step tutorial driven by
 * onClick runs until it is finished once, and a banner ad loads with the view.
 */
package com.tallarel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import be.tarsos.dsp.AudioDispatcher;
import be.tarsos.dsp.AudioEvent;
import be.tarsos.dsp.AudioProcessor;
import be.tarsos.dsp.filters.HighPass;
import be.tarsos.dsp.filters.LowPassFS;
import be.tarsos.dsp.pitch.PitchDetectionHandler;
import be.tarsos.dsp.pitch.PitchDetectionResult;
import be.tarsos.dsp.pitch.PitchProcessor;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class TunerFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach; handlePitch posts results through it and drops them while it is null.
     */
    private TunerActivity tunerActivity;
    /**
     * Cutoffs in Hz of the filters placed before pitch detection, so the detector mainly sees 55
     * to 880 Hz.
     */
    float lowPassFreq = 880;
    float highPassFreq = 55;

    /**
     * Reference A in Hz read from preferences; base and every target frequency derive from it.
     */
    double kPitchA;
    final String NOTE_SHIFT = "note-shift";
    final String NECK_TYPE = "neck-type";
    final String TUNING_TYPE = "baglama-tuning-types";
    final String TUTORIAL_FLAG = "tutorial_flag";
    Spinner spinner;
    ImageButton btnSettings;
    boolean isSharp;

    /**
     * Candidate sample rates and buffer sizes handed to AudioDispatcherFactory when the microphone
     * is opened.
     */
    private static int[] mSampleRates = new int[] { 44100, 22050, 11025, 8000};
    private static final int[] bufferSizes = { 4096, 2048, 1024 };

    AudioProcessor pitchEstimator;
    PitchDetectionHandler pitchDetectionHandler;
    Thread pitchThread;
    AudioDispatcher dispatcher;
    boolean isAudioStarted = false;
    float pitchInHz;

    TextView mid, high, low;
    TextView midF, highF1, highF2, lowF1, lowF2;
    TunerView centView;

    /**
     * noteShift is the low string's offset in semitones from kPitchA / 2, kept within -24 to 24 by
     * the arrow buttons. noteDisplay picks the row of the note tables. Fs0 is the accidental glyph
     * size in sp, and Fs is that size in pixels.
     */
    int noteShift = 0, noteDisplay = 0, Fs0 = 20, Fs;
    double cent;
    /**
     * Targets in Hz set by setNotes: f32 and f31 for the low string, f2 for the middle string, f12
     * and f11 for the high string. The d fields hold the detected pitch's offset from each target
     * in cents.
     */
    float f11, f12, f2, f31, f32;
    double f11d, f12d, f2d, f31d, f32d;
    int tuningType = 0;
    Typeface face, face2;
    float sp;
    /**
     * Per-tuning offsets in semitones of the middle string (diff1) and the high string (diff2)
     * above the low string, indexed by tuningType.
     */
    int[] diff1, diff2;
    /**
     * rounded is written by getCent and read right after it in handlePitch to pick the note name;
     * counter counts tutorial taps.
     */
    int rounded, counter = 0;

    /**
     * base starts at 27.5 Hz and is reset to kPitchA / 16, four octaves below the reference A. Any
     * whole multiple of 12 semitones above base therefore names an A.
     */
    double semitoneRatio, base = 110.0 / 4;

    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    ImageButton btnLeft, btnRight;

    String steel, wound;

    /**
     * Row 0 holds solfège names and row 1 holds letter names. Both rows start at A, so index 0
     * lines up with base and with the A that lowIndex counts from.
     */
    String[][] notesSharp = new String[][]{
            {"La", "La #", "Si", "Do", "Do #", "Re", "Re #", "Mi", "Fa", "Fa #", "Sol", "Sol #"},
            {"A", "A #", "B", "C", "C #", "D", "D #", "E", "F", "F #", "G", "G #"}};
    String[][] notesBemol = new String[][]{
            {"La", "Si b", "Si", "Do", "Re b", "Re", "Mi b", "Mi", "Fa", "Sol b", "Sol", "La b"},
            {"A", "B b", "B", "C", "D b", "D", "E b", "E", "F", "G b", "G", "A b"}};

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        tunerActivity = (TunerActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, so fields such as noteShift,
        // tuningType, counter and the audio state survive a rotation.
        setRetainInstance(true);

        // The callback needs no action; ads are only requested later in setupAds.
        MobileAds.initialize(getActivity(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_content, container, false);

        setupAds(rootView);

        centView = rootView.findViewById(R.id.centView);
        spinner = rootView.findViewById(R.id.spinner);
        btnSettings = rootView.findViewById(R.id.btnSettings);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), Preferences.class));
            }
        });

        // One editor is kept and reused for every preference write in this fragment.
        prefs = getActivity().getSharedPreferences(getString(R.string.shared_prefs_name), Context.MODE_PRIVATE);
        editor = prefs.edit();

        // The tutorial appears until its last step stores TUTORIAL_FLAG. lps is created here
        // because step 1 of onClick needs it.
        if(!prefs.getBoolean(TUTORIAL_FLAG, false)) {

            lps = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            final ViewTarget target = new ViewTarget(spinner);

            showcaseView = new ShowcaseView.Builder(getActivity())
                    .withHoloShowcase()
                    .setStyle(R.style.TextAppearance_ShowcaseView_Detail)
                    .setContentTitle(getString(R.string.txt_SC2_title))
                    .setContentText(getString(R.string.txt_SC2))
                    .setTarget(target)
                    .setOnClickListener(this)
                    .build();
            showcaseView.setButtonText(getString(R.string.btn_Next));
        }

        // Preferences store these settings as strings. The default "440.0f" parses because
        // parseFloat accepts a trailing f, and a non-numeric stored value throws
        // NumberFormatException.
        kPitchA = Float.parseFloat(prefs.getString(getString(R.string.pref_baseFreq_key), "440.0f"));

        // Any stored value other than "true" (ignoring case) selects flat names.
        isSharp = Boolean.parseBoolean(prefs.getString(getString(R.string.pref_keyDisplay_key), "true"));

        // Must be 0 or 1, the number of rows in the note tables.
        noteDisplay = Integer.parseInt(prefs.getString(getString(R.string.pref_notDisplay_key), "0"));

        noteShift = prefs.getInt(NOTE_SHIFT, 7);
        tuningType = prefs.getInt(TUNING_TYPE, 0);

        face = Typeface.createFromAsset(getContext().getAssets(), "DS-DIGI.ttf");
        face2 = Typeface.createFromAsset(getContext().getAssets(), "accidentals1.ttf");

        sp = getResources().getDisplayMetrics().scaledDensity;

        System.out.println(Fs + ": " + sp);
        // AbsoluteSizeSpan takes pixels, so the size in sp is scaled: with a scaledDensity of 2.0,
        // Fs is 40.
        Fs = (int) (Fs0 * sp);

        spinner.setSelection(tuningType);

        AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the tuning spinner changes tuningType; the choice is stored so it is
                // restored on the next start.
                if (parent.getId() == R.id.spinner) {
                    tuningType = position;
                    setNotes(tuningType, noteShift, isSharp, noteDisplay);
                    editor.putInt(TUNING_TYPE, tuningType).apply();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        spinner.setOnItemSelectedListener(spinnerListener);

        semitoneRatio = Math.pow(2, 1.0 / 12);

        steel = getString(R.string.steel_string);
        wound = getString(R.string.wounded_string);

        btnLeft = rootView.findViewById(R.id.btnLeft);
        btnRight = rootView.findViewById(R.id.btnRight);

        // Each arrow moves every string by one semitone within -24 to 24, then rebuilds the labels
        // and saves the shift.
        View.OnClickListener buttonListeners = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btnLeft:
                        noteShift--;
                        if (noteShift < -24) {
                            noteShift = -24;
                        }
                        setNotes(tuningType, noteShift, isSharp, noteDisplay);
                        editor.putInt(NOTE_SHIFT, noteShift).apply();
                        editor.apply();
                        break;

                    case R.id.btnRight:
                        noteShift++;
                        if (noteShift > 24) {
                            noteShift = 24;
                        }
                        setNotes(tuningType, noteShift, isSharp, noteDisplay);
                        editor.putInt(NOTE_SHIFT, noteShift).apply();
                        editor.apply();
                        break;
                }
            }
        };

        btnLeft.setOnClickListener(buttonListeners);
        btnRight.setOnClickListener(buttonListeners);

        high = rootView.findViewById(R.id.high);
        mid = rootView.findViewById(R.id.mid);
        low = rootView.findViewById(R.id.low);

        highF1 = rootView.findViewById(R.id.highF1);
        highF2 = rootView.findViewById(R.id.highF2);
        midF = rootView.findViewById(R.id.midF);
        lowF1 = rootView.findViewById(R.id.lowF1);
        lowF2 = rootView.findViewById(R.id.lowF2);

        // Both arrays need an entry for every spinner position, because tuningType indexes them.
        diff1 = getResources().getIntArray(R.array.tuning_diff_1);
        diff2 = getResources().getIntArray(R.array.tuning_diff_2);

        // setNotes needs diff1, diff2, the typefaces and all eight labels, so it runs only after
        // they are loaded.
        setNotes(tuningType, noteShift, isSharp, noteDisplay);
        centView.setMaxCent(TunerView.DEFAULT_MAX_CENT);
        centView.setMajorTickStep(TunerView.DEFAULT_MAJOR_TICK_STEP);
        centView.setMinorTicks(TunerView.DEFAULT_MINOR_TICKS);

        base = kPitchA / 16;

        return rootView;
    }

    //region Ad Setup
    private AdView mAdView;
    /**
     * Loads a banner into the layout's adView; none of the listener callbacks act.
     */
    private void setupAds(View rootView) {
        mAdView = rootView.findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }
            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
            }
            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
            }
            @Override
            public void onAdOpened() {
                // Code to be executed when the ad is displayed.
            }
        });
    }
    //endregion

    public PitchDetectionHandler getPitchDetectionHandler(){
        // handlePitch is called on the dispatcher's thread, and all of its work is posted to the
        // UI thread because it updates views.
        return new PitchDetectionHandler() {
            @Override
            public void handlePitch(final PitchDetectionResult pitchDetectionResult, AudioEvent audioEvent) {
                if (tunerActivity != null) {
                    tunerActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // TarsosDSP reports -1 as the pitch when it found none.
                            pitchInHz = pitchDetectionResult.getPitch();
                            // Only react to a confidently detected pitch.
                            if (pitchDetectionResult.isPitched() && pitchInHz != -1 && pitchDetectionResult.getProbability() > .92) {

                                // Each value is how many cents the detected pitch sits from one
                                // target. For example, 330 Hz against f32 = 329.63 Hz gives about
                                // +1.9 cents.
                                f11d = getCent2(f11, pitchInHz, base);
                                f12d = getCent2(f12, pitchInHz, base);
                                f2d = getCent2(f2, pitchInHz, base);
                                f31d = getCent2(f31, pitchInHz, base);
                                f32d = getCent2(f32, pitchInHz, base);

                                // A label is marked while the pitch is within CENT_THRESHOLD of
                                // its target, and unmarked otherwise.
                                swapBackground(highF1, Math.abs(f11d) <= TunerView.CENT_THRESHOLD);
                                swapBackground(highF2, Math.abs(f12d) <= TunerView.CENT_THRESHOLD);
                                swapBackground(midF, Math.abs(f2d) <= TunerView.CENT_THRESHOLD);
                                swapBackground(lowF1, Math.abs(f31d) <= TunerView.CENT_THRESHOLD);
                                swapBackground(lowF2, Math.abs(f32d) <= TunerView.CENT_THRESHOLD);

                                // getCent must run before the note lookup because it sets rounded.
                                // For 440 Hz with base 27.5, rounded is 48, cent is 0, and (48 +
                                // 24) % 12 = 0 selects "La" or "A".
                                cent = getCent(pitchInHz, base);
                                
                                // The cast truncates toward zero, so -3.7 cents is shown as -3.
                                centView.setCent((int) cent);

                                if (isSharp) {
                                    centView.setNote(notesSharp[noteDisplay][(rounded + 24) % 12]);
                                } else {
                                    centView.setNote(notesBemol[noteDisplay][(rounded + 24) % 12]);
                                }
                                centView.setFreq(pitchInHz);
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * Marks or unmarks a label through its clickable, focusable and focus state. Any visible
     * change comes from how the view draws those states.
     */
    public void swapBackground(View view, boolean isOn){
        view.setClickable(isOn);
        view.setFocusable(isOn);
        view.setFocusableInTouchMode(isOn);

        if(isOn){
            view.requestFocus();
        }else{
            view.clearFocus();
        }
    }

    /**
     * Truncates pitch to 0.1 Hz before the log (440.37 becomes 440.3), so the result moves in 0.1
     * Hz steps. With a = 27.5, 329.6 Hz gives about 42.999 semitones, rounded 43 (index 67 % 12 =
     * 7, "Mi" or "E"), and returns about -0.14 cents. The return value always lies between -50 and
     * 50.
     */
    public double getCent(float pitch, double a) {
        double d = ((int) (pitch * 10)) / 10.0f;
        // Semitones above the base; stores the nearest semitone and returns the deviation from it in cents.
        d = Math.log(d / a) * 1200 / Math.log(2.0) / 100;
        rounded = (int) Math.round(d);
        return 100 * (d - rounded);
    }

    /**
     * Returns how far f2 lies above f1 in cents; a cancels out of the difference. For example, f1
     * = 220 and f2 = 440 give 1200, and equal inputs give 0.
     */
    public double getCent2(float f1, float f2, double a) {
        //Finds the difference between two pitches in cents.
        double d1 = Math.log(f1 / a) / Math.log(2.0) * 12;
        double d2 = Math.log(f2 / a) / Math.log(2.0) * 12;
        return 100 * (d2 - d1);
    }

    /**
     * Rebuilds the three note labels and the five frequency labels, and stores the targets that
     * handlePitch compares against. When a name has an accidental, its last character (# or b)
     * gets typeface face2 and size Fs.
     */
    public void setNotes(int tuningType, int noteShift, boolean isSharp, int noteType) {

        SpannableStringBuilder high, mid, low;
        // Adding 24 keeps the index non-negative across the whole button range of noteShift,
        // -24 to 24. With noteShift = 7, the index is 31 % 12 = 7, which is "Mi" / "E".
        int lowIndex = (24 + noteShift) % 12;

        if (isSharp) {

            low = new SpannableStringBuilder(notesSharp[noteType][lowIndex]);
            if (low.toString().contains("#")) {
                low.setSpan(new CustomTypeFaceSpan("", face2), low.length() - 1, low.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                low.setSpan(new AbsoluteSizeSpan(Fs), low.length() - 1, low.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // The added 12 keeps the index non-negative as long as diff1[tuningType] is at least
            // -12. The same rule applies to diff2[tuningType] below.
            mid = new SpannableStringBuilder(notesSharp[noteType][(diff1[tuningType] + lowIndex + 12) % 12]);
            if (mid.toString().contains("#")) {
                mid.setSpan(new CustomTypeFaceSpan("", face2), mid.length() - 1, mid.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mid.setSpan(new AbsoluteSizeSpan(Fs), mid.length() - 1, mid.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            high = new SpannableStringBuilder(notesSharp[noteType][(lowIndex + diff2[tuningType] + 12) % 12]);
            if (high.toString().contains("#")) {
                high.setSpan(new CustomTypeFaceSpan("", face2), high.length() - 1, high.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                high.setSpan(new AbsoluteSizeSpan(Fs), high.length() - 1, high.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // this. selects the TextView fields, which the local builders shadow.
            this.low.setText(low);
            this.mid.setText(mid);
            this.high.setText(high);

        } else {
            low = new SpannableStringBuilder(notesBemol[noteType][lowIndex]);
            if (low.toString().contains("b")) {
                low.setSpan(new CustomTypeFaceSpan("", face2), low.length() - 1, low.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                low.setSpan(new AbsoluteSizeSpan(Fs), low.length() - 1, low.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            mid = new SpannableStringBuilder(notesBemol[noteType][(diff1[tuningType] + lowIndex + 12) % 12]);
            if (mid.toString().contains("b")) {
                mid.setSpan(new CustomTypeFaceSpan("", face2), mid.length() - 1, mid.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mid.setSpan(new AbsoluteSizeSpan(Fs), mid.length() - 1, mid.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            high = new SpannableStringBuilder(notesBemol[noteType][(lowIndex + diff2[tuningType] + 12) % 12]);
            if (high.toString().contains("b")) {
                high.setSpan(new CustomTypeFaceSpan("", face2), high.length() - 1, high.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                high.setSpan(new AbsoluteSizeSpan(Fs), high.length() - 1, high.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            this.low.setText(low);
            this.mid.setText(mid);
            this.high.setText(high);
        }

        // Target frequencies are computed from the A one octave below kPitchA. With A = 440 Hz and
        // noteShift = 7, f32 = 220 * 2^(7/12), about 329.6 Hz, and f31, one octave lower, is about
        // 164.8 Hz.
        // f11 and f31 are always an octave below f12 and f32.
        f11 = (float) (kPitchA / 2 * Math.pow(semitoneRatio, noteShift + diff2[tuningType] - 12));
        f12 = (float) (kPitchA / 2 * Math.pow(semitoneRatio, noteShift + diff2[tuningType]));
        f2 = (float) (kPitchA / 2 * Math.pow(semitoneRatio, noteShift + diff1[tuningType]));
        f31 = (float) (kPitchA / 2 * Math.pow(semitoneRatio, noteShift - 12));
        f32 = (float) (kPitchA / 2 * Math.pow(semitoneRatio, noteShift));

        // %2.1f prints one decimal, for example 329.6, under the string kind (wound or steel).
        highF1.setText(String.format("%s\n%2.1f", wound, f11));
        // Marks are cleared because the targets have just changed.
        swapBackground(highF1, false);
        
        highF2.setText(String.format("%s\n%2.1f", steel, f12));
        swapBackground(highF2, false);

        midF.setText(String.format("%s\n%2.1f", steel, f2));
        swapBackground(midF, false);

        lowF1.setText(String.format("%s\n%2.1f", wound, f31));
        swapBackground(lowF1, false);

        lowF2.setText(String.format("%s\n%2.1f", steel, f32));
        swapBackground(lowF2, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Settings are reread on every resume so that changes made in the Preferences screen take
        // effect.
        kPitchA = Float.parseFloat(prefs.getString(getString(R.string.pref_baseFreq_key), "440.0f"));
        base = kPitchA / 16;

        isSharp = Boolean.parseBoolean(prefs.getString(getString(R.string.pref_keyDisplay_key), "true"));

        noteDisplay = Integer.parseInt(prefs.getString(getString(R.string.pref_notDisplay_key), "0"));
        
        setNotes(tuningType, noteShift, isSharp, noteDisplay);
        
        // The needle shows A until the first pitch arrives.
        if (isSharp) {
            centView.setNote(notesSharp[noteDisplay][0]);
        } else {
            centView.setNote(notesBemol[noteDisplay][0]);
        }

        startListening();
    }

    /**
     * Builds and starts the audio chain; the guard skips all of it while a dispatcher already
     * exists.
     */
    private void startListening() {

        if(!isAudioStarted && dispatcher==null) {

            // Opens the default microphone with no buffer overlap. A null result becomes an
            // exception thrown out of onResume.
            dispatcher = AudioDispatcherFactory.fromDefaultMicrophone(mSampleRates, bufferSizes, 0);
            if(dispatcher== null){
                throw new IllegalArgumentException("Buffer size is too small to init AudioRecord");
            }

            // Processors run in the order they are added, so the filters act on each buffer before
            // pitchEstimator sees it.
            LowPassFS lowPass = new LowPassFS(lowPassFreq, AudioDispatcherFactory.sampleRate);//Pre pitch detecion
            HighPass highPass = new HighPass(highPassFreq, AudioDispatcherFactory.sampleRate);//Pre pitch detection
            dispatcher.addAudioProcessor(lowPass);
            dispatcher.addAudioProcessor(highPass);

            // The pitch processor and its handler are made once and reused on later resumes,
            // keeping the sampleRate and bufferSize the factory had at that first creation.
            if(pitchEstimator == null) {
                pitchDetectionHandler = getPitchDetectionHandler();
                pitchEstimator = new PitchProcessor(PitchProcessor.PitchEstimationAlgorithm.FFT_YIN, AudioDispatcherFactory.sampleRate, AudioDispatcherFactory.bufferSize, pitchDetectionHandler);
            }
            dispatcher.addAudioProcessor(new LowPassFS(lowPassFreq,AudioDispatcherFactory.sampleRate));
            dispatcher.addAudioProcessor(new HighPass(highPassFreq,AudioDispatcherFactory.sampleRate));


            dispatcher.addAudioProcessor(pitchEstimator);

            // onPause clears pitchThread, so each resume gets a new thread for the new dispatcher.
            // A Thread can be started only once, which is why the NEW state is checked.
            if (pitchThread == null) pitchThread = new Thread(dispatcher, "Audio Dispatcher");

            if(pitchThread.getState().equals(Thread.State.NEW)) pitchThread.start();

            isAudioStarted = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // stop ends the dispatcher's loop. Clearing the field and the flag lets startListening
        // build a new chain on the next resume.
        if( isAudioStarted && dispatcher != null){
            dispatcher.stop();
            dispatcher = null;
            isAudioStarted = false;
        }

        if(pitchThread != null){
            pitchThread.interrupt();
            pitchThread = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Set only while the tutorial runs; onClick is reached only through the ShowcaseView button.
     */
    ShowcaseView showcaseView;
    RelativeLayout.LayoutParams lps;
    /**
     * Each tap of the showcase button moves the tutorial one step: left arrow, then right arrow
     * with the button moved to the top right, then a final step with no target and dimmed
     * controls, then close. counter keeps growing after that, but no case matches.
     */
    @Override
    public void onClick(View v) {
        switch (counter){
            case 0:
                showcaseView.setShowcase(new ViewTarget(btnLeft), true);
                showcaseView.setContentTitle(getString(R.string.txt_SC3_title));
                showcaseView.setContentText(getString(R.string.txt_SC3));
                break;

            case 1:
                lps.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                showcaseView.setButtonPosition(lps);
                showcaseView.setShowcase(new ViewTarget(btnRight), true);
                showcaseView.setContentTitle(getString(R.string.txt_SC4_title));
                showcaseView.setContentText(getString(R.string.txt_SC4));
                break;

            case 2:
                showcaseView.setTarget(Target.NONE);
                showcaseView.setContentTitle(getString(R.string.txt_SC5_title));
                showcaseView.setContentText(getString(R.string.txt_SC5));
                showcaseView.setButtonText(getString(R.string.btn_Close));
                setAlpha(0.4f, spinner, btnLeft, btnRight);
                break;

            case 3:
                showcaseView.hide();
                setAlpha(1.0f, spinner, btnLeft, btnRight);
                // The stored flag keeps the tutorial from showing on later starts.
                editor.putBoolean(TUTORIAL_FLAG, true).apply();
                break;
        }
        counter++;
    }

    private void setAlpha(float alpha, View... views){
        for(View view: views){
            view.setAlpha(alpha);
        }
    }
}
