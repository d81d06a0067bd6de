/*
 * Base activity that reports each lifecycle step to ActivityTracker and keeps its own current
 * state. runOrQueue posts an action right away while the activity is started or resumed, and
 * otherwise queues it until the next onStart or onResume. The permission flow goes from
 * requestPermissions through an optional rationale dialog in requestWithRationale to
 * onRequestPermissionsResult, which runs the stored yes or no action. Those actions are held in
 * two pending fields between the request and its result. For some build channels the locale is
 * forced to simplified Chinese when the device language is neither English nor Chinese.
 */
package com.mibetro.midrive.base.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.R;
import com.mibetro.midrive.base.callback.Action;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.ui.view.ToastHelper;
import com.mibetro.midrive.base.util.AnalyticsUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CustomActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Created in onCreate on the main thread; until then runOrQueue would fail on a null handler
     * if state were started, but state is only OnStart or OnReume after onCreate.
     */
    public Handler handler;
    /**
     * Actions waiting for the activity to be started or resumed; drained by runPendingTasks.
     */
    private ConcurrentLinkedQueue<Action> pendingTasks = new ConcurrentLinkedQueue<>();
    private ActivityState currentState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String channel = ((BaseApplication) getApplication()).getChannel();
        // Only for a channel with this prefix; it changes the process default locale as well as
        // this activity's resources configuration.
        if (!TextUtils.isEmpty(channel) && channel.startsWith("mj_cn")) {
            Configuration configuration = this.getResources().getConfiguration();
            DisplayMetrics dm = this.getResources().getDisplayMetrics();
            if (!configuration.locale.getLanguage().equals("en") &&
                    !configuration.locale.getLanguage().equals("zh")) {
                Locale.setDefault(Locale.CHINESE);
                configuration.locale = Locale.SIMPLIFIED_CHINESE;
                this.getResources().updateConfiguration(configuration, dm);
            }
        }

        handler = new ActivityHandler(this);
        // The tracker ignores OnCreate, so this call only records the state.
        updateState(ActivityState.OnCreate);
    }

    @Override
    protected void onStart() {
        super.onStart();
        updateState(ActivityState.OnStart);
        // The state is updated before the queue is drained, so an action that calls runOrQueue
        // while running is posted rather than queued again.
        runPendingTasks();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session calls are paired: resume here and pause in onPause.
        AnalyticsUtil.resumeSession(this);
        updateState(ActivityState.OnReume);
        runPendingTasks();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsUtil.pauseSession(this);
        updateState(ActivityState.OnPause);
    }

    @Override
    protected void onStop() {
        super.onStop();
        updateState(ActivityState.OnStop);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        updateState(ActivityState.OnDestroy);
    }

    private void updateState(ActivityState state){
        currentState = state;
        ActivityTracker.getInstance().dispatchLifecycle(this, state);
    }

    public ActivityState getState() {
        return currentState;
    }

    /**
     * poll empties the queue one item at a time, so actions added while draining also run in this
     * loop; an action that throws is logged and the rest still run.
     */
    public void runPendingTasks(){
        Action action;
        while ((action = pendingTasks.poll()) != null){
            try {
                action.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null action is ignored. Example: called while paused, the action waits in the queue and
     * runs when onResume calls runPendingTasks. Even in a started state it runs later from the
     * handler, never inline.
     */
    public void runOrQueue(final Action action){
        if(action == null)
            return;

        if (currentState == ActivityState.OnStart || currentState == ActivityState.OnReume){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        action.execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            pendingTasks.add(action);
        }
    }

    /**
     * @param yesAction          全部授权后的回调
     * @param rationaleYesAction 拒绝授权后的回调
     * @param permissions        需要申请的权限
     */
    public void requestPermissions(Action yesAction, Action rationaleYesAction, String...permissions){
        // No permissions to check means the yes action runs at once.
        if(permissions == null || permissions.length <= 0){
            runOrQueue(yesAction);
            return;
        }

        List<String> denied = new ArrayList<>();
        for(String p : permissions){
            if(ActivityCompat.checkSelfPermission(this,p) != PackageManager.PERMISSION_GRANTED){
                denied.add(p);
            }
        }

        // Only permissions not yet granted are requested; if every one is already granted, no
        // prompt is shown.
        if(denied.size() > 0){
            requestWithRationale(yesAction, rationaleYesAction, denied);
        } else {
            runOrQueue(yesAction);
        }
    }

    /**
     * Maps a permission to the display name of its group; a permission not listed here is returned
     * unchanged.
     */
    public String getPermissionName(String permission){
        if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) ||
                Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission))
            permission = getString(R.string.permission_name_storage);
        else if(Manifest.permission.CAMERA.equals(permission))
            permission = getString(R.string.permission_name_camera);
        else if(Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission) ||
                Manifest.permission.ACCESS_FINE_LOCATION.equals(permission))
            permission = getString(R.string.permission_name_location);
        else if(Manifest.permission.READ_PHONE_STATE.equals(permission) ||
                Manifest.permission.CALL_PHONE.equals(permission) ||
                Manifest.permission.READ_CALL_LOG.equals(permission) ||
                Manifest.permission.WRITE_CALL_LOG.equals(permission)
                ){
            permission = getString(R.string.permission_name_phone);
        } else if(Manifest.permission.READ_CONTACTS.equals(permission) ||
                Manifest.permission.WRITE_CONTACTS.equals(permission) ||
                Manifest.permission.GET_ACCOUNTS.equals(permission)){
            permission = getString(R.string.permission_name_contacts);
        }

        return permission;
    }

    /**
     * Keyed by display name, so permissions that share a group appear once; for example READ and
     * WRITE_EXTERNAL_STORAGE give one storage name. HashMap order is unspecified, and a null or
     * empty list returns null.
     */
    public String buildPermissionNames(List<String> permissions){
        Map<String, String> nameMapper = new HashMap<>();

        if(permissions != null && permissions.size() > 0){
            for(String permission : permissions){
                String name = getPermissionName(permission);
                nameMapper.put(name, permission);
            }

            StringBuilder sb = new StringBuilder();
            for(String name : nameMapper.keySet()){
                if(sb.length() <= 0){
                    sb.append(name);
                } else {
                    sb.append(",").append(name);
                }
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * One slot for each pending action, so a second request made before the first result arrives
     * overwrites the earlier actions.
     */
    private Action pendingYesAction;
    private Action pendingNoAction;
    private void requestWithRationale(Action yesAction, Action noAction, List<String> permissions){
        List<String> shouldTell = new ArrayList<>();
        for(String permission : permissions){
            // Only permissions for which the system advises a rationale go into the explanation
            // dialog; all denied permissions are still requested.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,permission)) {
                shouldTell.add(permission);
            }
        }

        if(shouldTell != null && shouldTell.size() > 0){
            String message = getString(R.string.permission_rationale, buildPermissionNames(shouldTell));

            MessageDialog dialog = new MessageDialog(this);
            dialog.setMessage(message);
            dialog.setCancelable(false);
            // Cancel runs noAction without requesting, and the pending fields are not set on this
            // path.
            dialog.setLeftButton(getString(R.string.cancel), noAction == null ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runOrQueue(noAction);
                }
            });
            dialog.setRightButton(getString(R.string.permission_query), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pending actions are stored only when the user agrees, just before the
                    // system prompt.
                    pendingYesAction= yesAction;
                    pendingNoAction= noAction;

                    // Request code 1 is the only code onRequestPermissionsResult acts on.
                    ActivityCompat.requestPermissions(CustomActivity.this, permissions.toArray(new String[permissions.size()]), 1);
                }
            });
            dialog.show();
        } else {
            pendingYesAction= yesAction;
            pendingNoAction= noAction;

            ActivityCompat.requestPermissions(CustomActivity.this, permissions.toArray(new String[permissions.size()]), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // super hands a fragment's request on to that fragment.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 1){
            List<String> denied = new ArrayList<>();
            // Each permission is read against grantResults at the same index.
            if(permissions != null && permissions.length > 0){
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        denied.add(permissions[i]);
                    }
                }
            }

            if(denied != null && denied.size() > 0){
                // Any denial shows a dialog naming the denied permission groups; the no action
                // runs only after the user presses its button.
                String message = getString(R.string.permission_denied, buildPermissionNames(denied));

                MessageDialog dialog = new MessageDialog(this);
                dialog.setMessage(message);
                dialog.setCancelable(false);
                dialog.setSingleButton(getString(R.string.permission_know), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(pendingNoAction != null){
                            runOrQueue(pendingNoAction);
                        }
                        // Both slots are cleared whether or not a no action existed, so a later
                        // result cannot reuse them.
                        pendingYesAction = null;
                        pendingNoAction = null;
                    }
                });
                dialog.show();
            } else {
                // runOrQueue ignores a null yes action and queues the action if the activity is
                // not started or resumed at this moment.
                runOrQueue(pendingYesAction);
                pendingYesAction = null;
                pendingNoAction = null;
            }
        }
    }

    public void onHandleMessage(Message msg) {

    }

    /**
     * Holds the activity weakly so queued messages do not keep it alive; messages are dropped once
     * it is collected or finishing.
     */
    private static class ActivityHandler extends Handler {

        WeakReference<CustomActivity> activityRef;

        private ActivityHandler(CustomActivity activity) {
            this.activityRef = new WeakReference<CustomActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if(activityRef == null)
                return;

            CustomActivity activity = activityRef.get();
            if(activity != null && !activity.isFinishing() )
                activity.onHandleMessage(msg);
        }
    }

    public void showToast(String msg) {
        ToastHelper.getInstance().show(this, msg);
    }
}
