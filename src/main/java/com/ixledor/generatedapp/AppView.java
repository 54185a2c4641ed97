/*
 * Builds the whole drum-machine screen in code and wires every control to one DrumSequencer and
 * the SoundEngine instance. The screen has a two-line status display, a grid of control buttons, a
 * timeline strip, and three work areas (pads, step grid, animated drummer) that take turns in the
 * same space. Pad taps flow through onDrumHit into both the engine and the sequencer. The
 * sequencer reports back through onTick, onPlayHit, onStateChanged and onHitsUpdated, which
 * refresh the display, strip, grid and buttons. Dialogs built on demand handle mixing, timing,
 * saving and loading through BeatManager, audio and movie export, and AI requests whose busy,
 * error and retry state lives in fields so the dialog can be rebuilt at any time. Timing, snap and
 * AI approval persist in SharedPreferences, and a fingerprint of the recorded hits tells whether
 * the beat has been saved.
 */
package com.ixledor.generatedapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixledor.ai.PocketAi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Serves as both the sequencer's listener (tick, played-hit, state and hit-list callbacks) and the
 * pad view's hit listener, so all traffic between the audio objects and the widgets passes through
 * here. The AI approval button casts the constructor's Context to Activity, so that flow only
 * works when this view is created with an activity.
 */
public final class AppView extends FrameLayout implements DrumSequencer.SequencerListener, DrumKitView.DrumHitListener {

    /**
     * Obtained from SoundEngine.getInstance rather than built here; it plays pads and holds the
     * kit, reverb, delay, per-pad style and per-pad volume settings, and it is handed to both
     * exporters so renders use those settings.
     */
    private final SoundEngine soundEngine;
    /**
     * Created and owned by this view; it holds the recorded hits, tempo, bar count, loop, click,
     * quantize and latency settings, and onDetachedFromWindow stops it.
     */
    private final DrumSequencer sequencer;
    /**
     * Library of saved beats, read to fill the BEATS dialog and written by SAVE and DEL.
     */
    private final BeatManager beatManager;
    /**
     * Timeline strip above the work area; hidden only in step-grid mode.
     */
    private SequencerVisualizerView visualizerView;
    /**
     * Pad area for view mode 0; its hits arrive in onDrumHit and pad swaps in onPadOrderChanged.
     */
    private DrumKitView drumKitView;
    /**
     * Step-grid area for view mode 1; its edits go straight to sequencer.setStep and it is
     * refreshed through refreshGrid and onHitsUpdated.
     */
    private StepGridView stepGridView;
    /**
     * Animated drummer for view mode 2; it is fed played hits in onPlayHit and the beat name,
     * tempo and kit in updateDrummerInfo.
     */
    private DrummerView drummerView;

    private TextView vfdLine1; // BPM, Bar, Beat tracker
    private TextView vfdLine2; // Effects, Grid, Quant status
    private TextView vfdStatusBadge; // Small bright badge indicating recording state

    /**
     * All buttons are fields because the update helpers and sequencer callbacks rewrite their
     * labels and backgrounds after initViews creates them.
     */
    private Button btnRecord;
    private Button btnPlayStop;
    private Button btnLoop;
    private Button btnClick;
    private Button btnUndo;
    private Button btnClear;
    private Button btnBars;
    private Button btnReverb;
    private Button btnQuantize;
    private Button btnLatency;
    private Button btnQuantGrid;
    private Button btnAutoSnap;
    private Button btnStrength;
    private Button btnKitStyle;
    private Button btnPadSounds;
    private Button btnPadMixer;
    private Button btnMovePads;
    private Button btnSaveBeat;
    private Button btnBeatsLibrary;
    private Button btnDelay;
    private Button btnTapDelay;
    private Button btnFxMix;
    private Button btnView;
    private Button btnAiBeat;
    private Button btnMovie;

    // AI access-approval and request state
    private boolean aiApproved = false;
    /**
     * True from the moment a request is sent until its result or error callback; while set, the AI
     * dialog disables its inputs and startAiRequest returns at once, so at most one request is in
     * flight.
     */
    private boolean aiBusy = false;
    /**
     * Prompt text copied out of the input, used to refill the box each time showAiDialog rebuilds
     * it, including after returning from the approval screen.
     */
    private String aiPromptText = "";
    /**
     * Message shown in red on the next rebuild of the AI dialog; null means no error line.
     */
    private String aiError = null;
    /**
     * Request from the last failed call; reused together with aiRetryKey so a retry with unchanged
     * inputs sends the identical request. Both are cleared when any result arrives.
     */
    private JSONObject aiRetryRequest = null;
    /**
     * Key describing the inputs behind aiRetryRequest; a new attempt reuses that request only when
     * its own key is equal.
     */
    private String aiRetryKey = null;
    /**
     * The AI dialog currently on screen, so a rebuild can dismiss it first and only one copy is
     * ever showing.
     */
    private AlertDialog aiDialog = null;
    /**
     * Input box of the most recent AI dialog; readAiPrompt prefers its live text over
     * aiPromptText. It is replaced on every rebuild and is not cleared when the dialog closes.
     */
    private EditText aiInputRef = null;

    /**
     * Label in the BPM cell; rewritten by updateBpmText after tempo changes and beat loads.
     */
    private TextView bpmText;

    /**
     * Set while a movie export runs and cleared only in the exporter's success or error callback,
     * so a second MOVIE tap in between is turned away.
     */
    private boolean movieBusy = false;

    /**
     * Handler bound to the main looper: exporter callbacks are posted through it so their UI work
     * runs on the main thread, and it schedules the clearing of feedback messages.
     */
    private final Handler mainHandler;
    // Request code for the AI access screen
    private static final int AI_ACCESS_CODE = 7301;

    // View Toggle Mode: 0 = Drum Kit Pads (Standard), 1 = Step Grid Timeline, 2 = Live Drummer
    private int viewMode = 0;
    /**
     * Mirrors viewMode == 1; setViewMode updates both together.
     */
    private boolean showingGrid = false;

    // Unsaved-work tracking so the app never loses someone's beat silently.
    // cleanSignature is a fingerprint of the work at the moment it was last
    // saved (or loaded from scratch). Comparing against it tells us whether the
    // current session holds work that has not been saved yet.
    private long cleanSignature = 0L;
    /**
     * One-slot array so the LOAD handlers, created before the library dialog exists, can dismiss
     * it later; the slot is filled with the result of builder.show() and read only when a button
     * is pressed.
     */
    private final AlertDialog[] libraryDialogHolder = new AlertDialog[1];

    // Status feedback overlay messages
    private String vfdFeedbackMsg = null;
    /**
     * Pending runnable that clears the feedback message; kept so a newer message can cancel the
     * older timer and still get its full display time.
     */
    private Runnable clearFeedbackRunnable;

    // Name of the working beat
    private String currentBeatName = "My 80s Groove";

    /**
     * Sets up the engine, sequencer and stored settings before building widgets, because initViews
     * reads the sequencer's quantize, latency and tempo values for its initial button labels. It
     * ends with one display refresh in the stopped state at bar 1, beat 1.
     */
    public AppView(Context context) {
        super(context);
        setBackgroundColor(0xFF0D0F14);

        // Must exist before initViews, since showVfdFeedback and the exporter callbacks post
        // through it.
        mainHandler = new Handler(Looper.getMainLooper());

        soundEngine = SoundEngine.getInstance(context);
        sequencer = new DrumSequencer(soundEngine);
        // The listener callbacks use the widget fields, which are only filled by initViews further
        // down.
        sequencer.setListener(this);
        // The same preferences file is read again below as prefs and written by saveSnapPrefs and
        // the latency dialog; it holds input_latency_ms and the snap_on, snap_grid and
        // snap_strength keys.
        SharedPreferences timingPrefs = context.getSharedPreferences("pocket808_timing", Context.MODE_PRIVATE);
        // Default latency is estimated from the audio output buffer; a value saved
        // from the latency slider overrides it.
        int savedLatency = timingPrefs.getInt("input_latency_ms", estimateOutputLatencyMs(context));
        // A value saved from the latency dialog always wins; the estimate from the audio buffer is
        // only the default when no value has been stored yet.
        sequencer.setInputLatencyMs(savedLatency);

        beatManager = BeatManager.getInstance(context);
        // Approval survives restarts; onAiAccessResult writes it, and an AI error that looks like
        // an authorisation failure sets it back to false.
        aiApproved = context.getSharedPreferences("pocket808_ai", Context.MODE_PRIVATE).getBoolean("approved", false);

        // Restore magnetic snap preferences
        SharedPreferences prefs = context.getSharedPreferences("pocket808_timing", Context.MODE_PRIVATE);
        sequencer.setQuantizeEnabled(prefs.getBoolean("snap_on", true));
        // The grid is stored as an enum ordinal, so the value depends on the order of
        // QuantizeGrid's constants.
        DrumSequencer.QuantizeGrid[] grids = DrumSequencer.QuantizeGrid.values();
        int gridOrdinal = prefs.getInt("snap_grid", DrumSequencer.QuantizeGrid.Q_SIXTEENTH.ordinal());
        // Clamps the stored ordinal into the enum's range: with N grids a stored value of N or
        // more selects the last grid and a negative one selects the first, instead of throwing
        // ArrayIndexOutOfBoundsException.
        sequencer.setQuantizeGrid(grids[Math.max(0, Math.min(grids.length - 1, gridOrdinal))]);
        // Strength is a percentage; 100 is used when nothing has been saved yet.
        sequencer.setQuantizeStrength(prefs.getInt("snap_strength", 100));

        // Builds every widget; from here on the button and view fields are non-null.
        initViews(context);

        // Initial VFD update
        updateVfdDisplay(DrumSequencer.State.STOPPED, 0, 0, false);
    }

    /**
     * Builds the screen top to bottom in a vertical LinearLayout: status display, control grid,
     * timeline strip, then the three work areas, which share the remaining height with weight 1
     * and take turns being visible. Every click handler is attached here and captures context for
     * dialogs and preference writes.
     */
    private void initViews(Context context) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        // 1. Retro VFD 7-Segment / Monochrome LCD Dashboard
        LinearLayout vfdContainer = new LinearLayout(context);
        vfdContainer.setOrientation(LinearLayout.VERTICAL);
        vfdContainer.setPadding(dp(12), dp(6), dp(12), dp(6));
        vfdContainer.setBackground(createVfdDrawable());

        LinearLayout vfdTopRow = new LinearLayout(context);
        vfdTopRow.setOrientation(LinearLayout.HORIZONTAL);
        vfdTopRow.setGravity(Gravity.CENTER_VERTICAL);

        // The text set here is replaced by the constructor's updateVfdDisplay call, which uses its
        // own format.
        vfdLine1 = new TextView(context);
        vfdLine1.setText("▶ POCKET-808  |  TEMPO: 110 BPM  |  BAR: 1/2  |  BEAT 1");
        vfdLine1.setTextColor(0xFF34D399); // Bright green VFD LCD text
        vfdLine1.setTextSize(10.5f);
        vfdLine1.setSingleLine(true);
        vfdLine1.setEllipsize(TextUtils.TruncateAt.END);
        vfdLine1.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        // Zero width with weight 1 gives this line all the space left of the badge, and it is
        // ellipsized at the end when too long.
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        vfdTopRow.addView(vfdLine1, lp1);

        // Replaced on the first updateVfdDisplay call with the badge for the sequencer's state.
        vfdStatusBadge = new TextView(context);
        vfdStatusBadge.setText("● READY");
        vfdStatusBadge.setTextColor(0xFF22D3EE);
        vfdStatusBadge.setTextSize(10.5f);
        vfdStatusBadge.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        vfdStatusBadge.setPadding(dp(6), dp(2), dp(6), dp(2));
        vfdStatusBadge.setBackground(createBadgeDrawable(0xFF064E3B, 0xFF34D399));
        vfdTopRow.addView(vfdStatusBadge);

        vfdContainer.addView(vfdTopRow);

        // Up to two lines, ellipsized, because the settings summary built in updateVfdDisplay can
        // be long.
        vfdLine2 = new TextView(context);
        vfdLine2.setText("REV: [ROOM 40%] | DLY: [OFF] | GRID: [1/16] | 0 HITS");
        vfdLine2.setTextColor(0xFF6EE7B7); // Soft green HUD text
        vfdLine2.setTextSize(10.5f);
        vfdLine2.setTypeface(Typeface.MONOSPACE);
        vfdLine2.setMaxLines(2);
        vfdLine2.setEllipsize(TextUtils.TruncateAt.END);
        vfdLine2.setPadding(0, dp(3), 0, 0);
        vfdContainer.addView(vfdLine2);

