/*
 * Plays event scripts stored as entries of the /event/event.wp archive. loadScript parses each
 * event's condition branches and op lists, restores per-script completion values from the
 * "fantasy_script_rms" store and settles flag-0x00 events at once. update then evaluates or steps
 * at most one event per tick through the Grid in host. A finished event records its branch number
 * plus one in state.values, and only entries of flag-0x01 events are written back. The store keeps
 * one record per slot: a working slot (initialSlot + 1) and, once set, a saved slot that loads
 * fall back to.
 */
package unnamed;

public final class ScriptPlayer {

    // External callback interface.
    public Grid host;

    /* Loaded script events. */
    private ObjectList events;
    /* Parsed states of other events. */
    private ObjectList globalStates;

    /* State of current script. */
    private ScriptState state;

    /* Slot of the last saved game. */
    private int savedSlot = 0;

    /* Event state slot (index in RMS). */
    private int slot;
    /* Frames counter. */
    private int frameCounter;
    /* Frames per update. */
    private int frameLimit;

    /* Chain jump flag. */
    private boolean jumpPending;
    /* Chain jump target. */
    private String jumpTarget;

    /* Strip file extension flag. */
    private String stripExtension;

    /* Update in progress flag. */
    private boolean running;
    /* Current event id during update. */
    private int currentEvent;
    /* Current branch plus one during update. */
    private int currentStep;

    /**
     * The working record is initialSlot + 1, so an initialSlot of 0 uses record 1; initStore makes
     * sure it exists and empties it when the record count equals it. stripExtension is only tested
     * for null later, so any non-null string turns on stripping in stripName.
     */
    public ScriptPlayer(int initialSlot, String extension) {
        this.stripExtension = extension;
        this.slot = initialSlot + 1;
        initStore(this.slot);
    }

    /**
     * Reports how many named script states the record at slot holds, read from its leading short
     * count, without touching this player's fields. A record written by initStore holds two zero
     * bytes and so gives 0.
     */
    public final int loadCount(int slot) {
        SaveStore store = new SaveStore("fantasy_script_rms");
        DataReader reader = new DataReader(store.readRecord(slot));
        ObjectList list = readStates(reader);
        reader.close();
        store.close();
        return list.size;
    }

    public final void loadScript(String path) {
        // The jump and running flags are cleared first because resolveChain below may queue a
        // jump, and with running false changeMap does not write currentStep into the new state.
        jumpPending = false;
        jumpTarget = null;
        events = new ObjectList();
        globalStates = new ObjectList();
        running = false;

        // Each event stores its id and flags, then per branch: the condition negation bytes
        // (negations), the condition types (conditionTypes), the condition data blobs (conditionData), the op
        // types (opTypes) and the op data blobs (opData).
        PackedPngArchive archive = new PackedPngArchive("/event/event.wp");
        // The archive entry is named by the part of path after its last '/', so "maps/town.evt"
        // reads entry "town.evt"; a path without '/' is used whole, since lastIndexOf gives -1 and
        // substring(0) keeps everything.
        DataReader reader = new DataReader(archive.readEntry(path.substring(path.lastIndexOf('/') + 1)));
        // The event count is a short; each event then reads five nested arrays in fixed order, so
        // a count that disagrees with the data shifts every later read.
        short eventCount = reader.readShort();

        ScriptEvent event = null;

        for (int i = 0; i < eventCount; i++) {
            event = new ScriptEvent();
            event.id = reader.readShort();
            event.flags = reader.readByte();

            // Outer counts are branch counts and inner counts are entries per branch, both single
            // bytes; negations, conditionTypes and conditionData must agree branch by branch,
            // because evalConditions indexes all three with the same branch and position.
            event.negations = new byte[reader.readByte()][];
            for (int j = 0; j < event.negations.length; j++) {
                event.negations[j] = new byte[reader.readByte()];
                for (int k = 0; k < event.negations[j].length; k++) {
                    event.negations[j][k] = reader.readByte();
                }
            }

            event.conditionTypes = new byte[reader.readByte()][];
            for (int j = 0; j < event.conditionTypes.length; j++) {
                event.conditionTypes[j] = new byte[reader.readByte()];
                for (int k = 0; k < event.conditionTypes[j].length; k++) {
                    event.conditionTypes[j][k] = reader.readByte();
                }
            }

            event.conditionData = new byte[reader.readByte()][][];
            for (int j = 0; j < event.conditionData.length; j++) {
                event.conditionData[j] = new byte[reader.readByte()][];
                for (int k = 0; k < event.conditionData[j].length; k++) {
                    // Data blobs carry a short length, unlike the byte counts around them, and are
                    // read whole so each condition or op later opens its own reader.
                    event.conditionData[j][k] = new byte[reader.readShort()];
                    reader.readBytes(event.conditionData[j][k]);
                }
            }

            event.opTypes = new byte[reader.readByte()][];
            for (int j = 0; j < event.opTypes.length; j++) {
                event.opTypes[j] = new byte[reader.readByte()];
                for (int k = 0; k < event.opTypes[j].length; k++) { 
                    event.opTypes[j][k] = reader.readByte();
                }
            }

            event.opData = new byte[reader.readByte()][][];
            for (int j = 0; j < event.opData.length; j++) {
                event.opData[j] = new byte[reader.readByte()][];
                for (int k = 0; k < event.opData[j].length; k++) {
                    event.opData[j][k] = new byte[reader.readShort()];
                    reader.readBytes(event.opData[j][k]);
                }
            }

            // opStates is not read from the file; it mirrors opTypes in shape and starts at 0, not
            // started, for every op.
            event.opStates = new byte[event.opTypes.length][];
            for (int j = 0; j < event.opStates.length; j++) {
                event.opStates[j] = new byte[event.opTypes[j].length];
            }

            events.add(event);
        }

        // A state left from the previous script is flushed to the working slot before being
        // replaced; after construction or setSavedSlot state is null and nothing is written.
        if (state != null) {
            saveState();
        }

        // The state key is the entry name, stripped of its extension when stripExtension is set,
        // e.g. "town.evt" becomes "town".
        String key = stripName(path.substring(path.lastIndexOf('/') + 1));
        // Lookup order: the working slot first, then the saved slot when one has been set, and
        // only then a fresh state.
        state = loadState(slot, key);

        if (state == null) {
            if (savedSlot != 0) {
                state = loadState(savedSlot, key);
            }
            if (state == null) {
                // A fresh state has one entry per event in file order with every value 0, meaning
                // no branch has finished yet; marked copies each event's flags.
                short[] ids = new short[events.size];
                byte[] marked = new byte[events.size];
                for (int i = 0; i < ids.length; i++) {
                    event = (ScriptEvent) events.get(i);
                    ids[i] = event.id;
                    marked[i] = event.flags;
                }
                state = new ScriptState();
                state.name = key;
                state.ids = ids;
                state.marked = marked;
                state.values = new byte[ids.length];
            }
        }

        // The order matters: syncState aligns state with the parsed events, collectGlobals fills
        // globalStates for checkState, removeFinished reads the synced values, and resolveChain
        // runs last because it writes values and may jump to another map.
        syncState();
        collectGlobals();
        removeFinished();
        resolveChain();
        reader.close();
    }

