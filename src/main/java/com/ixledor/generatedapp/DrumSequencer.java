/*
 * Records, loops and plays back timed drum hits against a BPM clock on a background thread, and
 * posts every listener callback to the main looper. Each hit is stored as a millisecond offset
 * inside the loop plus an overdub pass index. recordHit maps a press time to such an offset, and
 * the playback thread scans the loop in small intervals and plays the hits that fall in each one.
 * startPlayback and startRecord call stop() before launching a new thread. The hit list and the
 * pre-quantize backup are guarded by hitsLock; quantize, step edits, loading and undo all work on
 * that list and either use or drop the backup.
 */
package com.ixledor.generatedapp;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Секвенсер для live-looping:
 *   - чтение/запись паттернов (множественные наслоения поверх существующих)
 *   - проигрывание и бесконечный цикл (loop)
 *   - синхронизация с BPM и сеткой (bars/steps)
 *   - метроном (с ударением на сильную долю)
 *   - запись параллельно с проигрыванием (overdub)
 *   - quantize записанных хитов на выбранную сетку
 */
public final class DrumSequencer {

    // ========= Константы и размеры =========
    /** Шагов в такте (16-шаговая сетка). */
    private static final int STEPS_PER_BAR = 16;

    /** Максимальная длина loop-а в тактах. */
    private static final int MAX_BARS = 8;

    /** Допустимые значения грид-квантизации для записи. */
    public enum QuantizeGrid {
        /**
         * The subdivision is the number of grid cells per 4/4 bar; snapTime turns it into a cell
         * of quarter / (subdivision / 4). At 120 BPM that gives 125 ms for 1/16 and about 166.7 ms
         * for 1/8T (12).
         */
        Q_QUARTER("1/4", 4),
        Q_EIGHTH("1/8", 8),
        Q_EIGHTH_TRIPLET("1/8T", 12),
        Q_SIXTEENTH("1/16", 16),
        Q_SIXTEENTH_TRIPLET("1/16T", 24),
        Q_THIRTY_SECOND("1/32", 32);

        private final String label;
        private final int subdivision;
        QuantizeGrid(String l, int s) { label = l; subdivision = s; }
        public String getLabel() { return label; }
        public int getSubdivision() { return subdivision; }

        public QuantizeGrid next() {
            QuantizeGrid[] all = values();
            // Wraps from the last constant back to the first, so Q_THIRTY_SECOND.next() is
            // Q_QUARTER.
            return all[(ordinal() + 1) % all.length];
        }
    }

    public enum State { STOPPED, COUNT_IN, PLAYING, RECORDING }

    public interface SequencerListener {
        /**
         * beat is the beat inside the bar and bar is the bar index. During count-in, bar is 0 and
         * loopDurationMs is the count-in length.
         */
        void onTick(long loopTimeMs, long loopDurationMs, int beat, int bar, boolean downbeat);
        void onPlayHit(DrumPiece piece, float volume);
        /**
         * recording reports isRecording(), so it is also true during the count-in of a record
         * take.
         */
        void onStateChanged(State newState, boolean recording, boolean looping);
        void onHitsUpdated(List<RecordedHit> hits);
    }

    private final SoundEngine soundEngine;
    private final Handler mainHandler;
    private SequencerListener listener;

    // ========= Управление =========
    private int bpm = 110;
    /**
     * Changing this while hits exist keeps them all, but hits whose offset is at or past the
     * shorter loop length are never reached by playback.
     */
    private int bars = 2;                  // длина loop-а в тактах (1..8)
    private final int beatsPerBar = 4;

    private boolean loopEnabled = true;
    private boolean clickEnabled = true;
    private boolean quantizeEnabled = false;
    private QuantizeGrid quantizeGrid = QuantizeGrid.Q_SIXTEENTH;
    /**
     * Read by snapTime: 100 snaps fully onto the grid, and lower values move a hit only part of
     * the way.
     */
    private volatile int quantizeStrength = 100; // 10..100

