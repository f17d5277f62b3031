/*
 * The replacement LocalActivityManager keeps one record per tab id, remembers the current one and
 * the lifecycle state the parent TabActivity last dispatched, and brings each started or
 * switched-to tab activity to that state.
 */
package net.welvabex.android.app;

import static org.robolectric.Shadows.shadowOf;

import java.util.LinkedHashMap;
import java.util.Map;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Tab screens as Android runs them (registered in robolectric.properties). Robolectric's own
 * TabActivity/TabHost shadows only record the tabs; these give back the framework's TabActivity,
 * TabHost and TabSpec, and run the LocalActivityManager's embedded activities with Robolectric's
 * activity controllers, since the framework starts them through ActivityThread internals.
 */
public class TabHosting {

	/**
	 * Extends ShadowActivityGroup so that Embedded can cast the parent's shadow to it and set the
	 * current tab activity.
	 */
	@Implements(TabActivity.class)
	public static class Tabs extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(LocalActivityManager.class)
	public static class Embedded {
		/**
		 * Ordered so that moveToState can compare states as numbers.
		 */
		private static final int CREATED = 1, STARTED = 2, RESUMED = 3;

		private static class Record {
			ActivityController<? extends Activity> controller;
			int state = CREATED;
			/**
			 * Set once an activity has been stopped, so its next start goes through restart
			 * instead of start and postCreate.
			 */
			boolean stopped;
		}

		private Activity mParent;
		private final Map<String, Record> mActivities = new LinkedHashMap<String, Record>();
		private Record mResumed;
		/**
		 * The state the parent last dispatched; new and switched-to activities are brought to it.
		 */
		private int mCurState = CREATED;

		@Implementation
		protected void __constructor__(Activity parent, boolean singleMode) {
			mParent = parent;
		}

		@Implementation
		@SuppressWarnings("unchecked")
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			Record r = mActivities.get(id);
			// Switching tabs while the parent is resumed pauses the old tab's activity to STARTED;
			// it is not stopped.
			if (mResumed != null && mResumed != r && mCurState == RESUMED) {
				moveToState(mResumed, STARTED);
			}
			if (r == null) {
				r = new Record();
				r.controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
				// The parent is set before create so that getParent gives the tab activity during
				// onCreate.
				shadowOf(r.controller.get()).setParent(mParent);
				r.controller.create();
				mActivities.put(id, r);
			}
			// E.g. parent resumed and a new tab: CREATED goes to STARTED (start, postCreate) then
			// RESUMED (resume, postResume); a tab seen before is only resumed.
			moveToState(r, mCurState);
			mResumed = r;
			((ShadowActivityGroup) shadowOf(mParent)).setCurrentActivity(r.controller.get());
			return r.controller.get().getWindow();
		}

		/**
		 * The checks run in this order so one call can climb or drop two states, e.g. RESUMED to
		 * CREATED runs pause and then stop.
		 */
		private void moveToState(Record r, int state) {
			if (r.state < STARTED && state >= STARTED) {
				if (r.stopped) {
					r.controller.restart();
				} else {
					r.controller.start().postCreate(null);
				}
				r.stopped = false;
				r.state = STARTED;
			}
			if (r.state < RESUMED && state == RESUMED) {
				r.controller.resume().postResume();
				r.state = RESUMED;
			}
			if (r.state == RESUMED && state < RESUMED) {
				r.controller.pause();
				r.state = STARTED;
			}
			if (r.state == STARTED && state < STARTED) {
				r.controller.stop();
				r.stopped = true;
				r.state = CREATED;
			}
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return mResumed == null ? null : mResumed.controller.get();
		}

		@Implementation
		protected Activity getActivity(String id) {
			Record r = mActivities.get(id);
			return r == null ? null : r.controller.get();
		}

		@Implementation
		protected void dispatchCreate(Bundle state) {
		}

		@Implementation
		protected Bundle saveInstanceState() {
			return null;
		}

		@Implementation
		protected void dispatchResume() {
			mCurState = RESUMED;
			if (mResumed != null) {
				moveToState(mResumed, RESUMED);
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			mCurState = STARTED;
			if (mResumed != null) {
				moveToState(mResumed, STARTED);
			}
		}

		@Implementation
		protected void dispatchStop() {
			mCurState = CREATED;
			// Every record is stopped, not only the current one, since tabs left behind were only
			// paused.
			for (Record r : mActivities.values()) {
				moveToState(r, CREATED);
			}
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (Record r : mActivities.values()) {
				moveToState(r, CREATED);
				// Each activity is first paused and stopped as needed; the cleared map makes a
				// later startActivity build the tab anew.
				r.controller.destroy();
			}
			mActivities.clear();
			mResumed = null;
		}
	}
}