    public final void update() {
        // The post-increment makes update act once every frameLimit + 1 calls: with frameLimit 2
        // the calls at counter 0 and 1 return, the call at 2 falls through and resets the counter
        // to 0. With frameLimit 0 every call acts.
        if (frameCounter++ < frameLimit) {
            return;
        }
        frameCounter = 0;
        // While running is true, changeMap and saveToSlot use currentEvent and currentStep to
        // treat the event being processed as finished.
        running = true;

        // Every path that acts on an event breaks outerLoop, so one update handles at most one
        // event: a phase-0 event whose branch holds, or the first phase-1 event met in list order,
        // which keeps any event after it from being looked at.
        outerLoop:
        for (int i = 0; i < events.size; i++) {
            ScriptEvent event = (ScriptEvent) events.get(i);
            currentEvent = event.id;
            currentStep = event.branch + 1;
            // phase is the event's phase: 0 means its condition branches are being evaluated, 1
            // means its branch's ops are running. branch holds the chosen branch index, so
            // currentStep (branch + 1) is the value recorded when that branch finishes.
            switch (event.phase) {
                /* Eval. */
                case 0: {
                    // Branches are tried in index order and the first that holds wins; a branch
                    // with no conditions holds at once, since evalConditions starts from true.
                    for (int j = 0; j < event.conditionTypes.length; j++) {
                        if (!evalConditions(event, j)) {
                            continue;
                        }
                        event.phase = 1;
                        event.branch = (byte) j;
                        // runActions must follow evalConditions directly, because it reads the
                        // event.storedArg that evaluation just set. The branch's ops are not
                        // started in this update; they begin when a later update reaches the event
                        // in phase 1.
                        runActions(event, event.branch);

                        // The list is reordered with move only when the event is not already at
                        // index 0.
                        if (i != 0) {
                            events.move(0, i);
                        }
                        break outerLoop;
                    }
                    break;
                }
                /* Run. */
                case 1: {
                    // A finished branch records branch + 1, so taking branch 0 stores 1 and 0
                    // keeps meaning not finished; checkFlag, collectGlobals and saved games all
                    // read this value.
                    if (allDone(event, event.branch)) {
                        setValue(findIndex(event.id), (byte) 0, (byte) (event.branch + 1));

                        // Flags 0x01 and 0x03 drop the event for this visit, while 0x02 returns it
                        // to phase 0 with its ops reset so it can fire again. Removing inside the
                        // loop is harmless because outerLoop is left right after.
                        switch (event.flags) {
                            case 0x01: {
                                events.removeAt(i);
                                break;
                            }
                            case 0x02: {
                                event.phase = 0;
                                resetDone(event, event.branch);
                                break;
                            }
                            case 0x03: {
                                events.removeAt(i);
                                break;
                            }
                        }
                        break outerLoop;
                    }
                    // Passing true makes stepEvent handle only the first op not yet done, so a
                    // branch's ops run strictly one after another, at most one op call per update.
                    stepEvent(event, event.branch, true);
                    break outerLoop;
                }
            }
        }
        running = false;

        // The jump is deferred until after the loop. Clearing events while the loop was still
        // indexing them would break the iteration, so the list is emptied only before host.changeMap.
        if (jumpPending) {
            events.clear();
            jumpPending = false;

            host.changeMap(jumpTarget);
        }
    }

    /**
     * Value 0 asks whether any branch of the event has finished; another value asks for that exact
     * branch + 1, e.g. value 2 holds only after branch 1 finished. Only ids of the current
     * script's state are searched.
     */
    public final boolean checkFlag(int eventId, int value) {
        /* Any. */
        if (value == 0x00) {
            return getValue(findIndex(eventId), (byte) 0) != 0;
        }
        return getValue(findIndex(eventId), (byte) 0) == value;
    }

    /**
     * Looks up an event of another script in globalStates, which collectGlobals filled with
     * nonzero values only. Only the first state with the stripped name is searched; a missing name
     * or id gives false.
     */
    public final boolean checkState(String name, int eventId, int value) {
        String key = stripName(name);

        for (int i = 0; i < globalStates.size; i++) {
            ScriptState state = (ScriptState) globalStates.get(i);
            if (!state.name.equals(key)) {
                continue;
            }
            for (int j = 0; j < state.ids.length; j++) {
                if (state.ids[j] != eventId) {
                    continue;
                }
                /* Any. */
                if (value == 0x00) {
                    return state.values[j] != 0;
                }
                return state.values[j] == value;
            }
            return false;
        }
        return false;
    }

    /**
     * Events with flags 0x01 whose stored value is already nonzero finished on an earlier visit
     * and are dropped, so they never run again; flag 0x03 events are kept and can run again on
     * each load.
     */
    private void removeFinished() {
        for (int i = 0; i < events.size; i++) {
            ScriptEvent event = (ScriptEvent) events.get(i);
            if (event.flags != 0x01) {
                continue;
            }
            if (getValue(findIndex(event.id), (byte) 0) == 0) {
                continue;
            }
            events.removeAt(i);
            // Decrementing i after removeAt keeps the event that shifted into index i from being
            // skipped.
            i--;
        }
    }

    private void resolveChain() {
        // Events with flags 0x00 leave the main list for good: they are settled once here during
        // loading and never seen by update.
        ObjectList skipped = new ObjectList();
        for (int i = 0; i < events.size; i++) {
            ScriptEvent event = (ScriptEvent) events.get(i);
            if (event.flags != 0x00) {
                continue;
            }
            skipped.add(events.get(i));
            events.removeAt(i);
            // Same index adjustment as in removeFinished.
            i--;
        }

        // Up to limit passes are made, limit being the number of such events, and they stop early
        // once all are resolved. An event whose conditions fail in one pass is retried later,
        // after other events have run ops and changed what the host reports; e.g. with three
        // events where only the last holds at first, pass 1 resolves it and pass 2 can resolve the
        // others.
        final int limit = skipped.size;
        for (int i = 0; i != limit && skipped.size != 0; i++) {
            for (int j = 0; j < skipped.size; j++) {
                ScriptEvent event = (ScriptEvent) skipped.get(j);
                for (int k = 0; k < event.conditionTypes.length; k++) {
                    if (!evalConditions(event, k)) {
                        continue;
                    }
                    runActions(event, k);

                    // The branch's ops are driven to completion without waiting for frames:
                    // stepEvent with false handles every pending op on each turn, and waiting ops
                    // are polled until the host reports them done.
                    for (;;) {
                        if (allDone(event, k)) {
                            break;
                        }
                        stepEvent(event, k, false);
                        // A jump ends resolution at once: the host changes map here rather than in
                        // update, and the closing loop that writes 0 for unresolved events is not
                        // reached.
                        if (jumpPending) {
                            host.changeMap(jumpTarget);
                            return;
                        }
                    }
                    // Recording k + 1, removing the event and adjusting j mirror update's
                    // bookkeeping; break skips the event's other branches.
                    setValue(findIndex(event.id), (byte) 0, (byte) (k + 1));
                    skipped.removeAt(j);
                    j--;
                    break;
                }
            }
        }

        // Events still unresolved after all passes get value 0, not finished, even when a stored
        // value said otherwise.
        for (int i = 0; i < skipped.size; i++) {
            setValue(findIndex(((ScriptEvent) skipped.get(i)).id), (byte) 0, (byte) 0);
        }
    }