    /** Последний бэкап хитов до квантизации, чтобы его можно было быстро откатить. */
    private List<RecordedHit> preQuantizeBackup = null;

    // ========= Состояние =========
    private State state = State.STOPPED;
    private boolean isRecordingMode = false;
    /**
     * Pass tag given to newly recorded hits. While RECORDING, playback skips hits with this index,
     * so the take being laid down is not echoed back.
     */
    private int currentPassIndex = 0;       // индекс наложения (overdub passes)
    /**
     * Grows by one on each startRecord and on each loop wrap while RECORDING. undoLastTake never
     * lowers it, so pass numbers keep rising.
     */
    private int totalPasses = 0;

    private final List<RecordedHit> recordedHits = new ArrayList<>();
    private final Object hitsLock = new Object();

    private Thread playbackThread;
    /**
     * Polled by the playback loop; stop() clears it so the thread can leave its loop.
     */
    private volatile boolean isRunning = false;

    /** Момент (uptime) начала текущего круга loop-а. */
    private volatile long loopStartUptime = 0;
    /** При записи хиты сдвигаются на inputLatencyMs в прошлое. */
    private volatile int inputLatencyMs = 40;

    /** Текущее положение внутри loop-а (для UI). */
    private volatile long currentPlaybackLoopTimeMs = 0;

    // ========= Параметры =========

    public DrumSequencer(SoundEngine engine) {
        this.soundEngine = engine;
        // Callbacks and the deferred stop() are posted through this handler, so they run on the UI
        // thread rather than the playback thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.soundEngine.setBpm(bpm);
    }

    public void setListener(SequencerListener l) { this.listener = l; }

    public int getBpm() { return bpm; }
    public void setBpm(int value) {
        // Clamped to 40..240. The playback thread re-reads bpm on every iteration, so a change
        // during playback resizes the loop on the next pass.
        bpm = Math.max(40, Math.min(240, value));
        if (soundEngine != null) soundEngine.setBpm(bpm);
    }

    public int getBars() { return bars; }
    public void setBars(int value) {
        bars = Math.max(1, Math.min(MAX_BARS, value));
    }

    public boolean isLoopEnabled() { return loopEnabled; }
    public void setLoopEnabled(boolean value) {
        loopEnabled = value;
        notifyStateChanged();
    }

    public boolean isClickEnabled() { return clickEnabled; }
    public void setClickEnabled(boolean value) { clickEnabled = value; }

    public boolean isQuantizeEnabled() { return quantizeEnabled; }
    public void setQuantizeEnabled(boolean value) { quantizeEnabled = value; }

    public QuantizeGrid getQuantizeGrid() { return quantizeGrid; }
    public void setQuantizeGrid(QuantizeGrid g) {
        if (g != null) quantizeGrid = g;
    }

    public State getState() { return state; }
    public boolean isRecording() {
        // Also true during the count-in of a record take; recordHit still drops presses then,
        // because it requires RECORDING.
        return state == State.RECORDING || (state == State.COUNT_IN && isRecordingMode);
    }

    public long getLoopDurationMs() {
        // Truncated to whole ms. For example, 110 BPM and 2 bars gives 60000 / 110 * 8 ≈ 4363.6,
        // which becomes 4363.
        return (long) (60000.0 / bpm * (bars * beatsPerBar));
    }

    // ========= Live latency (compensation) =========
    /** Сколько мс вычитается из вычисленного loopTime при записи хита.
     *  По умолчанию 40 мс. */
    public int getInputLatencyMs() { return inputLatencyMs; }
    /**
     * Clamped to 0..300 ms.
     */
    public void setInputLatencyMs(int ms) { inputLatencyMs = Math.max(0, Math.min(300, ms)); }

    // ========= Запись / воспроизведение хитов =========

    /** Записывает удар с текущим временем. */
    public void recordHit(DrumPiece piece, float volume) {
        recordHit(piece, volume, SystemClock.uptimeMillis());
    }

