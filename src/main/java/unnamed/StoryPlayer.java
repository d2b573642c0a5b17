/*
 * Plays a scripted story sequence loaded from a packed archive in three phases: an init list
 * applied at once on load, then a main list and a late list stepped by tick. Each tick walks the
 * current script in order, applying instant events and queueing timed ones, but stops at the first
 * event whose dependency ids are not yet done. Queued events are started on their first poll and
 * then polled every tick through npcController until they report completion. Completion is tracked
 * in doneFlags, indexed by an id's position in a sorted id array, and state moves from 2 to 3 to 4
 * once a script and its queue are both empty.
 */
package unnamed;

public final class StoryPlayer {

	/**
	 * Counter giving each opcode 0 timed event its own slot number; nothing in this class resets
	 * it, so slots keep rising across loads.
	 */
	private int nextSlot;

	/**
	 * Events applied once, in order, at the end of load.
	 */
	private ObjectList initEvents;

	private ObjectList mainEvents;

	private ObjectList lateEvents;

	private ObjectList script;

	/**
	 * Timed events taken from the script and still being polled; setScript replaces it with an
	 * empty list, so anything still queued from the previous script is dropped.
	 */
	private ObjectList pending;

	/**
	 * Index of the first script entry tick has not consumed; every entry before it has been set to
	 * null.
	 */
	private int scriptPos;

	/**
	 * Ids of the current script sorted ascending; an id's position here is its slot in doneFlags.
	 */
	private short[] eventIds;

	// Per event: 0 = not started, 1 = started, 2 = done
	private byte[] doneFlags;

	public NpcController npcController;

	/**
	 * 0 before load, 1 while loading, 2 running main events, 3 running late events, 4 finished
	 * with all lists cleared.
	 */
	private byte state;

	/**
	 * Skips the rest of the main script, but only from state 2, switching to the late script and
	 * dropping main events still pending; other states ignore the call.
	 */
	public final void startPlayback() {
		if (state == 2) {
			state = 3;
			setScript(lateEvents);
		}
	}

	/**
	 * Only the text after the last '/' of path is used, as the entry name inside the fixed story
	 * archive. The three lists are stored back to back, each prefixed by a short count, and must
	 * be read in this order.
	 */
	public final void load(String path) {
		initEvents = new ObjectList();
		mainEvents = new ObjectList();
		lateEvents = new ObjectList();
		state = 1;

		PackedPngArchive archive = new PackedPngArchive("/story/story.wp");
		String name = path.substring(path.lastIndexOf(47) + 1);
		DataReader reader = new DataReader(archive.readEntry(name));

		short count = reader.readShort();
		int i;
		Event ev;
		for (i = 0; i < count; ++i) {
			ev = new Event();
			readEvent(ev, reader);
			initEvents.add(ev);
		}

		count = reader.readShort();
		for (i = 0; i < count; ++i) {
			ev = new Event();
			readEvent(ev, reader);
			mainEvents.add(ev);
		}

		count = reader.readShort();
		for (i = 0; i < count; ++i) {
			ev = new Event();
			readEvent(ev, reader);
			lateEvents.add(ev);
		}

		reader.close();
		// Main becomes the current script and init events are applied before state reaches 2, the
		// state tick checks to know the late script comes next.
		setScript(mainEvents);
		runInitial();
		state = 2;
	}

	/**
	 * Drops every list and table once playback ends; tick reads script and pending, so callers
	 * must stop calling it once isFinished returns true.
	 */
	private void reset() {
		initEvents = null;
		mainEvents = null;
		lateEvents = null;
		script = null;
		pending = null;
		eventIds = null;
		doneFlags = null;
	}

	/**
	 * Record layout: short id, int kind and int opcode each narrowed to a byte, a short data
	 * length then that many bytes, one short read and discarded, then an int dependency count
	 * followed by that many short ids.
	 */
	private static void readEvent(Event ev, DataReader reader) {
		ev.id = reader.readShort();
		ev.kind = (byte) reader.readInt();
		ev.opcode = (byte) reader.readInt();
		ev.data = new byte[reader.readShort()];
		reader.readBytes(ev.data);
		reader.readShort();
		ev.dependencies = new short[reader.readInt()];
		for (int i = 0; i < ev.dependencies.length; ++i) {
			ev.dependencies[i] = reader.readShort();
		}
	}