    /**
     * Sets the value of the specified index and type.
     * 
     * @param index
     *            the index of the value to be set.
     * @param type
     *            the type of the value to be set.
     * @param value
     *            the new value to be set.
     */
    private void setValue(int index, byte type, byte value) {
        // Only type 0x00, the completion value, is handled; any other type leaves the state
        // unchanged.
        switch (type) {
            case 0x00: {
                state.values[index] = value;
                break;
            }
        }
    }

    /**
     * Retrieves the value of the specified index and type.
     * 
     * @param index
     *            the index of the value to retrieve.
     * @param type
     *            the type of the value to retrieve.
     * @return the value of the specified index and type.
     */
    private byte getValue(int index, byte type) {
        switch (type) {
            case 0x00: {
                return state.values[index];
            }
        }
        return -128;
    }

    /**
     * Builds the state that gets persisted, keeping only entries whose marked byte is 1, i.e.
     * events with flags 0x01. E.g. ids {10, 11, 12}, marked {1, 2, 1} and values {1, 0, 2} give
     * ids {10, 12} and values {1, 2}. marked itself is not copied, and writeState does not store
     * it.
     */
    private ScriptState copyMarked() {
        ScriptState copy = new ScriptState();
        short[] ids = new short[state.ids.length];
        byte[] values = new byte[state.values.length];
        int count = 0;
        // Full-size temporary arrays are filled first and trimmed to count below, since the number
        // of marked entries is only known after the scan.
        for (int i = 0; i < state.marked.length; i++) {
            if (state.marked[i] != 1) {
                continue;
            }
            ids[count] = state.ids[i];
            values[count] = state.values[i];
            count++;
        }
        copy.name = state.name;
        copy.ids = new short[count];
        System.arraycopy(ids, 0x00, copy.ids, 0x00, count);
        copy.values = new byte[count];
        System.arraycopy(values, 0x00, copy.values, 0x00, count);
        return copy;
    }

    /**
     * Rebuilds state with exactly one entry per loaded event, in list order, taking each value
     * from the stored entry with the same id or 0 when none matches. Stored ids absent from the
     * script are dropped, and marked is refreshed from the current flags, which loaded states lack
     * because the store does not hold them.
     */
    private void syncState() {
        short[] ids = new short[events.size];
        byte[] marked = new byte[ids.length];
        byte[] values = new byte[ids.length];
        for (int i = 0; i < events.size; i++) {
            ScriptEvent event = (ScriptEvent) events.get(i);
            ids[i] = event.id;
            marked[i] = event.flags;
            values[i] = 0;
            for (int j = 0; j < state.ids.length; j++) {
                if (state.ids[j] != event.id) {
                    continue;
                }
                values[i] = state.values[j];
                break;
            }
        }
        state.ids = ids;
        state.marked = marked;
        state.values = values;
    }

    /**
     * Returns the index of the event with the specified identifier in the current state.
     * 
     * @param eventId
     *            the identifier of the event to be found.
     * @return the index of the event in the state.
     */
    private int findIndex(int eventId) {
        // lookupValue treats a negative result as id not found.
        return ReaderUtil.binarySearch(state.ids, eventId);
    }

    /**
     * Two zero bytes decode as a state list with count 0, so each record written here is an empty
     * slot. An empty store gets slot such records; a store whose record count equals slot has the
     * record at slot emptied; any other count leaves the store as it is. E.g. slot 1 on a store
     * with one record clears that record.
     */
    private static void initStore(int slot) {
        SaveStore store = new SaveStore("fantasy_script_rms");
        int size = store.getRecordCount();
        byte[] tmpData = new byte[2];
        if (size == 0) {
            for (int i = 0; i < slot; i++) {
                store.addRecord(tmpData);
            }
        }
        else if (size == slot) {
            store.writeRecord(tmpData, slot);
        }
        store.close();
    }

    private ScriptState loadState(int slot, String key) {
        // The found flag is needed because the loop variable still holds the last state examined
        // when no name matches; in that case null is returned.
        boolean found = false;
        SaveStore store = new SaveStore("fantasy_script_rms");
        DataReader reader = new DataReader(store.readRecord(slot));
        ObjectList states = readStates(reader);
        
        ScriptState state = null;
        for (int i = 0; i < states.size; i++) {
            state = (ScriptState) states.get(i);
            if (state.name.equals(key)) {
                found = true;
                break;
            }
        }
        
        reader.close();
        store.close();
        
        return found ? state : null;
    }

    /**
     * Reads the working slot's list, drops the first entry with the current state's name and
     * appends copyMarked, so the previous entry for this script is replaced and the newest ends up
     * last.
     */
    private void saveState() {
        SaveStore store = new SaveStore("fantasy_script_rms");
        DataWriter writer = new DataWriter();
        DataReader reader = new DataReader(store.readRecord(slot));
        ObjectList states = readStates(reader);

        for (int i = 0; i < states.size; i++) {
            if (((ScriptState) states.get(i)).name.equals(state.name)) {
                states.removeAt(i);
                break;
            }
        }
        
        states.add(copyMarked());
        writeStates(writer, states);
        
        store.writeRecord(writer.toByteArray(), slot);
        reader.close();
        writer.reset();
        store.close();
    }