    /** Версия с заранее замеренным uptime нажатия (для устранения погрешности джиттера). */
    public void recordHit(DrumPiece piece, float volume, long hitUptimeMs) {
        // Presses during COUNT_IN or PLAYING are ignored.
        if (state != State.RECORDING) return;
        long loopDur = getLoopDurationMs();
        if (loopDur <= 0) loopDur = 1000;
        long now = SystemClock.uptimeMillis();
        // Uses the supplied press time only if it is positive and not in the future; otherwise it
        // uses the current uptime.
        long ts = hitUptimeMs > 0 && hitUptimeMs <= now ? hitUptimeMs : now;
        long elapsed = (ts - loopStartUptime) - inputLatencyMs;
        // Double modulo keeps the result in [0, loopDur) even when latency pushes it negative.
        // Example: loopDur 4363, loop start 10000, press 10020, latency 40 gives elapsed −20,
        // which maps to 4343, the tail of the previous lap.
        long tInLoop = ((elapsed % loopDur) + loopDur) % loopDur;

        long quantized = tInLoop;
        if (quantizeEnabled) {
            quantized = snapTime(tInLoop, quantizeGrid.getSubdivision(), loopDur);
        }

        synchronized (hitsLock) {
            // Tagging the hit with currentPassIndex lets undo remove the whole take and lets
            // playback skip it while it is being recorded.
            RecordedHit hit = new RecordedHit(piece, quantized, currentPassIndex, volume);
            recordedHits.add(hit);
            // При новой записи бэкап устаревает
            preQuantizeBackup = null;
        }
        // Called after the lock is released; listeners receive a fresh copy of the list.
        notifyHitsUpdated();
    }

    private long snapTime(long tMs, int subdivision, long loopDur) {
        double beatMs = 60000.0 / bpm;
        double gridSize = beatMs / (subdivision / 4.0);
        // Rounds to the nearest cell. Example at 120 BPM with 1/16: the grid is 125 ms, so t = 190
        // gives round(1.52) = 2 and a snap to 250.
        double snapped = gridSize * Math.round(tMs / gridSize);
        // Применяем силу quantize: интерполируем
        double strength = quantizeStrength / 100.0;
        // Interpolates toward the snap point. With strength 50, t = 190 becomes 190 + 60 × 0.5 =
        // 220.
        long pulled = Math.round(tMs + (snapped - tMs) * strength);
        if (pulled < 0) pulled = 0;
        // Rounding near the loop end can reach loopDur, and that wraps the hit to the start.
        // Example: loopDur 4000, t = 3990 on a 125 ms grid snaps to 4000 and becomes 0.
        if (loopDur > 0 && pulled >= loopDur) pulled = pulled % loopDur;
        return pulled;
    }

    /** Текущая сила quantize (10..100). */
    public int getQuantizeStrength() { return quantizeStrength; }
    public void setQuantizeStrength(int value) {
        this.quantizeStrength = Math.max(10, Math.min(100, value));
    }

    /** Применяет заданную сетку и текущую силу к уже записанным хитам.
     *  Возвращает количество хитов / 0 если запись пустая. */
    public int quantizeRecordedHits(int subdivision) {
        // Uses the passed subdivision, not quantizeGrid, and runs whether or not quantizeEnabled
        // is set.
        int size;
        synchronized (hitsLock) {
            if (recordedHits.isEmpty()) return 0;
            long loopDur = getLoopDurationMs();
            if (loopDur <= 0) return 0;
            // Бэкап перед применением
            preQuantizeBackup = new ArrayList<>(recordedHits);
            List<RecordedHit> rebuilt = new ArrayList<>();
            for (RecordedHit raw : recordedHits) {
                // The offset is first taken modulo the current loop length, so hits beyond a
                // shortened loop fold back into it.
                long q = snapTime(raw.getTimestampMs() % loopDur, subdivision, loopDur);
                // New RecordedHit objects keep the piece, pass and volume; only the time changes.
                rebuilt.add(new RecordedHit(raw.getPiece(), q, raw.getPassIndex(), raw.getVolume()));
            }
            recordedHits.clear();
            recordedHits.addAll(rebuilt);
            size = recordedHits.size();
        }
        notifyHitsUpdated();
        return size;
    }