        // Fixed 72dp height holds the top row plus two lines of the second line.
        LinearLayout.LayoutParams vfdParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(72));
        vfdParams.setMargins(dp(8), dp(6), dp(8), dp(4));
        root.addView(vfdContainer, vfdParams);

        // 2. Control Buttons Grid (4 rows, column count follows the number of controls)
        ControlGrid controlGrid = new ControlGrid(context, dp(34), dp(700), dp(3));
        controlGrid.setBackgroundColor(0xFF161922);
        controlGrid.setPadding(dp(3), dp(3), dp(3), dp(3));

        // 1. Record Button
        btnRecord = createRetroButton(context, "● REC", 0xFFDC2626, 0xFF991B1B);
        // Only forwards to the sequencer; the REC and PLAY labels change later in onStateChanged
        // when the sequencer reports its new state.
        btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sequencer.toggleRecord();
            }
        });
        controlGrid.addView(btnRecord);

        // 2. Play / Stop Button
        btnPlayStop = createRetroButton(context, "▶ PLAY", 0xFF0284C7, 0xFF075985);
        // Label updates for this button likewise come from onStateChanged, not from this handler.
        btnPlayStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sequencer.togglePlayStop();
            }
        });
        controlGrid.addView(btnPlayStop);

        // 3. Quantize Button
        btnQuantize = createRetroButton(context, "⚡ QUANT", 0xFF7C3AED, 0xFF5B21B6);
        btnQuantize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no hits there is nothing to move, so the user gets a hint instead of a call
                // into the sequencer.
                if (sequencer.getHitCount() == 0) {
                    showVfdFeedback("NOTHING TO QUANTIZE YET - RECORD A BEAT FIRST");
                } else {
                    // Quantizes to the current grid's subdivision; the returned count of adjusted
                    // hits is reported together with the grid label and strength setting.
                    int adjusted = sequencer.quantizeRecordedHits(sequencer.getQuantizeGrid().getSubdivision());
                    showVfdFeedback("✓ QUANTIZED " + adjusted + " HITS TO " + sequencer.getQuantizeGrid().getLabel()
                            + " (" + sequencer.getQuantizeStrength() + "%) - UNDO TO REVERT");
                }
            }
        });
        controlGrid.addView(btnQuantize);

        // 4. Grid Button (cycle value)
        btnQuantGrid = createRetroButton(context, "GRID " + sequencer.getQuantizeGrid().getLabel(), 0xFF6D28D9, 0xFF4C1D95);
        btnQuantGrid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps to the next grid, applies it, then stores it right away so the choice
                // survives a restart.
                DrumSequencer.QuantizeGrid next = sequencer.getQuantizeGrid().next();
                sequencer.setQuantizeGrid(next);
                btnQuantGrid.setText("GRID " + next.getLabel());
                saveSnapPrefs(context);
                showVfdFeedback("QUANTIZE GRID SET TO: " + next.getLabel());
                refreshVfdInfo();
            }
        });
        controlGrid.addView(btnQuantGrid);

        // 5. Auto-Snap Toggle
        btnAutoSnap = createRetroButton(context, "SNAP: " + (sequencer.isQuantizeEnabled() ? "ON" : "OFF"), 0xFF334155, 0xFF1E293B);
        // Replaces createRetroButton's background so the starting colour reflects the restored
        // snap state.
        btnAutoSnap.setBackground(createButtonDrawable(sequencer.isQuantizeEnabled() ? 0xFF6366F1 : 0xFF334155));
        btnAutoSnap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the snap flag, relabels and recolours the button, then persists it along
                // with the grid and strength.
                boolean newState = !sequencer.isQuantizeEnabled();
                sequencer.setQuantizeEnabled(newState);
                btnAutoSnap.setText("SNAP: " + (newState ? "ON" : "OFF"));
                btnAutoSnap.setBackground(createButtonDrawable(newState ? 0xFF6366F1 : 0xFF334155));
                saveSnapPrefs(context);
                showVfdFeedback(newState ? "SNAP ON: NEW HITS SNAP TO " + sequencer.getQuantizeGrid().getLabel()
                        : "SNAP OFF: HITS KEEP YOUR EXACT TIMING");
                refreshVfdInfo();
            }
        });
        controlGrid.addView(btnAutoSnap);

        // 6. Strength Button
        btnStrength = createRetroButton(context, "SNAP STR " + sequencer.getQuantizeStrength() + "%", 0xFF6366F1, 0xFF4F46E5);
        btnStrength.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the current strength, which may be any value restored from preferences.
                int s = sequencer.getQuantizeStrength();
                // Cycle 100 -> 75 -> 50 -> 25 -> 100
                int next = s > 75 ? 75 : (s > 50 ? 50 : (s > 25 ? 25 : 100));
                sequencer.setQuantizeStrength(next);
                btnStrength.setText("SNAP STR " + next + "%");
                saveSnapPrefs(context);
                showVfdFeedback(next == 100 ? "STRENGTH 100%: HITS LAND EXACTLY ON THE GRID"
                        : "STRENGTH " + next + "%: HITS MOVE PART-WAY TO THE GRID (KEEPS FEEL)");
            }
        });
        controlGrid.addView(btnStrength);

        // 7. View Toggle Button (Pads, Grid, Drummer)
        btnView = createRetroButton(context, "VIEW: PADS", 0xFFEA580C, 0xFFC2410C);
        btnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles 0 to 1 to 2 and back to 0, so setViewMode only ever receives one of the
                // three known modes from here.
                setViewMode((viewMode + 1) % 3);
            }
        });
        controlGrid.addView(btnView);

        // 8. Move Pads Arrangement Button
        btnMovePads = createRetroButton(context, "⇄ MOVE", 0xFFD97706, 0xFFB45309);
        btnMovePads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles pad move mode on the pad view; the button reads LOCK while moving is
                // allowed and MOVE otherwise.
                boolean newMode = !drumKitView.isMoveMode();
                drumKitView.setMoveMode(newMode);
                btnMovePads.setText(newMode ? "✓ LOCK" : "⇄ MOVE");
                btnMovePads.setBackground(createButtonDrawable(newMode ? 0xFF059669 : 0xFFD97706));
                if (newMode) {
                    showVfdFeedback("MOVE MODE: TAP 2 PADS TO SWAP OR DRAG THEM");
                } else {
                    showVfdFeedback("PAD LAYOUT LOCKED & SAVED!");
                }
            }
        });
        // Long-press the MOVE button to restore the default layout.
        btnMovePads.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long press restores the default pad order; returning true consumes the event so
                // the normal click does not also toggle move mode.
                drumKitView.resetPadOrder();
                showVfdFeedback("PAD LAYOUT RESET TO DEFAULT");
                return true;
            }
        });
        controlGrid.addView(btnMovePads);

        // 9. FX Dry/Wet Mixer Sliders
        btnFxMix = createRetroButton(context, "🎛 FX MIX", 0xFF0891B2, 0xFF0E7490);
        btnFxMix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFxMixerDialog(context);
            }
        });
        controlGrid.addView(btnFxMix);

        // 10. Pad Mixer Sliders (Adjust volume for each pad)
        btnPadMixer = createRetroButton(context, "🔊 MIXER", 0xFF2563EB, 0xFF1D4ED8);
        btnPadMixer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPadMixerDialog(context);
            }
        });
        controlGrid.addView(btnPadMixer);

        // 11. Save Beat Button
        btnSaveBeat = createRetroButton(context, "💾 SAVE", 0xFF15803D, 0xFF166534);
        btnSaveBeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSaveBeatDialog(context);
            }
        });
        controlGrid.addView(btnSaveBeat);

        // 12. Beats Library Button
        btnBeatsLibrary = createRetroButton(context, "📁 BEATS", 0xFF4338CA, 0xFF3730A3);
        btnBeatsLibrary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBeatsLibraryDialog(context);
            }
        });
        controlGrid.addView(btnBeatsLibrary);

        // 13. Global Kit Style Button
        btnKitStyle = createRetroButton(context, "KIT: " + soundEngine.getGlobalKitStyle().name(), 0xFF9333EA, 0xFF7E22CE);
        btnKitStyle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advances the global kit style; invalidate redraws the pads, and refreshVfdInfo
                // also pushes the new kit to the drummer through updateVfdDisplay.
                KitSoundStyle next = soundEngine.getGlobalKitStyle().next();
                soundEngine.setGlobalKitStyle(next);
                btnKitStyle.setText("KIT: " + next.name());
                drumKitView.invalidate();
                showVfdFeedback("KIT STYLE: " + next.name() + " (" + next.getDescription() + ")");
                refreshVfdInfo();
            }
        });
        controlGrid.addView(btnKitStyle);

        // 14. Custom Pad Sound/Style Button
        btnPadSounds = createRetroButton(context, "🎨 SOUNDS", 0xFF7C3AED, 0xFF6D28D9);
        btnPadSounds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPadSoundsDialog(context);
            }
        });
        controlGrid.addView(btnPadSounds);

        // 15. Reverb Mode Button
        btnReverb = createRetroButton(context, "REV: ROOM", 0xFF0D9488, 0xFF115E59);
        btnReverb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Computes the next reverb mode before the button is disabled.
                ReverbMode nextMode = soundEngine.getReverbMode().next();
                // Show a busy state until the reverb change has completed.
                btnReverb.setEnabled(false);
                btnReverb.setText("REV: ...");
                // Until the completion callback runs, the button stays disabled, so repeated taps
                // cannot start a second change on top of one still in progress; the callback
                // restores the button and its label.
                soundEngine.setReverbMode(nextMode, new Runnable() {
                    @Override
                    public void run() {
                        btnReverb.setEnabled(true);
                        updateReverbButtonText();
                        refreshVfdInfo();
                    }
                });
            }
        });
        controlGrid.addView(btnReverb);

        // 15b. Delay Mode / Toggle Button
        btnDelay = createRetroButton(context, "DELAY: OFF", 0xFF475569, 0xFF334155);
        btnDelay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advances the delay mode, then relabels the button and refreshes the display with
                // the new delay state.
                DelayMode nextMode = soundEngine.getDelayMode().next();
                soundEngine.setDelayMode(nextMode);
                updateDelayButtonText();
                refreshVfdInfo();
            }
        });
        controlGrid.addView(btnDelay);

        // 15c. Tap Tempo Button
        btnTapDelay = createRetroButton(context, "⏱ TAP DLY", 0xFF0284C7, 0xFF0369A1);
        btnTapDelay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap feeds the engine's tap-tempo; it returns the interval in ms, and the
                // delay tempo is read back after the tap so both numbers shown come from the
                // engine.
                int interval = soundEngine.registerDelayTap();
                int bpm = soundEngine.getDelayBpm();
                updateDelayButtonText();
                showVfdFeedback("⏱ TAP DELAY: " + bpm + " BPM (" + interval + "ms)");
                refreshVfdInfo();
            }
        });
        controlGrid.addView(btnTapDelay);

        // 16. Loop Button
        btnLoop = createRetroButton(context, "LOOP: ON", 0xFF16A34A, 0xFF15803D);
        btnLoop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips looping on the sequencer, then updateLoopButton reads the value back to
                // set the label and colour.
                boolean nextState = !sequencer.isLoopEnabled();
                sequencer.setLoopEnabled(nextState);
                updateLoopButton();
            }
        });
        controlGrid.addView(btnLoop);

        // 17. Metronome Click Button
        btnClick = createRetroButton(context, "CLICK: ON", 0xFF475569, 0xFF334155);
        btnClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the click on the sequencer, then updateClickButton reads the value back
                // for the label and colour.
                boolean nextState = !sequencer.isClickEnabled();
                sequencer.setClickEnabled(nextState);
                updateClickButton();
            }
        });
        controlGrid.addView(btnClick);

        // 18. Input Latency Button
        btnLatency = createRetroButton(context, "⏱ LAT " + sequencer.getInputLatencyMs() + "ms", 0xFF0891B2, 0xFF0E7490);
        btnLatency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLatencyDialog(context);
            }
        });
        controlGrid.addView(btnLatency);

        // 19. BPM Control Panel (+ / -)
        LinearLayout bpmPanel = new LinearLayout(context);
        bpmPanel.setOrientation(LinearLayout.VERTICAL);
        bpmPanel.setGravity(Gravity.CENTER);
        bpmPanel.setPadding(dp(2), dp(1), dp(2), dp(1));
        bpmPanel.setBackground(createButtonDrawable(0xFF1E232F));

        bpmText = new TextView(context);
        bpmText.setText(sequencer.getBpm() + " BPM");
        bpmText.setTextColor(0xFFF1F5F9);
        bpmText.setTextSize(9.5f);
        bpmText.setGravity(Gravity.CENTER);
        bpmText.setSingleLine(true);
        bpmText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        // Zero height with weights: the text gets 1 part of the panel height and the button row
        // 1.6 parts.
        bpmPanel.addView(bpmText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        LinearLayout bpmButtons = new LinearLayout(context);
        bpmButtons.setOrientation(LinearLayout.HORIZONTAL);
        bpmPanel.addView(bpmButtons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.6f));

        Button bpmMinus = createMiniButton(context, "-");
        LinearLayout.LayoutParams lpMinus = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        bpmMinus.setLayoutParams(lpMinus);
        // Minimum sizes are zeroed so the button can shrink to half of a small grid cell instead
        // of keeping the platform's default minimum.
        bpmMinus.setMinWidth(0);
        bpmMinus.setMinimumHeight(0);
        bpmMinus.setMinHeight(0);
        bpmMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps tempo down by 5 BPM; no bounds are checked here. refreshGrid passes the
                // new tempo to the step grid and, when stopped, the new loop length to the strip.
                sequencer.setBpm(sequencer.getBpm() - 5);
                updateBpmText();
                refreshGrid();
                refreshVfdInfo();
            }
        });
        bpmButtons.addView(bpmMinus);

        Button bpmPlus = createMiniButton(context, "+");
        LinearLayout.LayoutParams lpPlus = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        bpmPlus.setLayoutParams(lpPlus);
        bpmPlus.setMinWidth(0);
        bpmPlus.setMinimumHeight(0);
        bpmPlus.setMinHeight(0);
        bpmPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the minus button but 5 BPM up.
                sequencer.setBpm(sequencer.getBpm() + 5);
                updateBpmText();
                refreshGrid();
                refreshVfdInfo();
            }
        });
        bpmButtons.addView(bpmPlus);
        controlGrid.addView(bpmPanel);

        // 19. Bars Selector Button
        btnBars = createRetroButton(context, "2 BARS", 0xFF334155, 0xFF1E293B);
        btnBars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles bar count 1 to 2 to 4 and back to 1; any other value, such as 3 from a
                // loaded beat, goes to 1.
                int nextBars = 1;
                if (sequencer.getBars() == 1) nextBars = 2;
                else if (sequencer.getBars() == 2) nextBars = 4;
                else nextBars = 1;

                sequencer.setBars(nextBars);
                btnBars.setText(nextBars + (nextBars == 1 ? " BAR" : " BARS"));
                // The strip needs the new bar count to redraw its bar markers.
                visualizerView.updateState(sequencer.getState(), sequencer.isRecording(), nextBars);
                refreshGrid();
                refreshVfdInfo();
            }
        });
        controlGrid.addView(btnBars);

        // 20. Undo Button
        btnUndo = createRetroButton(context, "UNDO", 0xFF475569, 0xFF334155);
        btnUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo and clear only call the sequencer; the button itself never changes.
                sequencer.undoLastTake();
            }
        });
        controlGrid.addView(btnUndo);

        // 21. Clear Button
        btnClear = createRetroButton(context, "CLEAR", 0xFF7F1D1D, 0xFF991B1B);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sequencer.clearAll();
            }
        });
        controlGrid.addView(btnClear);

        // Re-add the controls in their display order.
        controlGrid.removeAllViews();
        controlGrid.addView(btnRecord);
        controlGrid.addView(btnPlayStop);
        controlGrid.addView(btnLoop);
        controlGrid.addView(btnClick);
        controlGrid.addView(btnUndo);
        controlGrid.addView(btnClear);
        controlGrid.addView(bpmPanel);
        controlGrid.addView(btnBars);
        controlGrid.addView(btnLatency);
        controlGrid.addView(btnQuantize);
        controlGrid.addView(btnQuantGrid);
        controlGrid.addView(btnAutoSnap);
        controlGrid.addView(btnStrength);
        controlGrid.addView(btnView);
        controlGrid.addView(btnKitStyle);
        controlGrid.addView(btnPadSounds);
        controlGrid.addView(btnReverb);
        controlGrid.addView(btnDelay);
        controlGrid.addView(btnTapDelay);
        controlGrid.addView(btnFxMix);
        controlGrid.addView(btnPadMixer);
        controlGrid.addView(btnMovePads);
        controlGrid.addView(btnSaveBeat);
        controlGrid.addView(btnBeatsLibrary);

        // 22. AI Beat Button
        btnAiBeat = createRetroButton(context, "✨ AI BEAT", 0xFFDB2777, 0xFFBE185D);
        btnAiBeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAiDialog(context);
            }
        });
        controlGrid.addView(btnAiBeat);

        // 23. Drummer Movie Button
        btnMovie = createRetroButton(context, "\uD83C\uDFAC MOVIE", 0xFFB45309, 0xFF92400E);
        btnMovie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMovieExport(context);
            }
        });
        controlGrid.addView(btnMovie);

        // Shrink button text so every control fits its grid cell
        for (int i = 0; i < controlGrid.getChildCount(); i++) {
            View child = controlGrid.getChildAt(i);
            if (child instanceof Button) {
                Button b = (Button) child;
                b.setTextSize(8.0f);
                b.setPadding(dp(1), dp(1), dp(1), dp(1));
            }
        }
        root.addView(controlGrid, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        // Timeline Visualizer (Bars/Beat progress)
        visualizerView = new SequencerVisualizerView(context);
        root.addView(visualizerView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(42)
        ));

        // Drum Kit pads view, filling the remaining space
        drumKitView = new DrumKitView(context);
        drumKitView.setListener(this);
        root.addView(drumKitView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f
        ));

        // Grid Step Sequencer View (hidden by default)
        stepGridView = new StepGridView(context);
        stepGridView.setSequencer(sequencer);
        stepGridView.setData(sequencer.getRecordedHits(), sequencer.getBpm(), sequencer.getBars());
        stepGridView.setListener(new StepGridView.StepGridListener() {
            @Override
            public void onStepChanged(DrumPiece piece, int step, float newVel) {
                // A velocity of 0 turns the step off; any positive velocity sets it, and that case
                // is also auditioned.
                sequencer.setStep(piece, step, newVel);
                // Audition the step when it is switched on.
                if (newVel > 0f) soundEngine.play(piece, newVel);
            }

            @Override
            public void onRowTapped(DrumPiece piece) {
                // Tapping a row name auditions that drum.
                soundEngine.play(piece, 1.0f);
                // Tapping a row name both plays the drum at full velocity and shows its display
                // name and subtitle on the status line.
                showVfdFeedback(piece.getDisplayName().toUpperCase() + " (" + piece.getSubTitle().toUpperCase() + ")");
            }
        });
        // Starts hidden because view mode 0 shows the pads.
        stepGridView.setVisibility(View.GONE);
        root.addView(stepGridView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f
        ));

        // Live Drummer View (hidden by default)
        drummerView = new DrummerView(context);
        drummerView.setVisibility(View.GONE);
        drummerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the drummer starts or stops playback, the same as PLAY.
                sequencer.togglePlayStop();
            }
        });
        root.addView(drummerView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f
        ));
        // Gives the drummer the beat name, tempo and kit before it is ever shown.
        updateDrummerInfo();

        addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // Replaces the REV: ROOM and DELAY: OFF placeholders with labels and colours from the
        // engine's actual modes.
        updateReverbButtonText();
        updateDelayButtonText();
    }

    /**
     * Writes all three snap settings together with apply(), which updates memory at once and saves
     * to disk in the background; the constructor reads the same keys on the next launch.
     */
    private void saveSnapPrefs(Context context) {
        context.getSharedPreferences("pocket808_timing", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("snap_on", sequencer.isQuantizeEnabled())
                .putInt("snap_grid", sequencer.getQuantizeGrid().ordinal())
                .putInt("snap_strength", sequencer.getQuantizeStrength())
                .apply();
    }

    /**
     * Shows exactly one of the three work areas and hides the strip in step-grid mode; any mode
     * outside 0..2 would hide all three areas and still fall into the PADS label branch.
     */
    private void setViewMode(int mode) {
        viewMode = mode;
        showingGrid = (mode == 1);
        drumKitView.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
        stepGridView.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        drummerView.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
        visualizerView.setVisibility(mode == 1 ? View.GONE : View.VISIBLE);
        if (mode == 1) {
            btnView.setText("VIEW: GRID");
            btnView.setBackground(createButtonDrawable(0xFF16A34A));
            // Re-sends hits, tempo and bars so the grid is current when it becomes visible.
            refreshGrid();
            showVfdFeedback("STEP GRID: TAP OR DRAG SQUARES (LOUD > SOFT > OFF). TAP A NAME TO HEAR IT");
        } else if (mode == 2) {
            btnView.setText("VIEW: DRUMMER");
            btnView.setBackground(createButtonDrawable(0xFF0EA5E9));
            // Pushes the beat name, tempo and kit so the drummer shows current info when it
            // appears.
            updateDrummerInfo();
            showVfdFeedback("DRUMMER: TAP HIM TO PLAY / STOP. USE MOVIE TO SAVE A VIDEO");
        } else {
            btnView.setText("VIEW: PADS");
            btnView.setBackground(createButtonDrawable(0xFFEA580C));
            showVfdFeedback("PAD VIEW");
        }
    }

    private void updateDrummerInfo() {
        // The null check covers calls made before initViews has created the drummer view.
        if (drummerView != null) {
            drummerView.setInfo(currentBeatName, sequencer.getBpm(), soundEngine.getGlobalKitStyle());
        }
    }

    /**
     * Exports the current beat as a drummer movie and reports progress in a small
     * modal dialog.
     */
    private void startMovieExport(final Context context) {
        // Turns away a second export while one is running; movieBusy is only cleared by the
        // exporter's callbacks.
        if (movieBusy) {
            showVfdFeedback("A MOVIE IS ALREADY BEING MADE - PLEASE WAIT");
            return;
        }
        // A beat with no hits has nothing to draw or play, so the export never starts.
        if (sequencer.getHitCount() == 0) {
            showVfdFeedback("NOTHING TO FILM YET - RECORD OR LOAD A BEAT FIRST");
            Toast.makeText(context, "Record or load a beat first, then make the movie.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Stops playback before the snapshot below is taken and rendering begins.
        sequencer.stop();

        movieBusy = true;
        // The movie works from this SavedBeat snapshot of the name, tempo, bars, hits, reverb and
        // delay; the id is built from the current time, and the kit is passed separately below.
        final SavedBeat movieBeat = new SavedBeat(
                "movie_" + System.currentTimeMillis(),
                currentBeatName,
                System.currentTimeMillis(),
                sequencer.getBpm(),
                sequencer.getBars(),
                sequencer.getRecordedHits(),
                soundEngine.getReverbMode().name(),
                soundEngine.getDelayMode().name());
        final KitSoundStyle movieKit = soundEngine.getGlobalKitStyle();
        // Shared between the dialog's CANCEL button, which sets its flag, and the exporter;
        // onError reads the same flag to word its message as a cancellation.
        final MovieExporter.Cancel cancel = new MovieExporter.Cancel();

        // Progress dialog
        LinearLayout progLayout = new LinearLayout(context);
        progLayout.setOrientation(LinearLayout.VERTICAL);
        progLayout.setPadding(dp(18), dp(14), dp(18), dp(8));
        progLayout.setBackgroundColor(0xFF161922);
        final TextView stageTv = createDialogLabel(context, "Starting…");
        progLayout.addView(stageTv);
        // Horizontal style with max 100 so the exporter's percent can be shown directly.
        final ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgress(0);
        progLayout.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView hint = new TextView(context);
        hint.setText("Drawing the drummer frame by frame and adding the sound. This can take a little while - keep the app open.");
        hint.setTextColor(0xFF94A3B8);
        hint.setTextSize(11);
        hint.setPadding(0, dp(8), 0, 0);
        progLayout.addView(hint);

        AlertDialog.Builder pb = new AlertDialog.Builder(context);
        pb.setTitle("\uD83C\uDFAC MAKING YOUR MOVIE");
        pb.setView(progLayout);
        // Back and outside taps cannot close it, so the only ways out are CANCEL, which also sets
        // the flag, and the dismiss in the callbacks; movieBusy stays true until the exporter
        // reports.
        pb.setCancelable(false);
        pb.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel.cancelled = true;
            }
        });
        final AlertDialog progDialog = pb.show();

        // All three callbacks post their work to mainHandler, so the UI is touched on the main
        // thread whichever thread the exporter reports from.
        MovieExporter.export(context, movieBeat, soundEngine, movieKit,
                cancel, new MovieExporter.Callback() {
            @Override
            public void onProgress(final int percent, final String stage) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the exporter's stage name followed by the percent, for example
                        // "Rendering 40%".
                        stageTv.setText(stage + " " + percent + "%");
                        bar.setProgress(percent);
                    }
                });
            }

            @Override
            public void onSuccess(final String displayPath, final Uri uri) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Clears the busy flag first so a new export can start; dismiss is wrapped
                        // because the dialog may already have been closed by CANCEL or its window
                        // may be gone.
                        movieBusy = false;
                        try { progDialog.dismiss(); } catch (Exception ignored) { }
                        showVfdFeedback("✓ MOVIE SAVED: " + displayPath);
                        AlertDialog.Builder done = new AlertDialog.Builder(context);
                        done.setTitle("✓ MOVIE SAVED");
                        done.setMessage("Your drummer movie was saved to:\n" + displayPath
                                + "\n\nWatch it or share it?");
                        done.setPositiveButton("WATCH", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // ACTION_VIEW with an mp4 type and a read grant lets the
                                    // chosen player open the saved file's Uri; if no app can
                                    // handle it, startActivity throws and the toast suggests
                                    // sharing instead.
                                    Intent play = new Intent(Intent.ACTION_VIEW);
                                    play.setDataAndType(uri, "video/mp4");
                                    play.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    context.startActivity(play);
                                } catch (Exception e) {
                                    Toast.makeText(context,
                                            "No video player found. Try SHARE instead.",
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        done.setNeutralButton("SHARE", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Shares the file with the beat's name; that name was fixed when
                                // the export started.
                                MovieExporter.shareVideoFile(context, uri, movieBeat.getName());
                            }
                        });
                        done.setNegativeButton("OK", null);
                        done.show();
                    }
                });
            }

            @Override
            public void onError(final String message) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        movieBusy = false;
                        try { progDialog.dismiss(); } catch (Exception ignored) { }
                        // The same error callback reports both real failures and cancellation; the
                        // shared flag decides which message the user sees.
                        showVfdFeedback(cancel.cancelled ? "MOVIE CANCELLED" : "ERROR: " + message);
                        Toast.makeText(context,
                                cancel.cancelled ? "Movie cancelled." : message,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Sends the current hits, tempo and bars to the step grid whether or not it is visible, then
     * handles the strip in the stopped case.
     */
    private void refreshGrid() {
        if (stepGridView != null) {
            stepGridView.setData(sequencer.getRecordedHits(), sequencer.getBpm(), sequencer.getBars());
        }
        // Stopped, no tick comes after BARS or a tempo button, so the strip is handed the new loop length here.
        if (sequencer.getState() == DrumSequencer.State.STOPPED) visualizerView.updateProgress(0, sequencer.getLoopDurationMs(), 0, 0, false);
    }

    /**
     * Four 0 to 100 sliders map to the engine's 0..1 dry and wet gains for reverb and delay, and a
     * tempo slider plus tap button set the delay tempo. Each change is applied and shown at once,
     * so DONE only closes the dialog.
     */
    private void showFxMixerDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("🎛 FX MIXER (DRY / WET)");

        ScrollView scrollView = new ScrollView(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(16), dp(10), dp(16), dp(10));
        layout.setBackgroundColor(0xFF161922);

        // Reverb Dry Slider
        TextView tvRevDry = createDialogLabel(context, "Reverb Dry: " + Math.round(soundEngine.getReverbDry() * 100) + "%");
        layout.addView(tvRevDry);
        SeekBar sbRevDry = createDialogSeekBar(context, Math.round(soundEngine.getReverbDry() * 100));
        sbRevDry.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are applied; changes made in code, such as the tap button moving
                // the tempo slider, are ignored so they do not feed back into the engine.
                if (fromUser) {
                    soundEngine.setReverbDry(progress / 100f);
                    tvRevDry.setText("Reverb Dry: " + progress + "%");
                    refreshVfdInfo();
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        layout.addView(sbRevDry);

        // Reverb Wet Slider
        TextView tvRevWet = createDialogLabel(context, "Reverb Wet: " + Math.round(soundEngine.getReverbWet() * 100) + "%");
        layout.addView(tvRevWet);
        SeekBar sbRevWet = createDialogSeekBar(context, Math.round(soundEngine.getReverbWet() * 100));
        sbRevWet.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    soundEngine.setReverbWet(progress / 100f);
                    tvRevWet.setText("Reverb Wet: " + progress + "%");
                    refreshVfdInfo();
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        layout.addView(sbRevWet);

        // Separator
        View line1 = new View(context);
        line1.setBackgroundColor(0xFF334155);
        LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        lineLp.setMargins(0, dp(12), 0, dp(12));
        layout.addView(line1, lineLp);

        // Delay Dry Slider
        TextView tvDlyDry = createDialogLabel(context, "Delay Dry: " + Math.round(soundEngine.getDelayDry() * 100) + "%");
        layout.addView(tvDlyDry);
        SeekBar sbDlyDry = createDialogSeekBar(context, Math.round(soundEngine.getDelayDry() * 100));
        sbDlyDry.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    soundEngine.setDelayDry(progress / 100f);
                    tvDlyDry.setText("Delay Dry: " + progress + "%");
                    refreshVfdInfo();
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        layout.addView(sbDlyDry);

        // Delay Wet Slider
        TextView tvDlyWet = createDialogLabel(context, "Delay Wet (Feedback Echo): " + Math.round(soundEngine.getDelayWet() * 100) + "%");
        layout.addView(tvDlyWet);
        SeekBar sbDlyWet = createDialogSeekBar(context, Math.round(soundEngine.getDelayWet() * 100));
        sbDlyWet.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    soundEngine.setDelayWet(progress / 100f);
                    tvDlyWet.setText("Delay Wet (Feedback Echo): " + progress + "%");
                    refreshVfdInfo();
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        layout.addView(sbDlyWet);

        // Separator
        View line2 = new View(context);
        line2.setBackgroundColor(0xFF334155);
        LinearLayout.LayoutParams line2Lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        line2Lp.setMargins(0, dp(12), 0, dp(12));
        layout.addView(line2, line2Lp);

        // Delay Tempo Slider
        TextView tvDlyTempo = createDialogLabel(context, "Delay Tempo: " + soundEngine.getDelayBpm() + " BPM (" + soundEngine.getDelayTapIntervalMs() + " ms)");
        layout.addView(tvDlyTempo);
        final SeekBar sbDlyBpm = new SeekBar(context);
        sbDlyBpm.setMax(260); // 40 to 300 range
        // Progress is BPM minus 40, so 120 BPM sits at 80; a tempo below 40 shows at the left end,
        // and SeekBar clamps anything past 300 to the right end.
        sbDlyBpm.setProgress(Math.max(0, soundEngine.getDelayBpm() - 40));
        sbDlyBpm.setPadding(dp(4), dp(4), dp(4), dp(4));
        sbDlyBpm.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Converts back from the slider, for example progress 80 gives 120 BPM, then
                    // reads the interval the engine derived for that tempo.
                    int bpm = 40 + progress;
                    soundEngine.setDelayBpm(bpm);
                    tvDlyTempo.setText("Delay Tempo: " + bpm + " BPM (" + soundEngine.getDelayTapIntervalMs() + " ms)");
                    refreshVfdInfo();
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        layout.addView(sbDlyBpm);

        // Tap Tempo Button
        final Button btnTap = createRetroButton(context, "⏱ TAP TO SET DELAY TEMPO", 0xFF0284C7, 0xFF0369A1);
        btnTap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int interval = soundEngine.registerDelayTap();
                int bpm = soundEngine.getDelayBpm();
                // Set in code, so the slider listener's fromUser check keeps this from being
                // applied to the engine a second time.
                sbDlyBpm.setProgress(Math.max(0, bpm - 40));
                tvDlyTempo.setText("Delay Tempo: " + bpm + " BPM (" + interval + " ms)");
                updateDelayButtonText();
                showVfdFeedback("⏱ TAP DELAY: " + bpm + " BPM (" + interval + "ms)");
                refreshVfdInfo();
            }
        });
        layout.addView(btnTap);

        scrollView.addView(layout);
        builder.setView(scrollView);
        builder.setPositiveButton("DONE", null);
        builder.show();
    }

    /**
     * One card per drum piece, except the two click pieces, each with a TEST button and one button
     * per KitSoundStyle; choosing a style applies it to that pad, recolours the card's buttons,
     * redraws the pads and auditions the sound.
     */
    private void showPadSoundsDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("🎨 DRUM SOUND OPTIONS (4 STYLES)");

        ScrollView scrollView = new ScrollView(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(12), dp(8), dp(12), dp(8));
        layout.setBackgroundColor(0xFF141720);

        TextView header = new TextView(context);
        header.setText("Select sound style for each drum pad (Rock, Jazz, Pop, Synth):");
        header.setTextColor(0xFF94A3B8);
        header.setTextSize(11);
        header.setPadding(dp(4), dp(4), dp(4), dp(8));
        layout.addView(header);

        for (final DrumPiece piece : DrumPiece.values()) {
            // The two click pieces are left out, so they get no card in this dialog.
            if (piece == DrumPiece.CLICK_ACCENT || piece == DrumPiece.CLICK_NORMAL) continue;

            LinearLayout card = new LinearLayout(context);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(8), dp(6), dp(8), dp(6));
            card.setBackground(createButtonDrawable(0xFF1E232F));
            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cardLp.setMargins(0, dp(4), 0, dp(4));
            card.setLayoutParams(cardLp);

            LinearLayout topRow = new LinearLayout(context);
            topRow.setOrientation(LinearLayout.HORIZONTAL);
            topRow.setGravity(Gravity.CENTER_VERTICAL);

            final TextView tvLabel = new TextView(context);
            // The pad's style when the dialog opens, used for the label and to highlight one of
            // the style buttons.
            KitSoundStyle currentStyle = soundEngine.getPadStyle(piece);
            tvLabel.setText(piece.getDisplayName() + " [" + currentStyle.name() + "]");
            tvLabel.setTextColor(piece.getAccentColor());
            tvLabel.setTextSize(12.5f);
            tvLabel.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            topRow.addView(tvLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

            Button btnTest = createMiniButton(context, "TEST");
            btnTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    soundEngine.play(piece, 1.0f);
                    drumKitView.triggerPadAnimation(piece);
                }
            });
            topRow.addView(btnTest);
            card.addView(topRow);

            LinearLayout stylesRow = new LinearLayout(context);
            stylesRow.setOrientation(LinearLayout.HORIZONTAL);
            stylesRow.setPadding(0, dp(6), 0, dp(2));

            // styles and styleBtns are parallel arrays, so index j of each refers to the same
            // style; the click handler relies on that to recolour the row.
            final KitSoundStyle[] styles = KitSoundStyle.values();
            final Button[] styleBtns = new Button[styles.length];
            for (int i = 0; i < styles.length; i++) {
                final KitSoundStyle style = styles[i];
                Button sb = createMiniButton(context, style.name());
                styleBtns[i] = sb;
                LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(0, dp(30), 1.0f);
                sb.setLayoutParams(sLp);
                // Only the button for the pad's current style gets the highlight colour.
                sb.setBackground(createButtonDrawable(currentStyle == style ? 0xFF6366F1 : 0xFF334155));
                sb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        soundEngine.setPadStyle(piece, style);
                        tvLabel.setText(piece.getDisplayName() + " [" + style.name() + "]");
                        // Recolours every button in this card so exactly the chosen style is
                        // highlighted.
                        for (int j = 0; j < styles.length; j++) {
                            styleBtns[j].setBackground(createButtonDrawable(styles[j] == style ? 0xFF6366F1 : 0xFF334155));
                        }
                        // Redraws the pad view so it reflects the pad's new style.
                        drumKitView.invalidate();
                        soundEngine.play(piece, 1.0f);
                        drumKitView.triggerPadAnimation(piece);
                        showVfdFeedback(piece.getDisplayName() + " SET TO: " + style.name());
                    }
                });
                stylesRow.addView(sb);
            }
            card.addView(stylesRow);
            layout.addView(card);
        }

        scrollView.addView(layout);
        builder.setView(scrollView);
        builder.setPositiveButton("DONE", null);
        // The button's label is fixed when the dialog is built, from the global kit style at that
        // moment.
        builder.setNeutralButton("SET ALL TO " + soundEngine.getGlobalKitStyle().name(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                KitSoundStyle gs = soundEngine.getGlobalKitStyle();
                // Passes the current global style back to setGlobalKitStyle; the dialog closes
                // when this button is pressed, so its cards are not refreshed.
                soundEngine.setGlobalKitStyle(gs);
                drumKitView.invalidate();
                showVfdFeedback("ALL PADS SET TO " + soundEngine.getGlobalKitStyle().name());
            }
        });
        builder.show();
    }

    /**
     * One labelled 0 to 100 slider per drum piece, except the click pieces, mapped to the engine's
     * 0..1 pad volume; RESET ALL asks the engine to reset every pad's volume, and the dialog
     * closes on that button.
     */
    private void showPadMixerDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("🔊 PAD VOLUME MIXER");

        ScrollView scrollView = new ScrollView(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(14), dp(8), dp(14), dp(8));
        layout.setBackgroundColor(0xFF141720);

        for (final DrumPiece piece : DrumPiece.values()) {
            if (piece == DrumPiece.CLICK_ACCENT || piece == DrumPiece.CLICK_NORMAL) continue;

            LinearLayout padRow = new LinearLayout(context);
            padRow.setOrientation(LinearLayout.VERTICAL);
            padRow.setPadding(0, dp(6), 0, dp(6));

            LinearLayout topRow = new LinearLayout(context);
            topRow.setOrientation(LinearLayout.HORIZONTAL);
            topRow.setGravity(Gravity.CENTER_VERTICAL);

            final TextView tvLabel = new TextView(context);
            // Converts the pad's 0..1 volume to a whole percent, for example 0.8 becomes 80.
            int vol = Math.round(soundEngine.getPadVolume(piece) * 100);
            tvLabel.setText(piece.getDisplayName() + " (" + piece.getSubTitle() + "): " + vol + "%");
            tvLabel.setTextColor(piece.getAccentColor());
            tvLabel.setTextSize(12.5f);
            tvLabel.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            topRow.addView(tvLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

            Button btnTest = createMiniButton(context, "TEST");
            btnTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    soundEngine.play(piece, 1.0f);
                    drumKitView.triggerPadAnimation(piece);
                }
            });
            topRow.addView(btnTest);
            padRow.addView(topRow);

            SeekBar sb = createDialogSeekBar(context, vol);
            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        // Applies only user drags, as a fraction: 65 on the slider sets 0.65.
                        soundEngine.setPadVolume(piece, progress / 100f);
                        tvLabel.setText(piece.getDisplayName() + " (" + piece.getSubTitle() + "): " + progress + "%");
                    }
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar) { }
                @Override public void onStopTrackingTouch(SeekBar seekBar) { }
            });
            padRow.addView(sb);
            layout.addView(padRow);
        }

        scrollView.addView(layout);
        builder.setView(scrollView);
        builder.setPositiveButton("DONE", null);
        builder.setNeutralButton("RESET ALL (100%)", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                soundEngine.resetAllPadVolumes();
                showVfdFeedback("ALL PAD VOLUMES RESET TO 100%");
            }
        });
        builder.show();
    }

    /**
     * Prefilled with the working beat's name; SAVE writes a new library entry with the current
     * tempo, bars, hits, reverb and delay.
     */
    private void showSaveBeatDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("💾 SAVE BEAT & NAME IT");

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(16), dp(12), dp(16), dp(12));
        layout.setBackgroundColor(0xFF161922);

        TextView info = new TextView(context);
        // Summary of what will be saved, taken when the dialog opens.
        info.setText("Tempo: " + sequencer.getBpm() + " BPM | Bars: " + sequencer.getBars() + " | Hits: " + sequencer.getHitCount());
        info.setTextColor(0xFF34D399);
        info.setTextSize(12);
        info.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        info.setPadding(0, 0, 0, dp(10));
        layout.addView(info);

        TextView nameLabel = new TextView(context);
        nameLabel.setText("Beat Name:");
        nameLabel.setTextColor(0xFFF1F5F9);
        nameLabel.setTextSize(12);
        layout.addView(nameLabel);

        final EditText input = new EditText(context);
        input.setText(currentBeatName);
        input.setSingleLine(true);
        input.setTextColor(0xFFFFFFFF);
        input.setBackground(createButtonDrawable(0xFF1E293B));
        input.setPadding(dp(10), dp(10), dp(10), dp(10));
        layout.addView(input);

        builder.setView(layout);
        builder.setPositiveButton("SAVE BEAT", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Trims the name; a blank or whitespace-only name becomes "Untitled Beat".
                String name = input.getText().toString().trim();
                if (name.isEmpty()) name = "Untitled Beat";
                // The working name changes before the save is attempted, so later saves, exports
                // and the drummer use it either way.
                currentBeatName = name;

                // Builds a new id from the current time on every save, so this path never passes
                // the id of an existing library entry.
                String id = "beat_" + System.currentTimeMillis();
                SavedBeat beat = new SavedBeat(
                        id,
                        name,
                        System.currentTimeMillis(),
                        sequencer.getBpm(),
                        sequencer.getBars(),
                        sequencer.getRecordedHits(),
                        soundEngine.getReverbMode().name(),
                        soundEngine.getDelayMode().name()
                );
                // On failure the user is told and the work is not marked clean, so the
                // unsaved-work warning still applies.
                if (!beatManager.saveBeat(beat)) {
                    Toast.makeText(context, "Beat \"" + name + "\" could not be saved!", Toast.LENGTH_LONG).show();
                    return;
                }
                // The work now matches what is saved, so leaving it is safe.
                markWorkClean();
                showVfdFeedback("✓ SAVED BEAT: \"" + name + "\" (" + sequencer.getHitCount() + " HITS)");
                Toast.makeText(context, "Beat \"" + name + "\" saved successfully!", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("CANCEL", null);
        builder.show();
    }

    /**
     * Lists the library newest data as BeatManager returns it, with a button to export the current
     * unsaved beat and, per saved beat, LOAD, MP3, WAV and DEL actions. The beat list is read once
     * when the dialog opens.
     */
    private void showBeatsLibraryDialog(final Context context) {
        List<SavedBeat> beats = beatManager.getSavedBeats();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("📁 SAVED BEATS & EXPORT (" + beats.size() + ")");

        ScrollView scrollView = new ScrollView(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(12), dp(8), dp(12), dp(8));
        layout.setBackgroundColor(0xFF12151D);

        // Download Current Beat button at the top
        Button btnDownloadCurrent = createRetroButton(context, "⬇ DOWNLOAD CURRENT BEAT (MP3)", 0xFF059669, 0xFF047857);
        btnDownloadCurrent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exports whatever is in the sequencer now, wrapped in a throwaway SavedBeat that
                // is never written to the library.
                SavedBeat temp = new SavedBeat(
                        "curr_" + System.currentTimeMillis(),
                        currentBeatName,
                        System.currentTimeMillis(),
                        sequencer.getBpm(),
                        sequencer.getBars(),
                        sequencer.getRecordedHits(),
                        soundEngine.getReverbMode().name(),
                        soundEngine.getDelayMode().name()
                );
                // true requests MP3; the success dialog explains when the file came out as M4A
                // instead.
                exportBeatAudio(context, temp, true);
            }
        });
        layout.addView(btnDownloadCurrent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)));

        if (beats.isEmpty()) {
            TextView empty = new TextView(context);
            empty.setText("No saved beats yet. Create a beat and tap 'SAVE BEAT'!");
            empty.setTextColor(0xFF94A3B8);
            empty.setPadding(dp(10), dp(20), dp(10), dp(20));
            layout.addView(empty);
        } else {
            // One formatter per dialog, used only on the main thread while the cards are built.
            final SimpleDateFormat sdf = new SimpleDateFormat("MMM d, HH:mm", Locale.getDefault());
            for (int i = 0; i < beats.size(); i++) {
                final SavedBeat beat = beats.get(i);

                LinearLayout card = new LinearLayout(context);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setPadding(dp(10), dp(8), dp(10), dp(8));
                card.setBackground(createButtonDrawable(0xFF1E232F));
                LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                cardLp.setMargins(0, dp(6), 0, dp(6));
                card.setLayoutParams(cardLp);

                TextView title = new TextView(context);
                // Prefixes the beat's kit style in brackets when it has one; otherwise only the
                // name is shown.
                title.setText(beat.getKitStyle() != null && beat.getKitStyle().length() > 0 ? "[" + beat.getKitStyle() + "] " + beat.getName() : beat.getName());
                title.setTextColor(0xFF38BDF8);
                title.setTextSize(13.5f);
                title.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
                card.addView(title);

                TextView stats = new TextView(context);
                stats.setText(beat.getBpm() + " BPM | " + beat.getBars() + " Bars | " + beat.getHits().size() + " Hits | " + sdf.format(new Date(beat.getCreatedAtMs())));
                stats.setTextColor(0xFF94A3B8);
                stats.setTextSize(10.5f);
                card.addView(stats);

                if (beat.getDescription() != null && beat.getDescription().length() > 0) {
                    TextView desc = new TextView(context);
                    desc.setText(beat.getDescription());
                    desc.setTextColor(0xFFCBD5E1);
                    desc.setTextSize(10.5f);
                    card.addView(desc);
                }

                LinearLayout btnsLayout = new LinearLayout(context);
                btnsLayout.setOrientation(LinearLayout.HORIZONTAL);
                btnsLayout.setPadding(0, dp(6), 0, 0);

                Button btnLoad = createMiniButton(context, "LOAD");
                btnLoad.setLayoutParams(new LinearLayout.LayoutParams(0, dp(32), 1.0f));
                btnLoad.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Loading replaces the current hits, so unsaved work gets a confirmation
                        // first; both paths close the library dialog and then load.
                        if (hasUnsavedWork()) {
                            AlertDialog.Builder warn = new AlertDialog.Builder(context);
                            warn.setTitle("\u26A0 UNSAVED WORK");
                            warn.setMessage("Your current beat has not been saved. If you load \""
                                    + beat.getName() + "\" you will lose your current work."
                                    + "\n\nLoad anyway?");
                            warn.setPositiveButton("LOAD ANYWAY", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int which) {
                                    // Read at click time, by which point builder.show() has
                                    // returned and filled the slot.
                                    AlertDialog libDialog = libraryDialogHolder[0];
                                    if (libDialog != null) libDialog.dismiss();
                                    // The one-argument load marks the session clean, because this
                                    // beat matches a library entry.
                                    loadBeatIntoSequencer(beat);
                                }
                            });
                            warn.setNegativeButton("CANCEL", null);
                            warn.show();
                        } else {
                            AlertDialog libDialog = libraryDialogHolder[0];
                            if (libDialog != null) libDialog.dismiss();
                            loadBeatIntoSequencer(beat);
                        }
                    }
                });
                btnsLayout.addView(btnLoad);

                // Export MP3 button
                Button btnMp3 = createMiniButton(context, "⬇ MP3");
                btnMp3.setLayoutParams(new LinearLayout.LayoutParams(0, dp(32), 1.0f));
                btnMp3.setBackground(createButtonDrawable(0xFF0D9488));
                btnMp3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exportBeatAudio(context, beat, true);
                    }
                });
                btnsLayout.addView(btnMp3);

                // Export WAV button
                Button btnWav = createMiniButton(context, "⬇ WAV");
                btnWav.setLayoutParams(new LinearLayout.LayoutParams(0, dp(32), 1.0f));
                btnWav.setBackground(createButtonDrawable(0xFF475569));
                btnWav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exportBeatAudio(context, beat, false);
                    }
                });
                btnsLayout.addView(btnWav);

                Button btnDel = createMiniButton(context, "DEL");
                btnDel.setLayoutParams(new LinearLayout.LayoutParams(0, dp(32), 0.8f));
                btnDel.setBackground(createButtonDrawable(0xFF7F1D1D));
                btnDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When the manager reports failure, the card stays visible and the user is
                        // told.
                        if (!beatManager.deleteBeat(beat.getId())) {
                            Toast.makeText(context, "Could not delete \"" + beat.getName() + "\"", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The card is only hidden, not rebuilt; the count in the dialog title
                        // stays as it was when the dialog opened.
                        card.setVisibility(View.GONE);
                        Toast.makeText(context, "Deleted \"" + beat.getName() + "\"", Toast.LENGTH_SHORT).show();
                    }
                });
                btnsLayout.addView(btnDel);

                card.addView(btnsLayout);
                layout.addView(card);
            }
        }

        scrollView.addView(layout);
        builder.setView(scrollView);
        builder.setPositiveButton("CLOSE", null);
        // Stores the dialog so the LOAD handlers can dismiss it.
        libraryDialogHolder[0] = builder.show();
    }

    /**
     * Dismisses and forgets the current AI dialog; the dismiss is wrapped so a window that is
     * already gone does not stop the field from being reset.
     */
    private void dismissAiDialog() {
        if (aiDialog != null) {
            try { aiDialog.dismiss(); } catch (Exception ignored) { }
            aiDialog = null;
        }
    }

    /** Builds (or rebuilds) the AI beat dialog from the current AI state. */
    private void showAiDialog(final Context context) {
        // Closes any earlier copy first, since this method is called again after every change in
        // AI state.
        dismissAiDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("✨ AI BEAT");

        ScrollView sv = new ScrollView(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(14), dp(10), dp(14), dp(10));
        layout.setBackgroundColor(0xFF141720);

        TextView intro = new TextView(context);
        intro.setText("Describe a beat and IxleDor AI will make it, or ask it "
                + "to change the beat you have now. Your text (and, when modifying, "
                + "the current beat) is sent through IxleDor to Google AI. Each "
                + "request spends a little of YOUR IxleDor credits. You need the "
                + "IxleDor app installed and signed in.");
        intro.setTextColor(0xFF94A3B8);
        intro.setTextSize(11.5f);
        layout.addView(intro);

        // Shows only the stored approval flag; nothing is checked until a request is actually
        // made.
        TextView accessLabel = createDialogLabel(context,
                (aiApproved ? "AI access: approved (not yet checked by a real request)" : "AI access: not enabled yet"));
        accessLabel.setTextColor(aiApproved ? 0xFF34D399 : 0xFFFBBF24);
        layout.addView(accessLabel);

        // Keep whatever the user has typed so far across the approval screen and back.
        final Button btnEnable = createRetroButton(context,
                aiApproved ? "RE-AUTHORISE AI" : "ENABLE AI", 0xFF0284C7, 0xFF0369A1);
        // Disabled while a request is in flight so approval cannot be re-requested mid-call.
        btnEnable.setEnabled(!aiBusy);
        btnEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the typed text before leaving for the approval screen, because
                // onAiAccessResult rebuilds the dialog from aiPromptText.
                aiPromptText = readAiPrompt();
                try {
                    // The cast throws ClassCastException when the context is not an activity; that
                    // failure, like any from requestAccess, becomes the error line in a rebuilt
                    // dialog.
                    PocketAi.requestAccess((Activity) context, AI_ACCESS_CODE);
                } catch (Exception e) {
                    aiError = "Could not open IxleDor for approval: " + e.getMessage();
                    showAiDialog(context);
                }
            }
        });
        layout.addView(btnEnable, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(36)));

        // Multi-line, capped at 500 chars, and retained between dialog rebuilds
        // so status changes (busy / error) never wipe the text.
        final EditText input = new EditText(context);
        // Points readAiPrompt at this newest input box.
        aiInputRef = input;
        input.setHint("e.g. funky 90 BPM groove with ghost snares");
        input.setHintTextColor(0xFF64748B);
        input.setTextColor(0xFFFFFFFF);
        input.setTextSize(13f);
        input.setBackground(createButtonDrawable(0xFF1E293B));
        input.setPadding(dp(10), dp(10), dp(10), dp(10));
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setMinLines(2);
        input.setMaxLines(4);
        // Caps typing at AiBeatCodec.MAX_USER_TEXT characters.
        input.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(AiBeatCodec.MAX_USER_TEXT)});
        // Refills the text from the last copy, so rebuilding for busy or error states keeps what
        // was typed.
        input.setText(aiPromptText);
        input.setEnabled(!aiBusy);
        LinearLayout.LayoutParams inLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        inLp.setMargins(0, dp(10), 0, dp(4));
        layout.addView(input, inLp);

        TextView hint = new TextView(context);
        hint.setText("Up to 500 characters.");
        hint.setTextColor(0xFF64748B);
        hint.setTextSize(10f);
        layout.addView(hint);

        final TextView status = new TextView(context);
        status.setTextSize(12);
        status.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        status.setPadding(0, dp(8), 0, dp(4));
        // Busy takes priority over an error; with neither, the status line starts empty so the
        // local checks in startAiRequest can write into it.
        if (aiBusy) {
            status.setText("\u23F3 AI is composing your beat\u2026 this can take a few seconds.");
            status.setTextColor(0xFFFBBF24);
        } else if (aiError != null) {
            status.setText("\u26A0 " + aiError);
            status.setTextColor(0xFFF87171);
        } else {
            status.setText("");
        }
        layout.addView(status);

        // Two actions: composing fresh, or changing what is currently playing.
        // Modify is dimmed until there is a beat to change.
        final boolean hasBeat = sequencer.getHitCount() > 0;
        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(LinearLayout.HORIZONTAL);

        Button btnCreate = createRetroButton(context, "\u2728 CREATE NEW", 0xFFDB2777, 0xFFBE185D);
        btnCreate.setEnabled(!aiBusy);
        btnCreate.setLayoutParams(new LinearLayout.LayoutParams(0, dp(40), 1.0f));
        btnCreate.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // false means a fresh beat; status is passed so local validation messages appear
                // without rebuilding the dialog.
                startAiRequest(context, false, status);
            }
        });
        actions.addView(btnCreate);

        Button btnModify = createRetroButton(context, "\uD83D\uDEE0 MODIFY CURRENT",
                hasBeat ? 0xFF7C3AED : 0xFF334155, 0xFF5B21B6);
        // Needs both a beat to change and no request in flight.
        btnModify.setEnabled(hasBeat && !aiBusy);
        btnModify.setAlpha(hasBeat ? 1.0f : 0.5f);
        btnModify.setLayoutParams(new LinearLayout.LayoutParams(0, dp(40), 1.0f));
        btnModify.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startAiRequest(context, true, status);
            }
        });
        actions.addView(btnModify);
        layout.addView(actions);

        if (!hasBeat) {
            TextView modifyHint = new TextView(context);
            modifyHint.setText("MODIFY CURRENT needs a beat first: record one, load one, "
                    + "or use CREATE NEW.");
            modifyHint.setTextColor(0xFF94A3B8);
            modifyHint.setTextSize(10.5f);
            modifyHint.setPadding(0, dp(4), 0, 0);
            layout.addView(modifyHint);
        }

        sv.addView(layout);
        builder.setView(sv);
        builder.setNegativeButton("CLOSE", null);
        // Stores the dialog so the next rebuild or a result can dismiss it.
        aiDialog = builder.show();
    }

    /**
     * Reads the live input when an AI dialog has been built, falling back to the saved copy before
     * the first one exists.
     */
    private String readAiPrompt() {
        return aiInputRef != null ? aiInputRef.getText().toString() : aiPromptText;
    }

    /** Validates locally first, then makes exactly one request. */
    private void startAiRequest(final Context context, boolean modify, TextView status) {
        if (aiBusy) return; // a request is already in flight

        // The trimmed text is used for validation, the retry key and the request, while the
        // untrimmed text is stored to refill the box exactly as typed.
        String prompt = readAiPrompt().trim();
        aiPromptText = readAiPrompt();
        // Local checks write straight into the status line and return before anything is built or
        // sent; aiError is left untouched.
        if (prompt.length() == 0) {
            status.setText("\u26A0 Type what you want first.");
            status.setTextColor(0xFFF87171);
            return;
        }
        if (!aiApproved) {
            status.setText("\u26A0 Tap ENABLE AI first so IxleDor can ask for your approval.");
            status.setTextColor(0xFFF87171);
            return;
        }
        // A modify request needs at least one hit to send.
        if (modify && sequencer.getHitCount() == 0) {
            status.setText("\u26A0 There is no beat to modify yet.");
            status.setTextColor(0xFFF87171);
            return;
        }

        // Capture the current settings now; they are used again when the reply arrives.
        final int curBpm = sequencer.getBpm();
        final int curBars = sequencer.getBars();
        final String curKit = soundEngine.getGlobalKitStyle().name();
        final String curRev = soundEngine.getReverbMode().name();
        final String curDly = soundEngine.getDelayMode().name();
        // Hit list passed to the codec only for modify requests; modify keys use hitsSignature.
        final List<RecordedHit> curHits = sequencer.getRecordedHits();

        // A retry reuses the exact same request as long as none of the inputs
        // covered by this key have changed.
        final String key = (modify ? "M|" : "C|") + prompt + "|" + (modify ? hitsSignature() : 0L)
                + "|" + curBpm + "|" + curBars;
        final JSONObject request;
        try {
            // The key combines mode, trimmed prompt, a hits fingerprint (0 for create) and tempo
            // and bars, for example "C|funky groove|0|110|2"; a retry reuses the saved request
            // only when every part matches, so kit, reverb and delay are not compared.
            if (aiRetryRequest != null && key.equals(aiRetryKey)) {
                request = aiRetryRequest;
            } else {
                // A create request carries only the prompt; a modify request also carries tempo,
                // bars, kit, reverb and the current hits.
                request = modify
                        ? AiBeatCodec.buildModifyRequest(prompt, curBpm, curBars, curKit, curRev, curHits)
                        : AiBeatCodec.buildCreateRequest(prompt);
            }
            // Every request, new or reused, is checked before sending; any exception here means
            // nothing was sent and the message appears in a rebuilt dialog.
            PocketAi.validateRequest(request);
        } catch (Exception e) {
            aiError = "Request problem (nothing was sent): " + e.getMessage();
            showAiDialog(context);
            return;
        }

        // Description for the resulting beat: prompts longer than 90 characters keep their first
        // 90 plus an ellipsis, so a 120-character prompt becomes 90 characters and "…".
        final String desc = "AI: " + (prompt.length() > 90 ? prompt.substring(0, 90) + "\u2026" : prompt);
        // Marks busy and clears the old error, then rebuilds so the dialog shows the composing
        // message and disabled inputs before the call starts.
        aiBusy = true;
        aiError = null;
        showAiDialog(context);

        PocketAi.generate(context, request,
                new PocketAi.Callback() {
            @Override
            public void onResult(final JSONObject result) {
                // Any result ends the busy state and drops the retry request, whether or not the
                // reply parses.
                aiBusy = false;
                aiRetryRequest = null;
                aiRetryKey = null;
                try {
                    // Parses the reply's text field using the kit, reverb, delay and tempo
                    // captured when the request was made, not the current ones.
                    SavedBeat beat = AiBeatCodec.parseReply(result.optString("text"),
                            curKit, curRev, curDly, curBpm, desc);
                    aiError = null;
                    dismissAiDialog();
                    // A parsed beat replaces the AI dialog with the result dialog; the beat is
                    // only loaded if the user chooses to.
                    showAiResultDialog(context, beat, modify);
                } catch (IllegalArgumentException e) {
                    // Unparseable reply: show the problem in the dialog.
                    aiError = e.getMessage();
                    showAiDialog(context);
                }
            }
            @Override
            public void onError(final String errorMessage) {
                aiBusy = false;
                // Keep this request so a manual retry sends the same one.
                aiRetryRequest = request;
                aiRetryKey = key;
                // Lower-cases with Locale.US so the substring checks below do not depend on the
                // device's language.
                String msg = errorMessage == null ? "" : errorMessage.toLowerCase(Locale.US);
                // Any error mentioning 401, 403, approval, authorisation or signing in revokes the
                // stored approval; for example "HTTP 403 Forbidden" sets it to false and the
                // rebuilt dialog offers ENABLE AI again.
                if (msg.contains("401") || msg.contains("403") || msg.contains("approv")
                        || msg.contains("authoriz") || msg.contains("authoris") || msg.contains("sign in")) {
                    aiApproved = false;
                    context.getSharedPreferences("pocket808_ai", Context.MODE_PRIVATE)
                            .edit().putBoolean("approved", false).apply();
                }
                // A null or empty error message becomes a generic one so the status line is never
                // blank after a failure.
                aiError = (errorMessage == null || errorMessage.length() == 0)
                        ? "AI request failed." : errorMessage;
                showAiDialog(context);
            }
        });
    }

    /** Shows the beat the AI made and offers to load and play it. */
    private void showAiResultDialog(final Context context, final SavedBeat beat, boolean modify) {
        // Checked before anything is loaded, so the warning refers to the beat being replaced.
        final boolean hadUnsaved = hasUnsavedWork();
        AlertDialog.Builder rb = new AlertDialog.Builder(context);
        rb.setTitle(modify ? "\u2728 AI MODIFIED YOUR BEAT" : "\u2728 AI BEAT READY");
        StringBuilder body = new StringBuilder();
        // Summary of the AI beat's name, tempo, bars, hit count and kit; the bar word is singular
        // only for exactly 1.
        body.append("Real AI result:\n\"").append(beat.getName()).append("\"\n")
                .append(beat.getBpm()).append(" BPM | ").append(beat.getBars())
                .append(beat.getBars() == 1 ? " bar | " : " bars | ")
                .append(beat.getHits().size()).append(" hits | ")
                .append(beat.getKitStyle()).append(" kit\n\n");
        if (hadUnsaved) {
            body.append("\u26A0 Using it replaces your current beat, which is not saved.\n\n");
        }
        body.append("Use it now? It will play straight away. SAVE it afterwards to keep it.");
        rb.setMessage(body.toString());
        // The user must pick USE IT or DISCARD; DISCARD leaves the current beat untouched.
        rb.setCancelable(false);
        rb.setPositiveButton("USE IT", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) {
                // false keeps the AI beat counted as unsaved, then playback starts at once.
                loadBeatIntoSequencer(beat, false);
                showVfdFeedback("\u2713 AI BEAT LOADED: \"" + beat.getName() + "\" - SAVE TO KEEP IT");
                sequencer.startPlayback();
            }
        });
        rb.setNegativeButton("DISCARD", null);
        rb.show();
    }

    /** Handles the result of the AI access request started with AI_ACCESS_CODE. */
    public void onAiAccessResult(int requestCode, int resultCode) {
        // Results for other request codes are ignored, so the host activity can forward all of its
        // activity results here.
        if (requestCode == AI_ACCESS_CODE) {
            // Only RESULT_OK counts as approval; any other result stores false and explains that
            // nothing was sent.
            aiApproved = (resultCode == Activity.RESULT_OK);
            getContext().getSharedPreferences("pocket808_ai", Context.MODE_PRIVATE)
                    .edit().putBoolean("approved", aiApproved).apply();
            aiError = aiApproved ? null
                    : "AI was not enabled (approval was cancelled or declined). Nothing was sent.";
            // Reopens the AI dialog with the saved prompt text so the user can carry on where they
            // left off.
            showAiDialog(getContext());
        }
    }

    // Deterministic fingerprint of the recorded hits, used to decide whether the
    // work has changed. Cheap and allocation-free.
    private long hitsSignature() {
        // Works through the hits in list order, so the same hits in a different order give a
        // different value.
        List<RecordedHit> hits = sequencer.getRecordedHits();
        long sig = 1125899906842597L;
        for (int i = 0; i < hits.size(); i++) {
            RecordedHit h = hits.get(i);
            // Each step multiplies by 31 and adds one field; long arithmetic wraps silently on
            // overflow, which Java defines, so the result stays deterministic.
            sig = sig * 31L + h.getPiece().ordinal();
            sig = sig * 31L + h.getTimestampMs();
            sig = sig * 31L + h.getPassIndex();
            // Uses the float's exact bits, so even a tiny volume change such as 0.5 to 0.50001
            // changes the fingerprint.
            sig = sig * 31L + Float.floatToIntBits(h.getVolume());
        }
        // Adding the size last also gives an empty list its own value: the seed times 31.
        return sig * 31L + hits.size();
    }

    /** Records the current work as saved, resetting the unsaved-work check. */
    private void markWorkClean() {
        // After this, hasUnsavedWork is false until the hits change.
        cleanSignature = hitsSignature();
    }

    /** True when there are recorded hits that no save or load has captured yet. */
    private boolean hasUnsavedWork() {
        // A session with zero hits never counts as unsaved, so after CLEAR, loading a beat or
        // accepting an AI result shows no warning.
        return sequencer.getHitCount() != 0 && hitsSignature() != cleanSignature;
    }

    /**
     * Library loads count as saved work.
     */
    private void loadBeatIntoSequencer(SavedBeat beat) {
        loadBeatIntoSequencer(beat, true);
    }

    /**
     * Loads a beat as the working session. markAsSaved controls whether the new
     * session counts as already saved: true for a beat that exists in the library
     * (or was just written there), false for an AI result nobody has kept yet —
     * which keeps the unsaved-work warning honest until it is actually saved.
     */
    private void loadBeatIntoSequencer(SavedBeat beat, boolean markAsSaved) {
        // Stops playback before tempo, bars and hits are replaced under it.
        sequencer.stop();

        // Sets the working name used by later saves, exports and the drummer.
        currentBeatName = beat.getName();
        sequencer.setBpm(beat.getBpm());
        sequencer.setBars(beat.getBars());
        sequencer.loadRecordedHits(beat.getHits());

        // The kit is only applied when the beat names one; an unknown name makes valueOf throw,
        // which is ignored, so the current kit stays.
        if (beat.getKitStyle() != null && beat.getKitStyle().length() > 0) {
            try {
                KitSoundStyle ks = KitSoundStyle.valueOf(beat.getKitStyle());
                soundEngine.setGlobalKitStyle(ks);
                btnKitStyle.setText("KIT: " + ks.name());
                drumKitView.invalidate();
            } catch (Exception ignored) { }
        }

        // valueOf throws for an unknown or null mode name; that is ignored and the current reverb
        // stays.
        try {
            ReverbMode rm = ReverbMode.valueOf(beat.getReverbMode());
            soundEngine.setReverbMode(rm, null); // no completion callback needed here
            updateReverbButtonText();
        } catch (Exception ignored) { }

        // Same handling as reverb: an unknown or null delay name leaves the current delay mode in
        // place.
        try {
            DelayMode dm = DelayMode.valueOf(beat.getDelayMode());
            soundEngine.setDelayMode(dm);
            updateDelayButtonText();
        } catch (Exception ignored) { }

        // Sets the BARS label from the loaded beat, singular only for exactly 1.
        btnBars.setText(beat.getBars() + (beat.getBars() == 1 ? " BAR" : " BARS"));
        updateBpmText();
        // The strip needs the new bar count and the loaded hits to draw its marks.
        visualizerView.updateState(sequencer.getState(), sequencer.isRecording(), beat.getBars());
        visualizerView.setRecordedHits(beat.getHits());
        // Updates the step grid with the loaded data and, since playback was stopped above, the
        // strip's loop length.
        refreshGrid();

        if (markAsSaved) {
            // The session now matches what is in the library, so leaving it is safe.
            markWorkClean();
        } else {
            // Unsaved work: make sure the library load path will warn before
            // discarding it. XOR guarantees the signature differs from "clean".
            cleanSignature = hitsSignature() ^ 1L;
        }
        // The count comes from the beat, not the sequencer.
        showVfdFeedback("✓ LOADED BEAT: \"" + beat.getName() + "\" (" + beat.getHits().size() + " HITS)");
    }

    /**
     * Shows rendering feedback at once, then renders through AudioExporter; both callbacks post to
     * mainHandler so the status line, toasts and dialogs are touched on the main thread.
     */
    private void exportBeatAudio(Context context, SavedBeat beat, boolean isMp3) {
        showVfdFeedback("RENDERING AUDIO FILE...");
        Toast.makeText(context, "Rendering & saving audio to Downloads...", Toast.LENGTH_SHORT).show();

        AudioExporter.exportBeat(context, beat, soundEngine, isMp3, new AudioExporter.ExportCallback() {
            @Override
            public void onSuccess(final String filePath, final Uri fileUri) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showVfdFeedback("✓ DOWNLOADED TO: " + filePath);
                        Toast.makeText(context, "✓ Beat audio downloaded to Downloads!", Toast.LENGTH_LONG).show();

                        AlertDialog.Builder successBuilder = new AlertDialog.Builder(context);
                        successBuilder.setTitle("✓ DOWNLOAD COMPLETE");
                        // An MP3 request that produced an .m4a file gets an explanatory note.
                        String note = "";
                        if (isMp3 && filePath.endsWith(".m4a")) {
                            note = "\n\nNote: this phone has no MP3 encoder, so the beat was "
                                    + "saved as an M4A (AAC) file instead. It plays everywhere "
                                    + "and sounds just as good.";
                        }
                        successBuilder.setMessage("Audio file saved to:\n" + filePath
                                + "\n\nThe file is an exact, seamless loop - put it on repeat." + note
                                + "\n\nWould you like to share or open it?");
                        successBuilder.setPositiveButton("SHARE / OPEN", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Shares or opens the exported file under the beat's name.
                                AudioExporter.shareAudioFile(context, fileUri, beat.getName());
                            }
                        });
                        successBuilder.setNegativeButton("OK", null);
                        successBuilder.show();
                    }
                });
            }

            @Override
            public void onError(final String errorMessage) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The exporter's message goes both to the status line and to a long toast.
                        showVfdFeedback("ERROR: " + errorMessage);
                        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Standard bold monospace label used in dialogs and by the movie progress dialog.
     */
    private TextView createDialogLabel(Context context, String text) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextColor(0xFFF1F5F9);
        tv.setTextSize(12);
        tv.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        tv.setPadding(0, dp(6), 0, dp(2));
        return tv;
    }

    /**
     * 0 to 100 slider whose progress is a percentage; callers divide by 100 to get engine values.
     */
    private SeekBar createDialogSeekBar(Context context, int progress) {
        SeekBar sb = new SeekBar(context);
        sb.setMax(100);
        sb.setProgress(progress);
        sb.setPadding(dp(4), dp(4), dp(4), dp(4));
        return sb;
    }

    /**
     * Replaces the settings line with msg for three seconds. Each new message cancels the previous
     * clear timer, so a message shown at 0 s followed by another at 2 s leaves the second one up
     * until 5 s.
     */
    private void showVfdFeedback(String msg) {
        vfdFeedbackMsg = msg;
        refreshVfdInfo();

        if (clearFeedbackRunnable != null) {
            mainHandler.removeCallbacks(clearFeedbackRunnable);
        }
        clearFeedbackRunnable = new Runnable() {
            @Override
            public void run() {
                vfdFeedbackMsg = null;
                refreshVfdInfo();
            }
        };
        mainHandler.postDelayed(clearFeedbackRunnable, 3000);
    }

    /**
     * Reads the tempo back from the sequencer rather than using the value that was set.
     */
    private void updateBpmText() {
        bpmText.setText(sequencer.getBpm() + " BPM");
    }

    /**
     * Reads the loop state back from the sequencer so the label and colour always match it.
     */
    private void updateLoopButton() {
        boolean looping = sequencer.isLoopEnabled();
        btnLoop.setText("LOOP: " + (looping ? "ON" : "OFF"));
        btnLoop.setBackground(createButtonDrawable(looping ? 0xFF16A34A : 0xFF334155));
    }

    /**
     * Reads the click state back from the sequencer so the label and colour always match it.
     */
    private void updateClickButton() {
        boolean clicking = sequencer.isClickEnabled();
        btnClick.setText("CLICK: " + (clicking ? "ON" : "OFF"));
        btnClick.setBackground(createButtonDrawable(clicking ? 0xFF0D9488 : 0xFF334155));
    }

    /**
     * Any mode other than OFF gets the active colour.
     */
    private void updateReverbButtonText() {
        ReverbMode mode = soundEngine.getReverbMode();
        btnReverb.setText("REV: " + mode.getDisplayName());
        int bg = (mode == ReverbMode.OFF) ? 0xFF334155 : 0xFF0D9488;
        btnReverb.setBackground(createButtonDrawable(bg));
    }

    /**
     * TAP mode shows the tapped tempo instead of the mode name, for example "DLY: TAP 120BPM"; OFF
     * gets the inactive colour.
     */
    private void updateDelayButtonText() {
        DelayMode mode = soundEngine.getDelayMode();
        if (mode == DelayMode.TAP) {
            btnDelay.setText("DLY: TAP " + soundEngine.getDelayBpm() + "BPM");
        } else {
            btnDelay.setText("DLY: " + mode.getDisplayName());
        }
        int bg = mode == DelayMode.OFF ? 0xFF334155 : 0xFF2563EB;
        btnDelay.setBackground(createButtonDrawable(bg));
    }

    private void refreshVfdInfo() {
        updateVfdDisplay(sequencer.getState(), 0, 0, false);
    }

    /**
     * Beat and bar arrive zero-based and are shown one-based: beat 2, bar 0 of a 2-bar loop reads
     * "BAR 1/2 | BEAT 3". It runs on every tick as well as after settings changes, and each call
     * also refreshes the drummer's info.
     */
    private void updateVfdDisplay(DrumSequencer.State state, int currentBeat, int currentBar, boolean countIn) {
        int bpm = sequencer.getBpm();
        int totalBars = sequencer.getBars();
        
        // Refresh live drummer info like kit style and bpm
        updateDrummerInfo();

        // Top VFD Line: Beats & Status
        String status = "▶ POCKET-808 | " + bpm + " BPM | BAR " + (currentBar + 1) + "/" + totalBars + " | BEAT " + (currentBeat + 1);
        vfdLine1.setText(status);

        // Second VFD Line (or feedback message overlay)
        if (vfdFeedbackMsg != null) {
            vfdLine2.setText(vfdFeedbackMsg);
            vfdLine2.setTextColor(0xFFFBBF24); // Amber for feedback
        } else {
            String kitName = soundEngine.getGlobalKitStyle().name();
            // Shows the reverb wet level as a whole percent next to the mode name.
            String revStatus = soundEngine.getReverbMode().getDisplayName() + " " + Math.round(soundEngine.getReverbWet() * 100) + "%";
            // With delay on at 120 BPM and a 500 ms interval the suffix reads " 120BPM (500ms)";
            // with delay OFF only the mode name is kept.
            String dlyStatus = soundEngine.getDelayMode().getDisplayName() + (soundEngine.getDelayMode() != DelayMode.OFF ? " " + soundEngine.getDelayBpm() + "BPM (" + soundEngine.getDelayTapIntervalMs() + "ms)" : "");
            String gridLabel = sequencer.getQuantizeGrid().getLabel();
            int hits = sequencer.getHitCount();
            String highlightSnap = sequencer.isQuantizeEnabled() ? "SNAP " + gridLabel : "SNAP OFF";

            // The delay segment is left out entirely when delay is OFF, and the count reads "1
            // HIT" only for exactly one hit.
            String metrics = "KIT: [" + kitName + "] | " + highlightSnap + " | " +
                             (soundEngine.getDelayMode() != DelayMode.OFF ? "DLY: [" + dlyStatus + "] | " : "") +
                             "REV: [" + revStatus + "] | " + hits + (hits == 1 ? " HIT" : " HITS");
            vfdLine2.setText(metrics);
            vfdLine2.setTextColor(0xFF6EE7B7); // Normal HUD color
        }

        // VFD Badge status changes
        if (state == DrumSequencer.State.COUNT_IN) {
            vfdStatusBadge.setText("● COUNT-IN");
            vfdStatusBadge.setTextColor(0xFFF59E0B);
            vfdStatusBadge.setBackground(createBadgeDrawable(0xFF451A03, 0xFFF59E0B));
        } else if (state == DrumSequencer.State.RECORDING) {
            vfdStatusBadge.setText("● OVERDUB");
            vfdStatusBadge.setTextColor(0xFFEF4444);
            vfdStatusBadge.setBackground(createBadgeDrawable(0xFF450A0A, 0xFFEF4444));
        } else if (state == DrumSequencer.State.PLAYING) {
            vfdStatusBadge.setText("▶ PLAYING");
            vfdStatusBadge.setTextColor(0xFF22C55E);
            vfdStatusBadge.setBackground(createBadgeDrawable(0xFF052E16, 0xFF22C55E));
        } else {
            vfdStatusBadge.setText("■ READY");
            vfdStatusBadge.setTextColor(0xFF38BDF8);
            vfdStatusBadge.setBackground(createBadgeDrawable(0xFF082F49, 0xFF38BDF8));
        }
    }

    @Override
    public void onDrumHit(DrumPiece piece, float velocity, long timestampMs) {
        // Plays the sound first for immediate feedback, then hands the hit and the pad's timestamp
        // to the sequencer, which applies its latency and snap settings.
        soundEngine.play(piece, velocity);
        sequencer.recordHit(piece, velocity, timestampMs);
    }

    /**
     * Default latency compensation in ms, estimated from the device's reported
     * output buffer size and sample rate, rounded to 5 ms and clamped to 30..100.
     * Falls back to 45 ms when the properties are unavailable.
     */
    private int estimateOutputLatencyMs(Context context) {
        // Reads the output buffer size and sample rate, converts the buffer to ms, and multiplies
        // by 8 rounded to a multiple of 5 before clamping: 240 frames at 48000 Hz is 5 ms and
        // gives 40; 192 frames gives 6.4, rounded to 30; 1024 frames at 44100 Hz gives about 185,
        // clamped to 100.
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            String framesPerBuffer = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            String sampleRate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            if (framesPerBuffer != null && sampleRate != null) {
                double ms = Integer.parseInt(framesPerBuffer) * 1000.0 / Integer.parseInt(sampleRate);
                int est = (int) (Math.round(ms * 8.0 / 5.0) * 5L);
                return Math.max(30, Math.min(100, est));
            }
        } catch (Exception ignored) {
        }
        // Used when either property is missing or a value cannot be parsed, since
        // NumberFormatException is caught above.
        return 45;
    }

    /**
     * A 0 to 250 ms slider; each drag applies the value to the sequencer, stores it under the key
     * the constructor reads, and relabels the LAT button, so DONE only closes the dialog.
     */
    private void showLatencyDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("⏱ RECORDING TIMING");

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(16), dp(10), dp(16), dp(10));
        layout.setBackgroundColor(0xFF161922);

        TextView explain = new TextView(context);
        explain.setText("Your phone needs a little time to play a sound. This setting moves "
                + "recorded hits earlier by that amount so they land where you heard the click. "
                + "If recorded hits sound LATE, raise it. If they sound EARLY, lower it. "
                + "Bluetooth speakers usually need a higher value.");
        explain.setTextColor(0xFF94A3B8);
        explain.setTextSize(11.5f);
        layout.addView(explain);

        final TextView val = createDialogLabel(context, "Latency compensation: " + sequencer.getInputLatencyMs() + " ms");
        layout.addView(val);

        SeekBar sb = new SeekBar(context);
        sb.setMax(250);
        // SeekBar clamps values above 250 to the right end.
        sb.setProgress(sequencer.getInputLatencyMs());
        sb.setPadding(dp(4), dp(4), dp(4), dp(4));
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    sequencer.setInputLatencyMs(progress);
                    val.setText("Latency compensation: " + progress + " ms");
                    // Persist so tuning survives app restarts.
                    context.getSharedPreferences("pocket808_timing", Context.MODE_PRIVATE)
                            .edit().putInt("input_latency_ms", progress).apply();
                    btnLatency.setText("⏱ LAT " + progress + "ms");
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        layout.addView(sb);

        builder.setView(layout);
        builder.setPositiveButton("DONE", null);
        builder.show();
    }

    @Override
    public void onPadOrderChanged() {
        // Called by the pad view after its order changes.
        showVfdFeedback("PAD ORDER UPDATED & SAVED");
    }

    @Override
    public void onTick(long loopTimeMs, long loopDurationMs, int currentBeatInBar, int currentBar, boolean downbeat) {
        // The sequencer's last argument is the downbeat flag; the strip needs to know the count-in.
        boolean isInCountIn = sequencer.getState() == DrumSequencer.State.COUNT_IN;
        // The strip places its marks by the sequencer's loop as it is now: stop()'s tick carries the length from before a LOAD.
        visualizerView.updateProgress(loopTimeMs, sequencer.getLoopDurationMs(), currentBeatInBar, currentBar, isInCountIn);
        // Each tick also rebuilds the badge and both display lines and refreshes the drummer info.
        updateVfdDisplay(sequencer.getState(), currentBeatInBar, currentBar, isInCountIn);
    }

    @Override
    public void onPlayHit(DrumPiece piece, float velocity) {
        // Played hits only animate; the sound is produced elsewhere. The pad view and drummer
        // animate whether or not they are visible.
        drumKitView.triggerPadAnimation(piece);
        drummerView.hit(piece, velocity);
    }

    @Override
    public void onStateChanged(DrumSequencer.State state, boolean recording, boolean looping) {
        // Refreshes the strip with the current bar count, then redraws the display at position 0
        // for the new state.
        visualizerView.updateState(state, recording, sequencer.getBars());
        updateVfdDisplay(state, 0, 0, false);

        // During count-in, recording and playback PLAY reads STOP; the REC button reads COUNT, REC
        // ON or OVERDUB respectively, and plain REC when stopped.
        if (state == DrumSequencer.State.COUNT_IN) {
            btnRecord.setText("● COUNT");
            btnRecord.setBackground(createButtonDrawable(0xFFDC2626));
            btnPlayStop.setText("■ STOP");
        } else if (state == DrumSequencer.State.RECORDING) {
            btnRecord.setText("● REC ON");
            btnRecord.setBackground(createButtonDrawable(0xFFB91C1C));
            btnPlayStop.setText("■ STOP");
        } else if (state == DrumSequencer.State.PLAYING) {
            btnRecord.setText("● OVERDUB");
            btnRecord.setBackground(createButtonDrawable(0xFFDC2626));
            btnPlayStop.setText("■ STOP");
        } else {
            btnRecord.setText("● REC");
            btnRecord.setBackground(createButtonDrawable(0xFFDC2626));
            btnPlayStop.setText("▶ PLAY");
        }
    }

    @Override
    public void onHitsUpdated(List<RecordedHit> hits) {
        // Pushes the new hits to the strip and the step grid, with the current tempo and bars,
        // then refreshes the display so its hit count follows.
        visualizerView.setRecordedHits(hits);
        stepGridView.setData(hits, sequencer.getBpm(), sequencer.getBars());
        refreshVfdInfo();
    }

    /**
     * Bold monospace button with a rounded background in bgColor. Minimum sizes are zeroed so it
     * can shrink to a small grid cell; the LinearLayout params with a 36dp height apply in linear
     * layouts, while ControlGrid sizes each child to its cell regardless.
     */
    private Button createRetroButton(Context context, String text, int bgColor, int accentColor) {
        Button btn = new Button(context);
        btn.setText(text);
        btn.setTextColor(0xFFFFFFFF);
        btn.setTextSize(9.5f); // Tighter font size
        btn.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        btn.setGravity(Gravity.CENTER);
        btn.setMaxLines(2);
        btn.setPadding(dp(2), dp(2), dp(2), dp(2));
        
        // Solid rounded rect background
        btn.setBackground(createButtonDrawable(bgColor));
        
        btn.setMinimumHeight(0);
        btn.setMinHeight(0);
        btn.setMinWidth(0);
        btn.setMinimumWidth(0);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(36)
        );
        lp.setMargins(dp(3), dp(2), dp(3), dp(2));
        btn.setLayoutParams(lp);
        return btn;
    }

    /**
     * Smaller-padded button with a 30dp minimum size and a fixed inactive colour; used for TEST,
     * style, load and export buttons and the BPM plus and minus.
     */
    private Button createMiniButton(Context context, String text) {
        Button btn = new Button(context);
        btn.setText(text);
        btn.setTextColor(0xFFFFFFFF);
        btn.setTextSize(11);
        btn.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        btn.setPadding(dp(6), dp(2), dp(6), dp(2));
        btn.setBackground(createButtonDrawable(0xFF334155));
        btn.setMinimumHeight(dp(30));
        btn.setMinWidth(dp(30));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(30)
        );
        lp.setMargins(dp(2), dp(2), dp(2), dp(2));
        btn.setLayoutParams(lp);
        return btn;
    }

    /**
     * Returns a new drawable on every call, so buttons never share one drawable instance.
     */
    private GradientDrawable createButtonDrawable(int color) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(dp(6));
        gd.setColor(color);
        // White soft stroke with transparency
        gd.setStroke(dp(1), 0x33FFFFFF);
        return gd;
    }

    /**
     * Rounded badge with separate fill and border colours; a new drawable is built for each state
     * change.
     */
    private GradientDrawable createBadgeDrawable(int bgColor, int borderColor) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(dp(8));
        gd.setColor(bgColor);
        gd.setStroke(dp(1), borderColor);
        return gd;
    }

    /**
     * Rounded background for the status display with a 1.5dp border.
     */
    private GradientDrawable createVfdDrawable() {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(dp(8));
        gd.setColor(0xFF041C1A); // VFD dark green matte background
        gd.setStroke(dp(1.5f), 0xFF0D5E56);
        return gd;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops playback when the view leaves its window, so the beat does not keep running with
        // no screen attached.
        super.onDetachedFromWindow();
        if (sequencer != null) {
            sequencer.stop();
        }
    }

    /**
     * Converts dp to pixels and rounds: 1.5dp is 3 px at density 2 and rounds up to 2 px at
     * density 1.
     */
    private int dp(float dipValue) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dipValue * density);
    }

    /**
     * Lays its children out as a grid of equal-width, fixed-height cells. The
     * column count is chosen so the controls fill four rows, and each cell's
     * width is the available width divided evenly among the columns.
     */
    private static final class ControlGrid extends ViewGroup {
        /**
         * Every cell is exactly this tall, whatever its child would prefer.
         */
        private final int cellHeight;
        private final int wideThreshold;
        /**
         * Pixel gap both between columns and between rows.
         */
        private final int gap;
        /**
         * Computed in onMeasure and reused in onLayout, so layout depends on measure having run
         * first, as the view system always arranges; 6 only stands until the first measure.
         */
        private int cols = 6;

        ControlGrid(Context context, int cellHeight, int wideThreshold, int gap) {
            super(context);
            this.cellHeight = cellHeight;
            this.wideThreshold = wideThreshold;
            this.gap = gap;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int count = getChildCount();
            // Keep the row count roughly constant as buttons are added, so the panel
            // grows wider instead of taller.
            int rows = 4;
            // Columns are the child count divided by 4, rounded up: 26 children give 7 columns,
            // and the row count is then recomputed as 26 / 7 rounded up, which is 4, with 5 cells
            // in the last row.
            cols = Math.max(1, (count + rows - 1) / rows);
            // With no children both counts fall back to 1, so an empty grid still reserves one row
            // of height.
            rows = Math.max(1, (count + cols - 1) / cols);
            // Cell width shares what remains after padding and gaps: 1000 px wide with 6 px
            // padding on each side, 6 px gaps and 7 columns gives (1000 - 12 - 36) / 7 = 136 px.
            // It never drops below 1.
            int cw = Math.max(1, (w - getPaddingLeft() - getPaddingRight() - gap * (cols - 1)) / cols);
            for (int i = 0; i < count; i++) {
                getChildAt(i).measure(
                        MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
            }
            // Height is the padding plus the rows of cells plus one gap between each pair of rows.
            setMeasuredDimension(w, getPaddingTop() + getPaddingBottom()
                    + cellHeight * rows + gap * (rows - 1));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int count = getChildCount();
            // Recomputes the cell width from the final bounds, using the column count from the
            // last measure.
            int cw = Math.max(1, (r - l - getPaddingLeft() - getPaddingRight() - gap * (cols - 1)) / cols);
            for (int i = 0; i < count; i++) {
                // Fills rows left to right in child order: with 7 columns, child 9 lands in row 1,
                // column 2.
                int col = i % cols;
                int row = i / cols;
                int x = getPaddingLeft() + col * (cw + gap);
                int y = getPaddingTop() + row * (cellHeight + gap);
                getChildAt(i).layout(x, y, x + cw, y + cellHeight);
            }
        }
    }
}