    /**
     * Merges everything into record slot: the saved slot's states form the base, then each
     * working-slot state and finally the current state replace same-named entries or are appended.
     * The working slot is then emptied and slot becomes the fallback that loadScript and
     * collectGlobals read.
     */
    public final void saveToSlot(int slot) {
        DataReader reader;
        ObjectList savedStates;
        ScriptState savedState;
        boolean found;

        // When called during update, the event being processed is briefly recorded as finished
        // with currentStep so the saved data includes it; the value is set to 0 after writing.
        if (running) {
            setValue(findIndex(currentEvent), (byte) 0, (byte) currentStep);
        }

        SaveStore store = new SaveStore("fantasy_script_rms");
        
        reader = null;
        if (savedSlot != 0) {
            reader = new DataReader(store.readRecord(savedSlot));
            savedStates = readStates(reader);
        }
        else {
            savedStates = new ObjectList();
        }
        if (reader != null) {
            reader.close();
        }
        
        reader = new DataReader(store.readRecord(this.slot));
        ObjectList states = readStates(reader);
        
        if (state != null) {
            // copyMarked is appended after the working-slot states, so when both hold the same
            // name the merge loop handles it last and its values win.
            states.add(copyMarked());
        }

        for (int i = 0; i < states.size; i++) {
            found = false;
            savedState = (ScriptState) states.get(i);
            for (int j = 0; j < savedStates.size; j++) {
                ScriptState currentState = (ScriptState) savedStates.get(j);
                if (!savedState.name.equals(currentState.name)) {
                    continue;
                }
                savedStates.set(savedState, j);
                found = true;
                break;
            }
            if (found) {
                continue;
            }
            savedStates.add(savedState);
        }

        DataWriter writer = new DataWriter();
        writeStates(writer, savedStates);
        
        store.writeRecord(writer.toByteArray(), slot);
        // Two zero bytes reset the working slot to an empty list, since its contents now live in
        // slot.
        store.writeRecord(new byte[2], this.slot);
        savedSlot = slot;

        if (running) {
            setValue(findIndex(currentEvent), (byte) 0, (byte) 0);
        }

        reader.close();
        writer.reset();
        store.close();
    }

    /**
     * Gathers, for each condition of type 0x01 in any loaded event, the completion value of the
     * other script's event it names, so checkState can answer without reading the store. Values
     * come from the working slot, then from the saved slot when the first lookup gives 0; values
     * of 0 are not recorded.
     */
    private void collectGlobals() {
        SaveStore store = new SaveStore("fantasy_script_rms");
        DataReader reader = new DataReader(store.readRecord(slot));
        ObjectList states = readStates(reader);
        ObjectList savedStates = new ObjectList();
        if (savedSlot != 0) {
            reader.close();
            reader = new DataReader(store.readRecord(savedSlot));
            savedStates = readStates(reader);
        }

        ScriptEvent event = null;
        boolean found = false;
        byte resolved = 0;
        String key = null;
        int eventId = 0;
        
        for (int i = 0; i < events.size; i++) {
            event = (ScriptEvent) events.get(i);
            for (int j = 0; j < event.conditionTypes.length; j++) {
                for (int k = 0; k < event.conditionTypes[j].length; k++) {
                    if (event.conditionTypes[j][k] != 0x01) {
                        continue;
                    }
                    // The store reader is swapped for one over the condition blob, whose first
                    // fields match evalConditions case 0x01: a script name and an event id; the
                    // compared value after them is not needed here.
                    reader.close();
                    reader = new DataReader(event.conditionData[j][k]);
                    key = stripName(ReaderUtil.readNullableString(reader));
                    eventId = ReaderUtil.readInt(reader);
                    // The assignment inside the test keeps the working-slot result; the saved slot
                    // is asked only when that is 0.
                    if ((resolved = lookupValue(states, key, eventId)) == 0 && savedSlot != 0) {
                        resolved = lookupValue(savedStates, key, eventId);
                    }
                    if (resolved == 0) {
                        continue;
                    }

                    // Searches the first state with this name; found means the id is already
                    // listed and nothing is added, so repeated conditions on one event store a
                    // single entry.
                    found = false;
                    ScriptState target = null;
                    for (int l = 0; l < globalStates.size; l++) {
                        ScriptState state = (ScriptState) globalStates.get(l);
                        if (!state.name.equals(key)) {
                            continue;
                        }

                        target = state;
                        for (int m = 0; m < state.ids.length; m++) {
                            if (state.ids[m] != eventId) {
                                continue;
                            }
                            found = true;
                            break;
                        }
                        break;
                    }
                    /* Already known. */
                    if (found) {
                        continue;
                    }
                    // A new name gets a one-entry state. Otherwise both arrays grow by one with
                    // the new id and value appended, so ids keep encounter order, not sorted
                    // order; checkState scans them linearly.
                    if (target == null) {
                        ScriptState newState = new ScriptState();
                        newState.name = key;
                        newState.ids = new short[1];
                        newState.ids[0] = (short) eventId;
                        newState.values = new byte[1];
                        newState.values[0] = (byte) resolved;
                        globalStates.add(newState);
                        continue;
                    }

                    short[] ids = target.ids;
                    target.ids = new short[ids.length + 1];
                    System.arraycopy(ids, 0x00, target.ids, 0x00, ids.length);
                    target.ids[target.ids.length - 1] = (short) eventId;
                    byte[] values = target.values;
                    target.values = new byte[values.length + 1];
                    System.arraycopy(values, 0x00, target.values, 0x00, values.length);
                    target.values[target.values.length - 1] = resolved;
                }
            }
        }

        // Closes whichever reader was opened last, store record or condition blob.
        reader.close();
        store.close();
    }

    /**
     * getValue and findIndex read this.state, so the found state is swapped in briefly and the
     * field is restored. Returns 0 when no state has the given name or the id is not stored.
     */
    private byte lookupValue(ObjectList states, String key, int eventId) {
        ScriptState backup = state;
        // The local state shadows the field, which is why the swap below writes this.state
        // explicitly.
        ScriptState state = null;
        boolean found = false;
        byte resolved = 0;
        for (int i = 0; i < states.size; i++) {
            state = (ScriptState) states.get(i);
            if (!state.name.equals(key)) {
                continue;
            }
            found = true;
            break;
        }
        if (found) {
            this.state = state;
            int index = findIndex(eventId);
            if (index >= 0) {
                resolved = getValue(index, (byte) 0);
            }
            this.state = backup;
        }
        return resolved;
    }

    /**
     * Reads the script states from a data reader.
     * 
     * @param reader
     *            the reader to be read.
     * @return a list containing the script states that were read.
     */
    private static ObjectList readStates(DataReader reader) {
        ObjectList states = new ObjectList();

        // Record layout: a short count, then per state a UTF name, a short id count, the ids as
        // shorts and one value byte per id; marked is not stored.
        short count = reader.readShort();
        for (int i = 0; i < count; i++) {
            states.add(readState(reader));
        }
        return states;
    }

    /**
     * Reads a script state from a data reader.
     * 
     * @param reader
     *            the reader to be read.
     * @return a new script state object read from the reader.
     */
    private static ScriptState readState(DataReader reader) {
        ScriptState state = new ScriptState();

        state.name = reader.readUTF();
        state.ids = new short[reader.readShort()];
        for (int i = 0; i < state.ids.length; i++) {
            state.ids[i] = reader.readShort();
        }
        // values has no count of its own; its length equals the id count.
        state.values = new byte[state.ids.length];
        reader.readBytes(state.values);
        return state;
    }