    /** Доступен ли откат последней quantize-операции. */
    public boolean hasQuantizeBackup() {
        synchronized (hitsLock) {
            return preQuantizeBackup != null;
        }
    }

    // ========= Значения сетки (для piano-roll) =========

    public int getStepsPerBar() { return STEPS_PER_BAR; }

    /** Переводит шаг сетки (0..bars*16-1) в время внутри loop-а. */
    public long getStepTimeMs(int step) {
        double beatMs = 60000.0 / bpm;
        // A step is a quarter divided by 4. At 110 BPM that is about 136.36 ms, so step 5 maps to
        // round(681.8) = 682.
        double stepMs = beatMs / (STEPS_PER_BAR / (double) beatsPerBar);
        long loopDur = getLoopDurationMs();
        long time = Math.round(stepMs * step);
        // Keeps the time inside the loop, at most loopDur − 1.
        if (loopDur > 0 && time >= loopDur) time = loopDur - 1;
        return Math.max(0, time);
    }

    /** Преобразует timestamp в индекс шага в сетке (округление к ближайшему). */
    public int timeToStep(long timestampMs) {
        double beatMs = 60000.0 / bpm;
        double stepMs = beatMs / (STEPS_PER_BAR / (double) beatsPerBar);
        int totalSteps = bars * STEPS_PER_BAR;
        int s = (int) Math.round(timestampMs / stepMs);
        // Rounds to the nearest step and wraps modulo the step count. A timestamp close to the
        // loop end can round up to totalSteps and map to step 0.
        return ((s % totalSteps) + totalSteps) % totalSteps;
    }

    /** Прямая установка/удаление хита на шаг сетки (для piano-roll). */
    public void setStep(DrumPiece piece, int step, float volume) {
        int totalSteps = bars * STEPS_PER_BAR;
        // Out-of-range steps are ignored without notifying listeners.
        if (step < 0 || step >= totalSteps) return;
        synchronized (hitsLock) {
            preQuantizeBackup = null; // ручная правка сбрасывает бэкап квантизации
            // Удаляем все хиты этого инструмента на совпадающем шаге (из любых пасов)
            for (int i = recordedHits.size() - 1; i >= 0; i--) {
                RecordedHit r = recordedHits.get(i);
                if (r.getPiece() == piece && timeToStep(r.getTimestampMs()) == step) {
                    recordedHits.remove(i);
                }
            }
            // A volume of 0 or less only deletes; a positive volume adds one hit, capped at 1.
            if (volume > 0f) {
                long t = getStepTimeMs(step);
                // Pass 0 is never equal to currentPassIndex during a take, so manual steps keep
                // playing while recording. undoLastTake removes them only when no higher pass
                // exists, by clearing everything.
                recordedHits.add(new RecordedHit(piece, t, 0, Math.min(1f, volume)));
            }
        }
        notifyHitsUpdated();
    }

    /** Текущее время внутри активного loop-а (для UI-«playhead»). */
    public long getCurrentLoopTimeMs() { return currentPlaybackLoopTimeMs; }

    /** Подгружает набор уже записанных хитов (для случаев, когда запись пришла
     *  из другого источника). */
    public void loadRecordedHits(List<RecordedHit> hits) {
        synchronized (hitsLock) {
            preQuantizeBackup = null;
            recordedHits.clear();
            if (hits != null) recordedHits.addAll(hits);
        }
        totalPasses = 1;
        // Loaded hits keep their own pass indices; the next startRecord gets pass 2.
        currentPassIndex = 1;
        notifyHitsUpdated();
    }