	/**
	 * Advances playback one step: consumes script events in order, then polls every pending event,
	 * then changes phase when both are exhausted.
	 */
	public final void tick() {
		int pos;
		Event ev;
		int eventId;

		for (pos = scriptPos; pos < script.size; ++pos) {
			ev = (Event) script.get(pos);
			eventId = resolveId(ev.id);
			// Stopping here keeps strict order: a blocked event also holds back every later event,
			// even one whose own dependencies are done.
			if (!depsSatisfied(ev)) {
				break;
			}

			// Kind 0 takes effect at once and counts as done; kind 1 is queued for polling; any
			// other kind is consumed with no effect and is never marked done, so events depending
			// on it stay blocked.
			switch (ev.kind) {
				case 0:
					applyEvent(ev);
					markDone(eventId);
					break;
				case 1:
					pending.add(ev);
					break;
			}
			script.set(null, pos);
			++scriptPos;
		}

		for (pos = 0; pos < pending.size; ++pos) {
			ev = (Event) pending.get(pos);
			eventId = resolveId(ev.id);
			// Flag 0 means this is the first poll, which starts the event; flag 1 records that it
			// started, so later polls only check for completion.
			boolean isNew = doneFlags[eventId] == 0;
			if (tryEvent(ev, isNew)) {
				markDone(eventId);
			} else if (isNew) {
				doneFlags[eventId] = 1;
			}

			// Removing shifts the next entry into pos, so pos steps back to avoid skipping it.
			if (isDone(eventId)) {
				pending.removeAt(pos);
				--pos;
			}
		}

		// A phase ends only when every script entry is consumed and nothing is pending: from 2 the
		// late script starts on the next tick, from 3 everything is cleared and isFinished becomes
		// true.
		if (scriptPos >= script.size) {
			if (pending.size == 0) {
				switch (state) {
					case 2:
						state = 3;
						setScript(lateEvents);
						return;
					case 3:
						state = 4;
						reset();
						return;
				}
			}
		}
	}

	/**
	 * Makes events the current script with an empty queue and zeroed flags, so every event starts
	 * as not started. Example: ids 7, 3, 5 give eventIds 3, 5, 7, and id 5 then maps to flag index
	 * 1.
	 */
	private void setScript(ObjectList events) {
		script = events;
		pending = new ObjectList();
		scriptPos = 0;
		eventIds = new short[script.size];

		for (int i = 0; i < eventIds.length; ++i) {
			eventIds[i] = ((Event) script.get(i)).id;
		}

		sortIds(eventIds);
		doneFlags = new byte[eventIds.length];
	}

	public final boolean isFinished() {
		return state == 4;
	}

	/**
	 * Applies each init event regardless of kind or dependencies and nulls its entry afterwards.
	 */
	private void runInitial() {
		for (int i = 0; i < initEvents.size; ++i) {
			applyEvent((Event) initEvents.get(i));
			initEvents.set(null, i);
		}
	}