    /**
     * Writes the script states to a data writer.
     * 
     * @param writer
     *            the writer to be written.
     * @param states
     *            a list containing the script states to be written.
     */
    private void writeStates(DataWriter writer, ObjectList states) {
        // Writes the layout readStates expects, so a change on one side needs the same change on
        // the other.
        writer.writeShort(states.size);
        for (int i = 0; i < states.size; i++) {
            writeState(writer, ((ScriptState) states.get(i)));
        }
    }

    /**
     * Writes a script state to a data writer.
     * 
     * @param writer
     *            the writer to be written.
     * @param state
     *            the script state to be written.
     */
    private static void writeState(DataWriter writer, ScriptState state) {
        writer.writeUTF(state.name);
        writer.writeShort(state.ids.length);
        for (int i = 0; i < state.ids.length; i++) {
            writer.writeShort(state.ids[i]);
        }
        writer.writeBytes(state.values);
    }

    /**
     * Dropping state keeps the next loadScript from flushing the previous script into the working
     * slot that initStore may just have emptied; the new fallback slot is then read by loadScript
     * and collectGlobals.
     */
    public final void setSavedSlot(int value) {
        savedSlot = value;
        initStore(slot);
        state = null;
    }

    /**
     * branch is the branch index. The branch holds only when every condition holds. A
     * condition whose negations byte is 0x01 is negated, and evaluation stops at the first false. Each
     * condition reads its arguments from its own conditionData blob, in the order the cases read
     * them.
     */
    private boolean evalConditions(ScriptEvent event, int branch) {
        boolean result = true;
        boolean holds = true;
        DataReader reader = null;
        Grid grid = null;

        // Each condition opens a fresh reader on its own blob. Java evaluates call arguments left
        // to right, so the inline reads below consume each blob in parameter order.
        for (int i = 0; i < event.conditionTypes[branch].length; i++) {
            reader = new DataReader(event.conditionData[branch][i]);
            grid = host;
            switch (event.conditionTypes[branch][i]) {
                case 0x00: {
                    holds = grid.checkEventValue(ReaderUtil.readInt(reader), ReaderUtil.readInt(reader));
                    break;
                }
                case 0x01: {
                    // collectGlobals reads the same first two fields of this blob at load time to
                    // fill globalStates.
                    holds = grid.checkScriptEventValue(ReaderUtil.readNullableString(reader), ReaderUtil.readInt(reader), ReaderUtil.readInt(reader));
                    break;
                }
                case 0x02: {
                    holds = grid.checkCollision(ReaderUtil.readInt(reader), ReaderUtil.readInt(reader), ReaderUtil.readInt(reader), ReaderUtil.readInt(reader),
                        ReaderUtil.readInt(reader));
                    break;
                }
                // Some cases read arguments and discard them; the result then comes from the host
                // alone.
                case 0x03: {
                    ReaderUtil.readInt(reader);
                    ReaderUtil.readInt(reader);
                    holds = grid.isHidden();
                    break;
                }
                case 0x04: {
                    holds = grid.isSelected(ReaderUtil.readInt(reader));
                    break;
                }
                case 0x05: {
                    // The first argument is kept in event.storedArg. runActions case 0x0f and later
                    // ops read that field, so its value depends on which condition or op wrote it
                    // last.
                    event.storedArg = ReaderUtil.readInt(reader);
                    ReaderUtil.readInt(reader);
                    holds = grid.isLocked();
                    break;
                }
                case 0x06: {
                    holds = grid.isMapNamed(ReaderUtil.readNullableString(reader));
                    break;
                }
                case 0x07: {
                    ReaderUtil.readInt(reader);
                    ReaderUtil.readInt(reader);
                    ReaderUtil.readInt(reader);
                    holds = grid.isBlocked();
                    break;
                }
                case 0x08: {
                    holds = grid.isTextEffectState(ReaderUtil.readInt(reader), ReaderUtil.readInt(reader));
                    break;
                }
                case 0x09: {
                    ReaderUtil.readInt(reader);
                    ReaderUtil.readInt(reader);
                    holds = grid.isEmpty();
                    break;
                }
                case 0x0a: {
                    // As in case 0x05, the first argument is kept in storedArg.
                    event.storedArg = ReaderUtil.readInt(reader);
                    ReaderUtil.readInt(reader);
                    holds = grid.isReady();
                    break;
                }
                case 0x0B: {
                    ReaderUtil.readInt(reader);
                    holds = grid.isOver();
                    break;
                }
                case 0x0C: {
                    ReaderUtil.readInt(reader);
                    holds = grid.isMode(ReaderUtil.readInt(reader));
                    break;
                }
                case 0x0D: {
                    holds = grid.rollChance(ReaderUtil.readInt(reader));
                    break;
                }
                case 0x0E: {
                    holds = grid.isDone();
                    break;
                }
                case 0x0F: {
                    // This stored argument is what runActions passes to clearTextEffectDirty when
                    // the branch is taken.
                    event.storedArg = ReaderUtil.readInt(reader);
                    holds = grid.isTextEffectDirty(event.storedArg);
                    break;
                }
                case 0x10: {
                    holds = grid.isLightState(ReaderUtil.readInt(reader), ReaderUtil.readInt(reader));
                    break;
                }
                case 0x11: {
                    holds = grid.isStateEqual(ReaderUtil.readInt(reader), ReaderUtil.readInt(reader));
                    break;
                }
                case 0x12: {
                    holds = grid.checkTrigger(ReaderUtil.readInt(reader));
                    break;
                }
                case 0x13: {
                    holds = grid.hasEnough(ReaderUtil.readInt(reader));
                    break;
                }
                case 0x14: {
                    holds = grid.isAtEnd();
                    break;
                }
                case 0x15: {
                    holds = grid.isKeyPressed(ReaderUtil.readInt(reader));
                    break;
                }
                case 0x16: {
                    holds = grid.isKeyTapped(ReaderUtil.readInt(reader));
                    break;
                }
            }
            reader.close();

            switch (event.negations[branch][i]) {
                case 0x01: {
                    holds = !holds;
                    break;
                }
            }
            // Stopping at the first false means later conditions are not evaluated, so their host
            // calls and storedArg writes do not happen. E.g. with negations {0, 1} the branch
            // holds when the first check is true and the second false.
            if (!(result = result && holds)) {
                break;
            }
        }
        return result;
    }

    /**
     * Runs side effects of the taken branch's conditions. Negated conditions are skipped. It must
     * run after evalConditions, because case 0x0f uses the storedArg stored there.
     */
    private void runActions(ScriptEvent event, int branch) {
        for (int i = 0; i < event.conditionTypes[branch].length; i++) {
            if (event.negations[branch][i] == 0x01) {
                continue;
            }
            // Only types 0x04, 0x0e and 0x0f have follow-up host calls; other types do nothing
            // here.
            switch (event.conditionTypes[branch][i]) {
                case 0x04: {
                    host.clearSelection();
                    break;
                }
                case 0x0e: {
                    host.clearDone();
                    break;
                }
                case 0x0f: {
                    host.clearTextEffectDirty(event.storedArg);
                    break;
                }
            }
        }
    }