    // ========= Управление =========

    /** Запускает воспроизведение существующего паттерна (без записи). */
    public void startPlayback() {
        // Already playing is a no-op. From COUNT_IN or RECORDING it stops the running thread
        // first.
        if (state == State.PLAYING) return;
        stop();
        isRecordingMode = false;
        state = State.PLAYING;
        notifyStateChanged();
        startThread(false);
    }

    /** Запускает запись. */
    public void startRecord(boolean countIn) {
        stop();
        isRecordingMode = true;
        // Each take gets a new, higher pass index, so undo and skip-while-recording can tell takes
        // apart.
        ++totalPasses;
        currentPassIndex = totalPasses;
        if (countIn) {
            state = State.COUNT_IN;
            notifyStateChanged();
            startThread(true);
        } else {
            state = State.RECORDING;
            notifyStateChanged();
            startThread(false);
        }
    }

    public void toggleRecord() {
        if (isRecording()) {
            // Заканчиваем запись — переходим в PLAYING
            isRecordingMode = false;
            state = State.PLAYING;
            notifyStateChanged();
        } else {
            // Starting a take from this toggle always uses a count-in.
            startRecord(true);
        }
    }

    public void togglePlayStop() {
        if (state == State.STOPPED) {
            startPlayback();
        } else {
            stop();
        }
    }

    public void stop() {
        isRunning = false;
        if (playbackThread != null) {
            playbackThread.interrupt();
            // Interrupting breaks the thread's 1 ms sleep so it exits quickly; the join waits at
            // most 300 ms.
            try { playbackThread.join(300); } catch (InterruptedException ignored) {}
            playbackThread = null;
        }
        state = State.STOPPED;
        currentPlaybackLoopTimeMs = 0;
        notifyStateChanged();
        // Sends a zero tick so the UI playhead resets.
        notifyTick(0, getLoopDurationMs(), 0, 0, false);
    }

    /** Стираем все записанные хиты. */
    public void clearAll() {
        synchronized (hitsLock) {
            preQuantizeBackup = null;
            recordedHits.clear();
            // Pass counters reset, so the next take is pass 1.
            totalPasses = 0;
            currentPassIndex = 0;
        }
        notifyHitsUpdated();
    }

    /** Отменяет последнее записанное наложение (или откатывает quantize). */
    public boolean undoLastTake() {
        synchronized (hitsLock) {
            // Если есть бэкап квантизации — восстанавливаем его
            if (preQuantizeBackup != null) {
                // A pending quantize backup takes priority over removing a take.
                recordedHits.clear();
                recordedHits.addAll(preQuantizeBackup);
                preQuantizeBackup = null;
                notifyHitsUpdated();
                return true;
            }
            if (recordedHits.isEmpty()) return false;
            // Находим наивысший индекс наложения и удаляем его хиты
            int highest = 0;
            for (RecordedHit h : recordedHits) {
                if (h.getPassIndex() > highest) highest = h.getPassIndex();
            }
            if (highest <= 0) {
                recordedHits.clear();
            } else {
                for (int i = recordedHits.size() - 1; i >= 0; --i) {
                    if (recordedHits.get(i).getPassIndex() == highest) recordedHits.remove(i);
                }
            }
        }
        notifyHitsUpdated();
        return true;
    }

    public List<RecordedHit> getRecordedHits() {
        synchronized (hitsLock) {
            // Returns a copy, so callers and listeners can iterate it without holding the lock.
            return new ArrayList<>(recordedHits);
        }
    }

    public int getHitCount() {
        synchronized (hitsLock) {
            return recordedHits.size();
        }
    }

    // ========= Внутреннее воспроизведение =========

