/*
 * Tracks app-wide activity state for CustomActivity screens: each screen reports its lifecycle
 * steps to dispatchLifecycle, which keeps a count of started activities and a weak reference to
 * the resumed one. Resume listeners are called directly when an activity resumes. Foreground
 * listeners are called on the main thread when the started count leaves or returns to zero.
 * Listener registration and removal are posted to the main-thread handler, so they take effect
 * only after the current main-thread work finishes.
 */
package com.mibetro.midrive.base.ui;

import android.os.Handler;
import android.os.Looper;

import com.mibetro.midrive.base.callback.BiCallback;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ActivityTracker {

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static ActivityTracker instance;

    /**
     * Number of CustomActivity instances between onStart and onStop; at zero or below the app
     * counts as in background.
     */
    private int startedCount;
    private WeakReference<CustomActivity> resumedActivity;
    /**
     * Both listener sets hold only weak references, so a caller must keep its own strong reference
     * or the listener is collected and silently dropped; entries whose listener has been collected
     * are pruned whenever a set is iterated.
     */
    private Set<WeakReference<BiCallback<CustomActivity, ActivityState>>> resumeListeners = new HashSet<>();
    private Set<WeakReference<BiCallback<CustomActivity, Boolean>>> foregroundListeners = new HashSet<>();
    /**
     * Bound to the main looper; it runs every listener-set change and every foreground
     * notification.
     */
    private Handler handler;

    private ActivityTracker(){
        startedCount = 0;
        handler = new Handler(Looper.getMainLooper());
    }

    public static ActivityTracker getInstance(){
        if(instance == null){
            instance = new ActivityTracker() ;
        }
        return instance;
    }

    /**
     * Called by CustomActivity.updateState for every step; OnCreate and OnDestroy fall through to
     * default and change nothing.
     */
    protected void dispatchLifecycle(final CustomActivity activity, ActivityState state){
        switch (state){
            case OnStart:
                // Example: A starts (count 0, notify false, becomes 1), B starts (becomes 2), A
                // stops (1), B stops (0, notify true).
                if(startedCount <= 0){
                    notifyForeground(activity, false);
                }
                startedCount++;
                break;
            case OnReume:
                if(resumedActivity != null){
                    // The old reference is cleared before it is replaced so it no longer points at
                    // the previous activity.
                    resumedActivity.clear();
                }
                resumedActivity = new WeakReference<CustomActivity>(activity);

                // Unlike foreground listeners, resume listeners run synchronously on the calling
                // thread, inside the activity's onResume.
                Iterator<WeakReference<BiCallback<CustomActivity, ActivityState>>> iter = resumeListeners.iterator();
                WeakReference<BiCallback<CustomActivity, ActivityState>> listenerRef;
                while (iter.hasNext()){
                    listenerRef = iter.next();
                    if (listenerRef != null && listenerRef.get() != null) {
                        try {
                            listenerRef.get().accept(activity, ActivityState.OnReume);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    } else {
                        iter.remove();
                    }
                }
                break;
            case OnPause:
                // Only the activity that is currently recorded can clear the record, so a pause
                // from another activity leaves a later-resumed activity in place.
                if(resumedActivity != null && activity.equals(resumedActivity.get())){
                    resumedActivity.clear();
                    resumedActivity = null;
                }
                break;
            case OnStop:
                startedCount--;
                if(startedCount <= 0){
                    notifyForeground(activity, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * flag is false when the first activity starts and true when the started count drops to zero;
     * posting delays the listeners until the current lifecycle callback has returned.
     */
    private void notifyForeground(final CustomActivity activity, final boolean flag) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<WeakReference<BiCallback<CustomActivity, Boolean>>> iter = foregroundListeners.iterator();
                WeakReference<BiCallback<CustomActivity, Boolean>> listenerRef;
                while (iter.hasNext()){
                    listenerRef = iter.next();
                    if (listenerRef != null && listenerRef.get() != null) {
                        try {
                            listenerRef.get().accept(activity, flag);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    } else {
                        iter.remove();
                    }
                }
            }
        });
    }

    /**
     * Also true before any activity has started, because the count starts at zero.
     */
    public boolean isInBackground(){
        return startedCount <= 0;
    }

    /**
     * Only OnReume is acted on; other states are ignored. If an activity is currently resumed, the
     * listener is called with it at once and then registered. WeakReference does not override
     * equals, so adding the same listener twice stores two entries and calls it twice per resume.
     * synchronized guards only the post call, not the posted work.
     */
    public synchronized void addResumeListener(final ActivityState state, final BiCallback<CustomActivity, ActivityState> listener){
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(state == ActivityState.OnReume){
                    if(resumedActivity != null){
                        CustomActivity activity = resumedActivity.get();
                        if(activity != null){
                            try {
                                listener.accept(activity, ActivityState.OnReume);
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }

                    resumeListeners.add(new WeakReference<BiCallback<CustomActivity, ActivityState>>(listener));
                }
            }
        });
    }

    /**
     * Removes every entry whose listener equals the given one, and prunes collected entries on the
     * way.
     */
    public synchronized void removeResumeListener(final ActivityState state, final BiCallback<CustomActivity, ActivityState> listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(state == ActivityState.OnReume){
                    Iterator<WeakReference<BiCallback<CustomActivity, ActivityState>>> iter = resumeListeners.iterator();
                    WeakReference<BiCallback<CustomActivity, ActivityState>> listenerRef;
                    BiCallback<CustomActivity, ActivityState> l;
                    while (iter.hasNext()){
                        listenerRef = iter.next();
                        if (listenerRef != null && listenerRef.get() != null) {
                            l = listenerRef.get();
                            if(l.equals(listener)){
                                iter.remove();
                            }
                        } else {
                            iter.remove();
                        }
                    }
                }
            }
        });
    }

    /**
     * Skips the add when an equal listener is already present; the loop stops at that match, so
     * entries after it are not pruned in this pass.
     */
    public synchronized void addForegroundListener(final BiCallback<CustomActivity, Boolean> listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<WeakReference<BiCallback<CustomActivity, Boolean>>> iter = foregroundListeners.iterator();
                WeakReference<BiCallback<CustomActivity, Boolean>> listenerRef;
                boolean isNew = true;
                while (iter.hasNext()){
                    listenerRef = iter.next();
                    if (listenerRef == null || listenerRef.get() == null) {
                        iter.remove();
                        continue;
                    }
                    if(listenerRef.get().equals(listener)){
                        isNew = false;
                        break;
                    }
                }

                if(isNew) {
                    foregroundListeners.add(new WeakReference<BiCallback<CustomActivity, Boolean>>(listener));
                }
            }
        });
    }

    public synchronized void removeForegroundListener(final BiCallback<CustomActivity, Boolean> listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<WeakReference<BiCallback<CustomActivity, Boolean>>> iter = foregroundListeners.iterator();
                WeakReference<BiCallback<CustomActivity, Boolean>> listenerRef;
                BiCallback<CustomActivity, Boolean> l;
                while (iter.hasNext()){
                    listenerRef = iter.next();
                    if (listenerRef != null && listenerRef.get() != null) {
                        l = listenerRef.get();
                        if(l.equals(listener)){
                            iter.remove();
                        }
                    } else {
                        iter.remove();
                    }
                }
            }
        });
    }
}