    /**
     * Op states in opStates: 0 not started, 1 started and waiting, 2 done. An op list with no
     * entries counts as done.
     */
    private static boolean allDone(ScriptEvent event, int branch) {
        for (int i = 0; i < event.opStates[branch].length; i++) {
            if (event.opStates[branch][i] != 0x02) {
                return false;
            }
        }
        return true;
    }

    /**
     * Setting every op back to 0 lets a flag 0x02 event start its branch again from the first op.
     */
    private static void resetDone(ScriptEvent event, int branch) {
        for (int i = 0; i < event.opStates[branch].length; i++) {
            event.opStates[branch][i] = 0;
        }
    }

    /**
     * begin is true for the starting call, which reads the op's arguments; later calls poll with
     * begin false. Ops whose starting call returns false finish through the expression after the
     * colon, and ops whose poll expression is false have to finish when started.
     */
    private boolean runOp(ScriptEvent event, int branch, int op, boolean begin) {
        boolean done = false;
        /* Set by the ops that end with a temporal wait. */
        boolean timed = false;
        // Each call opens a fresh reader at the start of the blob, so data needed while polling is
        // kept in event.storedArg rather than read again.
        DataReader reader = new DataReader(event.opData[branch][op]);
        
        switch (event.opTypes[branch][op]) {
            /* Change map */
            case 0x00: done = begin ? changeMap(reader) : false; break;
            /* Load map */
            case 0x01: done = begin ? createLevel(reader) : false; break;
            /* Spawn unit */
            case 0x02: done = begin ? spawnUnit(reader) : false; break;
            /* Unused */
            case 0x03: done = begin ? transition(reader) : false; break;
            /* Actor conversations */
            case 0x04: done = begin ? setDialogScripts(reader) : false; break;
            /* Story */
            case 0x05: done = begin ? enterStory(reader) : host.advanceStory(); break;
            /* Sprite sequence */
            case 0x06: done = begin ? setUnitAnimation(reader) : false; break;
            /* Dialog entry. */
            case 0x07: done = begin ? setDialogText(reader) : false; break;
            /* Stub wait */
            case 0x08: done = begin ? false : host.isFull(); break;
            /* Stub wait */
            case 0x09: done = begin ? sound(event, reader) : host.isPaused(); break;
            /* Stub wait */
            case 0x0a: done = begin ? fade(event, reader) : host.isFlying(); break;
            /* Remove by id */
            case 0x0b: done = begin ? removeById(reader) : false; break;
            /* Spawn monster */
            case 0x0c: done = begin ? spawnMonster(reader) : false; break;
            /* Refresh story */
            case 0x0d: done = begin ? refresh() : false; break;
            /* Move object */
            case 0x0e: done = begin ? moveObject(reader) : false; break;
            /* Move unit, camera pans */
            case 0x0f: done = begin ? updateUnitPos(reader) : false; break;
            /* Conversation */
            case 0x10: done = begin ? showScript(reader) : host.isNotBusy(); break;
            /* Text effect state */
            case 0x11: done = begin ? setTextEffectState(reader) : false; break;
            /* Place item */
            case 0x12: done = begin ? placeItem(reader) : false; break;
            /* Portrait */
            case 0x13: done = begin ? setPortrait(reader) : false; break;
            /* Add text effect */
            case 0x14: done = begin ? addTextEffect(reader) : false; break;
            /* Trigger event */
            case 0x15: done = begin ? triggerEvent(reader) : false; break;
            /* Unused */
            case 0x16: done = begin ? setBlob(reader) : false; break;
            /* Battle text */
            case 0x17: done = begin ? startBattle(reader) : false; break;
            /* Remove text effect */
            case 0x18: done = begin ? removeTextEffect(reader) : false; break;
            /* Timer */
            case 0x19: done = begin ? startTimer(reader) : host.tickTimer(); break;
            /* Random story */
            case 0x1a: done = begin ? pickRandomEvent(reader) : host.advanceStory(); break;
            /* Story index */
            case 0x1b: done = begin ? setStoryIndex(reader) : false; break;
            /* Play music */
            case 0x1c: done = begin ? playMusic(reader) : false; break;
            /* Unlock stage */
            case 0x1d: done = begin ? unlockStage(reader) : false; break;
            /* Switch form and wait */
            case 0x1e: done = begin ? death(reader) : host.isDead(); timed = true; break;
            /* Effect at */
            case 0x1F: done = begin ? spawnEffect(reader) : false; break;
            /* Spawn platform */
            case 0x20: done = begin ? spawnFixture(reader) : false; break;
            /* Spawn light */
            case 0x21: done = begin ? spawnLight(reader) : false; break;
            /* Spawn switch */
            case 0x22: done = begin ? spawnNpc(reader) : false; break;
            /* Spawn walker */
            case 0x23: done = begin ? spawnObject(reader) : false; break;
            /* Spawn flyer */
            case 0x24: done = begin ? spawnBackdrop(reader) : false; break;
            /* Switch form and wait */
            case 0x25: timed = true; break;
            /* Switch state */
            case 0x26: {
                // The first argument is kept in storedArg so polling calls can pass it to canMove;
                // conditions and op 0x0a also write storedArg, so it holds whatever was written
                // last.
                if (begin) {
                    event.storedArg = ReaderUtil.readInt(reader);
                    host.setStatus(event.storedArg, ReaderUtil.readInt(reader));
                }
                else {
                    done = host.canMove(event.storedArg);
                }
                break;
            }
            /* History */
            case 0x27: {
                if (begin) {
                    host.showHistory(ReaderUtil.readInt(reader));
                    done = true;
                }
                break;
            }
            /* Toggle BGM */
            case 0x28: {
                if (begin) {
                    host.toggleBgm(ReaderUtil.readInt(reader));
                    done = true;
                }
                break;
            }
            /* End story */
            case 0x29: {
                if (begin) {
                    host.endStory();
                    done = true;
                }
                break;
            }
            /* Toggle dust */
            case 0x2a: {
                if (begin) {
                    host.toggleVibrate(ReaderUtil.readInt(reader));
                    done = true;
                }
                break;
            }
            /* Camera focus */
            case 0x2b: {
                if (begin) {
                    host.setCameraFocus(ReaderUtil.readInt(reader));
                    done = true;
                }
                break;
            }
            /* Count action */
            case 0x2c: {
                if (begin) {
                    // This argument is read as a byte, unlike the ints of the neighbouring ops.
                    host.countAction(ReaderUtil.readByte(reader));
                    done = true;
                }
                break;
            }
            /* Clear focus */
            case 0x2d: {
                if (begin) {
                    host.clearCameraFocus();
                    done = true;
                }
                break;
            }
            /* Enable input */
            case 0x2e: {
                if (begin) {
                    host.enableInput();
                    done = true;
                }
                break;
            }
            /* Disable input */
            case 0x2f: {
                if (begin) {
                    host.disableInput();
                    done = true;
                }
                break;
            }
            /* Clear story flag */
            case 0x30: {
                if (begin) {
                    host.clearGameOver();
                    done = true;
                }
                break;
            }
            /* Reset progress */
            case 0x31: {
                if (begin) {
                    host.resetProgress(ReaderUtil.readInt(reader));
                    done = true;
                }
                break;
            }
            /* Idle flag */
            case 0x32: {
                if (begin) {
                    host.setIdleFlag(ReaderUtil.readInt(reader));
                    done = true;
                }
                break;
            }
        }
        /* Temporal wait. */
        if (timed) {
            if (begin) {
                host.setMode(ReaderUtil.readInt(reader));
            }
            else {
                if (host.isFormSwitchDone()) {
                    done = true;
                }
            }
        }
        
        reader.close();
        return done;
    }