    /** Основной поток, который проходит по времени loop-а и воспроизводит все хиты. */
    private void startThread(boolean withCountIn) {
        isRunning = true;
        // Set before the thread starts so recordHit has a sensible loop origin even before the
        // thread's first iteration.
        loopStartUptime = SystemClock.uptimeMillis();
        playbackThread = new Thread(new Runnable() {
            @Override public void run() {
                // Captured once, so a BPM change during the count-in does not alter it. The
                // count-in lasts one bar.
                double quarterMs = 60000.0 / bpm;
                long countInMs = (long) (beatsPerBar * quarterMs);

                // Count-in
                if (withCountIn) {
                    long startTime = SystemClock.uptimeMillis();
                    int countBeat = -1;
                    while (isRunning && SystemClock.uptimeMillis() - startTime < countInMs) {
                        long elapsed = SystemClock.uptimeMillis() - startTime;
                        int beat = (int) (elapsed / quarterMs);
                        // countBeat makes each beat click once, even though the loop polls every
                        // millisecond.
                        if (beat != countBeat && beat < beatsPerBar) {
                            countBeat = beat;
                            DrumPiece click = beat == 0 ? DrumPiece.CLICK_ACCENT : DrumPiece.CLICK_NORMAL;
                            soundEngine.play(click, 1f);
                            // During count-in the tick reports the count-in length as its duration
                            // and bar 0.
                            notifyTick(elapsed, countInMs, beat, 0, beat == 0);
                        }
                        try { Thread.sleep(1); } catch (InterruptedException e) { return; }
                    }
                    if (!isRunning) return;
                    // Anchors the loop to the scheduled end of the count-in rather than to when
                    // the polling loop noticed it, so the polling delay does not shift the grid.
                    loopStartUptime = startTime + countInMs;
                    // Переходим в фактическую запись
                    // REC pressed during the count-in already ended the take, so it stays PLAYING.
                    if (isRecordingMode) state = State.RECORDING;
                    notifyStateChanged();
                }

                long startTime = withCountIn ? loopStartUptime : SystemClock.uptimeMillis();
                loopStartUptime = startTime;
                int lastProcessedBeat = -1;
                // Starting at −1 lets the first interval (−1, loopMs] include hits at offset 0.
                long lastLoopMs = -1;

                while (isRunning) {
                    long now = SystemClock.uptimeMillis();
                    double currentBpmQuarter = 60000.0 / bpm;
                    long loopDur = getLoopDurationMs();
                    if (loopDur <= 0) loopDur = 1000;
                    long elapsed = now - startTime;
                    long loopMs = elapsed % loopDur;
                    currentPlaybackLoopTimeMs = loopMs;

                    // Обнаружили переход через границу loop-а
                    if (elapsed - (elapsed % loopDur) >= loopDur && lastLoopMs > loopMs) {
                        // Прошёл полный loop
                        // Hits after the last scanned position still play before the lap ends.
                        playHitsInInterval(lastLoopMs, loopDur - 1);
                        // Only plain playback stops at the end of a lap; a recording keeps looping
                        // even with loop disabled.
                        if (!loopEnabled && state == State.PLAYING) {
                            // Без loop - останавливаем в конце первого круга
                            mainHandler.post(new Runnable() {
                                @Override public void run() { stop(); }
                            });
                            break;
                        }
                        // Сбрасываем стартовое время нового круга
                        startTime = now - loopMs; // держим точную фазу
                        loopStartUptime = startTime;
                        lastProcessedBeat = -1;
                        lastLoopMs = -1;
                        // В режиме записи конец круга — увеличиваем pass index
                        if (state == State.RECORDING) {
                            synchronized (hitsLock) {
                                totalPasses++;
                                currentPassIndex = totalPasses;
                            }
                        }
                    }

                    // Example at 110 BPM (quarter ≈ 545.45 ms): loopMs 3000 gives beat 5, bar 1,
                    // beatInBar 1.
                    int beat = (int) (loopMs / currentBpmQuarter);
                    int barIdx = beat / beatsPerBar;
                    int beatInBar = beat % beatsPerBar;
                    boolean downbeat = beatInBar == 0;

                    // Fires once per beat change, giving one click and one tick per beat.
                    if (beat != lastProcessedBeat) {
                        // Метроном — щёлкаем даже в PLAYING, чтобы юзер всегда
                        // слышал ритм, если включён click-флажок. Во время записи
                        // клик включается всегда — иначе юзер не попадает в сетку.
                        if (clickEnabled || state == State.RECORDING) {
                            DrumPiece click = downbeat ? DrumPiece.CLICK_ACCENT : DrumPiece.CLICK_NORMAL;
                            soundEngine.play(click, 0.85f);
                        }
                        notifyTick(loopMs, loopDur, beatInBar, barIdx, downbeat);
                        lastProcessedBeat = beat;
                    }

                    // Plays hits in (lastLoopMs, loopMs]. Consecutive calls tile the lap with no
                    // gaps or repeats.
                    playHitsInInterval(lastLoopMs, loopMs);
                    lastLoopMs = loopMs;
                    // The 1 ms sleep sets the timing resolution; an interrupt from stop() ends the
                    // loop.
                    try { Thread.sleep(1); } catch (InterruptedException e) { break; }
                }
            }
        });
        playbackThread.setPriority(Thread.MAX_PRIORITY);
        playbackThread.start();
    }