	// Starts the event on its first call, afterwards returns true once it has completed
	private boolean tryEvent(Event ev, boolean isNew) {
		boolean done = false;
		// A new reader starts at the beginning of data on every call, so arguments are read only
		// in the isNew branch. No isNew branch sets done, so an event completes no earlier than
		// its second poll. Arguments are read in Java's left-to-right evaluation order, matching
		// their order in data.
		DataReader reader = new DataReader(ev.data);

		switch (ev.opcode) {
			case 0:
				if (isNew) {
					// The slot is kept in targetId so later polls check the same move.
					ev.targetId = nextSlot;
					npcController.addMove(nextSlot, ReaderUtil.readInt(reader));
					++nextSlot;
				} else if (npcController.tickMove(ev.targetId)) {
					done = true;
				}
				break;
			case 1:
				if (isNew) {
					// The int, byte and int are consumed but unused; completion waits only for the
					// controller to be idle.
					ReaderUtil.readInt(reader);
					ReaderUtil.readByte(reader);
					ReaderUtil.readInt(reader);
				} else if (npcController.isIdle()) {
					done = true;
				}
				break;
			case 2:
				if (isNew) {
					npcController.setPages(ReaderUtil.readIntMatrix(reader));
				} else if (npcController.isPagesDone()) {
					done = true;
				}
				break;
			case 3:
				if (isNew) {
					ev.targetId = ReaderUtil.readInt(reader);
					npcController.startDialog(ev.targetId,
						ReaderUtil.readInt(reader),
						ReaderUtil.readInt(reader),
						ReaderUtil.readInt(reader),
						ReaderUtil.readInt(reader),
						ReaderUtil.readInt(reader),
						ReaderUtil.readInt(reader));
				} else if (npcController.updateDialog()) {
					done = true;
				}
				break;
			case 4:
				if (isNew) {
					int firstArg = ReaderUtil.readInt(reader);
					int secondArg = ReaderUtil.readInt(reader);
					// The third int is read but not passed on.
					ReaderUtil.readInt(reader);
					npcController.showBar(firstArg, secondArg);
				} else if (npcController.tickCountdown()) {
					done = true;
				}
				break;
			case 5:
				if (isNew) {
					npcController.setTarget(ReaderUtil.readInt(reader),
						ReaderUtil.readInt(reader),
						ReaderUtil.readInt(reader));
				} else if (npcController.stepTowardTarget()) {
					done = true;
				}
				break;
			case 6:
				if (isNew) {
					npcController.setWait(ReaderUtil.readInt(reader));
				} else if (npcController.tickWait()) {
					done = true;
				}
				break;
			case 7:
				if (isNew) {
					ev.targetId = ReaderUtil.readInt(reader);
					npcController.moveMover(ev.targetId,
						ReaderUtil.readInt(reader),
						ReaderUtil.readInt(reader),
						ReaderUtil.readInt(reader));
				} else if (npcController.advanceMover(ev.targetId)) {
					done = true;
				}
				break;
			case 8:
				if (isNew) {
					ev.targetId = ReaderUtil.readInt(reader);
					npcController.setPortrait(ev.targetId,
						ReaderUtil.readInt(reader),
						ReaderUtil.readInt(reader));
				} else if (npcController.isEmoteDone(ev.targetId)) {
					done = true;
				}
				break;
			case 9:
				if (isNew) {
					ev.targetId = ReaderUtil.readInt(reader);
					npcController.setFixtureState(ev.targetId,
						ReaderUtil.readInt(reader));
				} else if (npcController.waitFixtureState(ev.targetId)) {
					done = true;
				}
				break;
			case 10:
				if (isNew) {
					ev.targetId = ReaderUtil.readInt(reader);
					npcController.setStatus(ev.targetId,
						ReaderUtil.readInt(reader));
				} else if (npcController.canMove(ev.targetId)) {
					done = true;
				}
				break;
			case 11:
				if (isNew) {
					npcController.setMode(ReaderUtil.readInt(reader));
				} else if (npcController.isFormSwitchDone()) {
					done = true;
				}
				break;
			case 12:
				if (isNew) {
					npcController.startHeroAction(ReaderUtil.readInt(reader));
				} else if (npcController.updateHeroAction()) {
					done = true;
				}
				break;
			case 13:
				if (isNew) {
					npcController.startLightColumn(ReaderUtil.readInt(reader),
						ReaderUtil.readInt(reader));
				} else if (npcController.tickAppear()) {
					done = true;
				}
				break;
			case 14:
				if (isNew) {
					npcController.startLightFade();
				} else if (npcController.tickFadeOut()) {
					done = true;
				}
				break;
			case 15:
				if (isNew) {
					npcController.clearAll();
				} else if (npcController.isSplashClosed()) {
					done = true;
				}
				break;
			case 16:
				if (isNew) {
					npcController.showHighlight(ReaderUtil.readInt(reader),
						ReaderUtil.readInt(reader));
				} else if (npcController.tickHighlight()) {
					done = true;
				}
				break;
			case 17:
				if (isNew) {
					npcController.setCurrentId(ReaderUtil.readInt(reader));
				} else if (npcController.stepTowardTarget()) {
					done = true;
				}
				break;
			case 18:
				if (isNew) {
					npcController.askName();
				} else if (!Config.namingHero) {
					done = true;
				}
				break;
		}

		reader.close();
		return done;
	}