    /**
     * begin here means stop after one op: pending ops are handled in order, a started op is polled
     * and a finished one is marked 2. E.g. with states {2, 1, 0} and begin true only op 1 is
     * polled; with begin false op 1 is polled and op 2 started in the same call.
     */
    private void stepEvent(ScriptEvent event, int branch, boolean begin) {
        for (int i = 0; i < event.opTypes[branch].length; i++) {
            if (event.opStates[branch][i] == 0x02) {
                continue;
            }
            // State 0 means the op has not begun, so it gets the starting call; state 1 gets a
            // poll.
            boolean start = event.opStates[branch][i] == 0x00;
            if (runOp(event, branch, i, start)) {
                event.opStates[branch][i] = 0x02;
            }
            else if (start) {
                // An op that does not finish at start moves to 1 so it is polled, not restarted,
                // on the next call.
                event.opStates[branch][i] = 0x01;
            }
            if (begin) {
                return;
            }
        }
    }

    /**
     * Cuts at the last '.', e.g. "town.evt" becomes "town"; only whether stripExtension is null
     * matters, not its value.
     */
    private String stripName(String name) {
        if (stripExtension != null) {
            return name.substring(0, name.lastIndexOf('.'));
        }
        return name;
    }

    // 0x00 - Change map
    private boolean changeMap(DataReader reader) {
        boolean done = false;

        // Records the running event as finished before the jump, because update clears the event
        // list before calling host.changeMap.
        if (running) {
            setValue(findIndex(currentEvent), (byte) 0, (byte) currentStep);
        }
        jumpPending = true;
        // The target is only stored here; update or resolveChain passes it to host.changeMap once
        // their loops are done.
        jumpTarget = ReaderUtil.readNullableString(reader);
        done = true;

        return done;
    }

    // 0x01 - Load map
    private boolean createLevel(DataReader reader) {
        boolean done = false;

        // Reads two nullable strings and then two ints, in that order.
        host.createLevel(ReaderUtil.readNullableString(reader), ReaderUtil.readNullableString(reader), ReaderUtil.readInt(reader), ReaderUtil.readInt(reader));
        done = true;

        return done;
    }

    // 0x02 - Spawn unit
    private boolean spawnUnit(DataReader reader) {
        boolean done = false;

        host.spawnUnit(ReaderUtil.readInt(reader), ReaderUtil.readInt(reader), ReaderUtil.readInt(reader), ReaderUtil.readInt(reader), ReaderUtil.readInt(reader),
            ReaderUtil.readNullableString(reader), ReaderUtil.readInt(reader), ReaderUtil.readInt(reader));
        done = true;

        return done;
    }

    // 0x03 - Transition
    private boolean transition(DataReader reader) {
        boolean done = false;

        // Six ints are read and discarded, and the op finishes at once without a host call.
        ReaderUtil.readInt(reader);
        ReaderUtil.readInt(reader);
        ReaderUtil.readInt(reader);
        ReaderUtil.readInt(reader);
        ReaderUtil.readInt(reader);
        ReaderUtil.readInt(reader);
        done = true;

        return done;
    }

    // 0x04 - Actor conversations
    private boolean setDialogScripts(DataReader reader) {
        boolean done = false;

        // One int is followed by a three-level int structure read by readIntCube.
        host.setDialogScripts(ReaderUtil.readInt(reader), ReaderUtil.readIntCube(reader));
        done = true;

        return done;
    }

    // 0x05 - Story
    private boolean enterStory(DataReader reader) {
        boolean done = false;

        // done stays false, so the op stays pending and runOp polls host.advanceStory until it
        // finishes.
        host.enterStory(ReaderUtil.readNullableString(reader));

        return done;
    }

    // 0x06 - Sprite sequence
    private boolean setUnitAnimation(DataReader reader) {
        boolean done = false;

        host.setUnitAnimation(ReaderUtil.readInt(reader), ReaderUtil.readInt(reader), ReaderUtil.readInt(reader), ReaderUtil.readInt(reader));
        done = true;

        return done;
    }

    // 0x07 - Dialog entry
    private boolean setDialogText(DataReader reader) {
        boolean done = false;

        host.setDialogText(ReaderUtil.readNullableString(reader));
        done = true;

        return done;
    }

    // 0x09 - Sound
    private boolean sound(ScriptEvent event, DataReader reader) {
        boolean done = false;

        // The int, string and int arguments are consumed but not passed on; completion comes from
        // host.isPaused when polled.
        ReaderUtil.readInt(reader);
        ReaderUtil.readNullableString(reader);
        ReaderUtil.readInt(reader);

        return done;
    }

    // 0x0a - Wait Transition
    private boolean fade(ScriptEvent event, DataReader reader) {
        // The first argument goes into event.storedArg, and completion comes from host.isFlying when
        // polled.
        boolean done = false;

        event.storedArg = ReaderUtil.readInt(reader);
        // The trailing int array is read and discarded.
        ReaderUtil.readIntArray(reader);

        return done;
    }

    // 0x0b - Remove by id
    private boolean removeById(DataReader reader) {
        boolean done = false;

        host.removeById(ReaderUtil.readInt(reader));
        done = true;

        return done;
    }

    // 0x0c - Spawn monster
    private boolean spawnMonster(DataReader reader) {
        boolean done = false;

        // The arguments are read into locals in blob order before the call; reordering these lines
        // would change which value lands in each parameter.
        int id = ReaderUtil.readInt(reader);
        int code = ReaderUtil.readInt(reader);
        int x = ReaderUtil.readInt(reader);
        int y = ReaderUtil.readInt(reader);
        int range = ReaderUtil.readInt(reader);
        int spawnIndex = ReaderUtil.readInt(reader);
        host.spawnMonster(id, code, x, y, range, spawnIndex);
        done = true;

        return done;
    }

    // 0x0d - Refresh story
    private boolean refresh() {
        boolean done = false;

        // Takes no arguments, so the op's blob is not read.
        host.refresh();
        done = true;

        return done;
    }