    /** Воспроизводит все хиты между началом и концом интервала в текущем круге loop-а. */
    private void playHitsInInterval(long fromMs, long toMs) {
        // Hits are collected under the lock and played after it is released, so sound output and
        // posting do not block recordHit or edits.
        List<RecordedHit> local = null;
        synchronized (hitsLock) {
            if (recordedHits.isEmpty()) return;
            // Во время записи пропускаем хиты текущего пасса
            final boolean recording = state == State.RECORDING;
            for (int i = 0; i < recordedHits.size(); i++) {
                RecordedHit hit = recordedHits.get(i);
                // While recording, hits of the take in progress are not played back.
                if (recording && hit.getPassIndex() == currentPassIndex) continue;
                long t = hit.getTimestampMs();
                // Half-open interval: excludes fromMs and includes toMs.
                if (t <= fromMs || t > toMs) continue;
                if (local == null) local = new ArrayList<>();
                local.add(hit);
            }
        }
        if (local != null) {
            for (int i = 0; i < local.size(); i++) {
                RecordedHit hit = local.get(i);
                soundEngine.play(hit.getPiece(), hit.getVolume());
                notifyPlayHit(hit.getPiece(), hit.getVolume());
            }
        }
    }

    private void notifyTick(final long loopMs, final long loopDur, final int beat,
                            final int bar, final boolean downbeat) {
        // The listener is checked when posting and again on the main thread, because it may be
        // cleared in between.
        if (listener == null) return;
        mainHandler.post(new Runnable() {
            @Override public void run() {
                if (listener != null) listener.onTick(loopMs, loopDur, beat, bar, downbeat);
            }
        });
    }

    private void notifyPlayHit(final DrumPiece piece, final float vol) {
        if (listener == null) return;
        mainHandler.post(new Runnable() {
            @Override public void run() {
                if (listener != null) listener.onPlayHit(piece, vol);
            }
        });
    }

    private void notifyStateChanged() {
        if (listener == null) return;
        mainHandler.post(new Runnable() {
            @Override public void run() {
                // state and isRecording() are read when the runnable runs on the UI thread, not
                // when it was posted.
                if (listener != null) listener.onStateChanged(state, isRecording(), loopEnabled);
            }
        });
    }

    private void notifyHitsUpdated() {
        if (listener == null) return;
        // The snapshot is taken at post time, so the listener sees the list as it was right after
        // the change.
        final List<RecordedHit> copy = getRecordedHits();
        mainHandler.post(new Runnable() {
            @Override public void run() {
                if (listener != null) listener.onHitsUpdated(copy);
            }
        });
    }
}