	/**
	 * Runs one instant event with no polling. Opcode 2 and unknown opcodes do nothing; opcode 1
	 * only consumes a byte.
	 */
	private void applyEvent(Event ev) {
		DataReader reader = new DataReader(ev.data);

		switch (ev.opcode) {
			case 0:
				npcController.walkTo(ReaderUtil.readInt(reader),
					ReaderUtil.readInt(reader));
				break;
			case 1:
				ReaderUtil.readByte(reader);
				break;
			case 2:
			default:
				break;
			case 3:
				npcController.spawnUnit(ReaderUtil.readInt(reader),
					ReaderUtil.readInt(reader),
					ReaderUtil.readInt(reader),
					ReaderUtil.readInt(reader),
					ReaderUtil.readInt(reader),
					ReaderUtil.readNullableString(reader),
					ReaderUtil.readInt(reader),
					ReaderUtil.readInt(reader));
				break;
			case 4:
				npcController.spawnMonster(ReaderUtil.readInt(reader),
					ReaderUtil.readInt(reader),
					ReaderUtil.readInt(reader),
					ReaderUtil.readInt(reader),
					ReaderUtil.readInt(reader),
					ReaderUtil.readInt(reader));
				break;
			case 5:
				npcController.spawnFixture(ReaderUtil.readInt(reader),
					ReaderUtil.readInt(reader),
					ReaderUtil.readInt(reader),
					ReaderUtil.readInt(reader),
					ReaderUtil.readInt(reader),
					ReaderUtil.readInt(reader));
				break;
			case 6:
				npcController.spawnEffect(ReaderUtil.readInt(reader),
					ReaderUtil.readInt(reader),
					ReaderUtil.readInt(reader),
					ReaderUtil.readInt(reader),
					ReaderUtil.readInt(reader));
				break;
			case 7:
				npcController.removeById(ReaderUtil.readInt(reader));
				break;
			case 8:
				npcController.setUnitAnimation(ReaderUtil.readInt(reader),
					ReaderUtil.readInt(reader),
					ReaderUtil.readInt(reader),
					ReaderUtil.readInt(reader));
				break;
			case 9:
				npcController.placeItem(ReaderUtil.readInt(reader),
					ReaderUtil.readInt(reader),
					ReaderUtil.readInt(reader));
				break;
			case 10:
				npcController.setSelection(ReaderUtil.readByte(reader));
				break;
			case 11:
				npcController.clearSelection();
				break;
			case 12:
				npcController.triggerEvent(ReaderUtil.readInt(reader));
				break;
			case 13:
				npcController.setText(ReaderUtil.readNullableString(reader));
				break;
			case 14:
				npcController.addTextEffect(ReaderUtil.readInt(reader),
					ReaderUtil.readInt(reader),
					ReaderUtil.readInt(reader),
					ReaderUtil.readInt(reader));
				break;
			case 15:
				npcController.refocusCamera(ReaderUtil.readInt(reader));
				break;
			case 16:
				npcController.playMusic(ReaderUtil.readInt(reader));
				break;
			case 17:
				npcController.toggleBgm(ReaderUtil.readInt(reader));
				break;
			case 18:
				npcController.toggleVibrate(ReaderUtil.readInt(reader));
				break;
			case 19:
				npcController.markRefresh();
				break;
			case 20:
				npcController.setFacing(ReaderUtil.readInt(reader),
					ReaderUtil.readInt(reader));
				break;
			case 21:
				npcController.resetInput();
		}

		reader.close();
	}

	private void markDone(int eventId) {
		doneFlags[eventId] = 2;
	}

	private boolean isDone(int eventId) {
		return doneFlags[eventId] == 2;
	}

	/**
	 * Maps an event id to its flag index by binary search, which relies on setScript having sorted
	 * eventIds.
	 */
	private int resolveId(int id) {
		return ReaderUtil.binarySearch(eventIds, id);
	}

	/**
	 * An event with no dependency array or an empty one is always ready; otherwise each listed id
	 * must be done (flag 2), not merely started.
	 */
	private boolean depsSatisfied(Event ev) {
		if (ev.dependencies == null) {
			return true;
		} else {
			for (int i = 0; i < ev.dependencies.length; ++i) {
				int idx = resolveId(ev.dependencies[i]);
				if (!isDone(idx)) {
					return false;
				}
			}

			return true;
		}
	}

	/**
	 * Ascending insertion sort; >= also shifts equal values, keeping duplicates adjacent. Example:
	 * 5, 2, 9, 2: the first 2 moves before 5, 9 stays, the last 2 shifts 9, 5 and the other 2,
	 * giving 2, 2, 5, 9.
	 */
	private static void sortIds(short[] ids) {
		for (int i = 1; i < ids.length; ++i) {
			short val = ids[i];
			int j = i;

			while (j > 0 && ids[j - 1] >= val) {
				ids[j] = ids[j - 1];
				--j;
			}

			ids[j] = val;
		}
	}
}