    // 0x0e - Move object
    private boolean moveObject(DataReader reader) {
        boolean done = false;

        host.moveObject(ReaderUtil.readInt(reader), ReaderUtil.readInt(reader), ReaderUtil.readInt(reader));
        done = true;

        return done;
    }

    // 0x0f - Move unit, camera pans
    private boolean updateUnitPos(DataReader reader) {
        boolean done = false;

        host.updateUnitPos(ReaderUtil.readInt(reader), ReaderUtil.readInt(reader), ReaderUtil.readInt(reader));
        done = true;

        return done;
    }

    // 0x10 - Conversation
    private boolean showScript(DataReader reader) {
        boolean done = false;

        // Returns false so the op waits; runOp then polls host.isNotBusy.
        host.showScript(ReaderUtil.readIntMatrix(reader));

        return done;
    }

    // 0x11 - Text effect state
    private boolean setTextEffectState(DataReader reader) {
        boolean done = false;

        host.setTextEffectState(ReaderUtil.readInt(reader), ReaderUtil.readInt(reader));
        done = true;

        return done;
    }

    // 0x12 - Place item
    private boolean placeItem(DataReader reader) {
        boolean done = false;

        host.placeItem(ReaderUtil.readInt(reader), ReaderUtil.readInt(reader), ReaderUtil.readInt(reader));
        done = true;

        return done;
    }

    // 0x13 - Portrait
    private boolean setPortrait(DataReader reader) {
        boolean done = false;

        host.setPortrait(ReaderUtil.readInt(reader), ReaderUtil.readInt(reader), ReaderUtil.readInt(reader));
        done = true;

        return done;
    }

    // 0x14 - Add text effect
    private boolean addTextEffect(DataReader reader) {
        boolean done = false;

        host.addTextEffect(ReaderUtil.readInt(reader), ReaderUtil.readInt(reader), ReaderUtil.readInt(reader), ReaderUtil.readInt(reader));
        done = true;

        return done;
    }

    // 0x15 - Trigger event
    private boolean triggerEvent(DataReader reader) {
        boolean done = false;

        host.triggerEvent(ReaderUtil.readInt(reader));
        done = true;

        return done;
    }

    // 0x16 - Blob
    private boolean setBlob(DataReader reader) {
        boolean done = false;

        // One int is consumed and the op finishes without a host call.
        ReaderUtil.readInt(reader);
        done = true;

        return done;
    }

    // 0x17 - Battle text
    private boolean startBattle(DataReader reader) {
        boolean done = false;

        int x = ReaderUtil.readInt(reader);
        int y = ReaderUtil.readInt(reader);
        // The third int is skipped, so a blob of x, y, a, b calls startBattle(x, y, b).
        ReaderUtil.readInt(reader);
        host.startBattle(x, y, ReaderUtil.readInt(reader));
        done = true;

        return done;
    }

    // 0x18 - Remove text effect
    private boolean removeTextEffect(DataReader reader) {
        boolean done = false;

        // The first int is skipped and only the second is passed on.
        ReaderUtil.readInt(reader);
        host.removeTextEffect(ReaderUtil.readInt(reader));
        done = true;

        return done;
    }

    // 0x19 - Timer
    private boolean startTimer(DataReader reader) {
        boolean done = false;

        // Starts the timer with two ints and leaves the op pending; host.tickTimer reports when it
        // ends.
        host.startTimer(ReaderUtil.readInt(reader), ReaderUtil.readInt(reader));

        return done;
    }

    // 0x1a - Random story
    private boolean pickRandomEvent(DataReader reader) {
        boolean done = false;

        // The string array goes to the host and the op then waits on host.advanceStory.
        host.pickRandomEvent(ReaderUtil.readStringArray(reader));

        return done;
    }

    // 0x1b - Story index
    private boolean setStoryIndex(DataReader reader) {
        boolean done = false;

        host.setStoryIndex(ReaderUtil.readInt(reader));
        done = true;

        return done;
    }

    // 0x1c - Play music
    private boolean playMusic(DataReader reader) {
        boolean done = false;

        host.playMusic(ReaderUtil.readInt(reader));
        done = true;

        return done;
    }

    // 0x1d - Unlock stage
    private boolean unlockStage(DataReader reader) {
        boolean done = false;

        host.unlockStage(ReaderUtil.readInt(reader));
        done = true;

        return done;
    }

    // 0x1e - Death
    private boolean death(DataReader reader) {
        boolean done = false;

        // Only the first int is read here; runOp's timed block reads the next one for
        // host.setMode, and the op then waits for host.isDead or a finished form switch.
        ReaderUtil.readInt(reader);

        return done;
    }

    // 0x1f - Effect at
    private boolean spawnEffect(DataReader reader) {
        boolean done = false;

        host.spawnEffect(ReaderUtil.readInt(reader), ReaderUtil.readInt(reader), ReaderUtil.readInt(reader), ReaderUtil.readInt(reader), ReaderUtil.readInt(reader));
        done = true;

        return done;
    }

    // 0x20 - Spawn platform
    private boolean spawnFixture(DataReader reader) {
        boolean done = false;

        // Reads six ints, one more than the neighbouring spawn ops.
        host.spawnFixture(ReaderUtil.readInt(reader), ReaderUtil.readInt(reader), ReaderUtil.readInt(reader), ReaderUtil.readInt(reader), ReaderUtil.readInt(reader),
            ReaderUtil.readInt(reader));
        done = true;

        return done;
    }

    // 0x21 - Spawn light
    private boolean spawnLight(DataReader reader) {
        boolean done = false;

        host.spawnLight(ReaderUtil.readInt(reader), ReaderUtil.readInt(reader), ReaderUtil.readInt(reader), ReaderUtil.readInt(reader), ReaderUtil.readInt(reader));
        done = true;

        return done;
    }

    // 0x22 - Spawn switch
    private boolean spawnNpc(DataReader reader) {
        boolean done = false;

        host.spawnNpc(ReaderUtil.readInt(reader), ReaderUtil.readInt(reader), ReaderUtil.readInt(reader), ReaderUtil.readInt(reader), ReaderUtil.readInt(reader));
        done = true;

        return done;
    }

    // 0x23 - Spawn walker
    private boolean spawnObject(DataReader reader) {
        boolean done = false;

        // Reads four ints and passes them in read order.
        host.spawnObject(ReaderUtil.readInt(reader), ReaderUtil.readInt(reader), ReaderUtil.readInt(reader), ReaderUtil.readInt(reader));
        done = true;

        return done;
    }

    // 0x24 - Spawn flyer
    private boolean spawnBackdrop(DataReader reader) {
        boolean done = false;

        host.spawnBackdrop(ReaderUtil.readInt(reader), ReaderUtil.readInt(reader), ReaderUtil.readInt(reader), ReaderUtil.readInt(reader), ReaderUtil.readInt(reader));
        done = true;

        return done;
    }
}
