package cz.peltetix.android.T650;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import cz.peltetix.android.T650.stubs.T650StandIn;
import android.widget.TextView;
import java.time.Duration;
import java.util.IdentityHashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Walks the app as a user does: presses its buttons and menus, answers the permission dialogs,
 * switches Bluetooth on, picks the T650 stand-in and carries each screen's result back to the
 * screen that opened it.
 */
final class AppDriver {
    private static final String PERMISSIONS_DIALOG = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    private static final Map<Activity, ActivityController<?>> controllers = new IdentityHashMap<>();
    private static final Map<Activity, Intent> openedBy = new IdentityHashMap<>();

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static MainAct startMain() {
        // The FileProvider keeps its roots in a static cache; each test has new folders.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        controllers.clear();
        openedBy.clear();
        ActivityController<MainAct> controller = Robolectric.buildActivity(MainAct.class).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Presses a main screen button and grants what the dialogs ask; returns the screen it opened. */
    static <T extends Activity> T openFromMain(MainAct main, int buttonId) {
        main.findViewById(buttonId).performClick();
        return grantAndOpen(main);
    }

    /** Grants what the open permission dialogs of main ask; returns the screen that then opens. */
    static <T extends Activity> T grantAndOpen(MainAct main) {
        Intent next;
        while ((next = shadowOf(main).getNextStartedActivity()) != null
                && PERMISSIONS_DIALOG.equals(next.getAction())) {
            String[] names = next.getStringArrayExtra(PERMISSION_NAMES);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
            Intent answer = new Intent().putExtra(PERMISSION_NAMES, names)
                    .putExtra(PERMISSION_RESULTS, new int[names.length]);
            // Android hands the answer on through this method, which also closes the dialog.
            ReflectionHelpers.callInstanceMethod(Activity.class, main, "dispatchRequestPermissionsResult",
                    ClassParameter.from(int.class, shadowOf(main).getLastRequestedPermission().requestCode),
                    ClassParameter.from(Intent.class, answer));
        }
        return open(main, next);
    }

    /** Builds the screen that parent started last, as Android would. */
    static <T extends Activity> T open(Activity parent) {
        return open(parent, shadowOf(parent).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Activity parent, Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // Android pauses the screen underneath before it creates the one it starts.
            if (controllers.containsKey(parent)) controllers.get(parent).pause();
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            controllers.put(controller.get(), controller);
            openedBy.put(controller.get(), intent);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Closes a finished screen as Android does: it pauses, the screen that opened it gets its
     * result and resumes, then it stops and is destroyed.
     */
    static void back(Activity child, Activity parent) {
        ShadowActivity shadow = shadowOf(child);
        ActivityController<?> controller = controllers.remove(child).pause();
        shadowOf(parent).receiveResult(openedBy.remove(child), shadow.getResultCode(), shadow.getResultIntent());
        if (controllers.containsKey(parent)) controllers.get(parent).resume();
        controller.stop().destroy();
        idle();
    }

    /** Answers the request to switch Bluetooth on with yes. */
    static void switchBluetoothOn(Activity activity) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        if (!BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(request.getAction()))
            throw new AssertionError("no request to switch Bluetooth on: " + request);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        idle();
    }

    /** Picks the first device the scan lists in the DeviceListActivity that activity opened. */
    static void pickDevice(Activity activity) {
        pickDevice(activity, false);
    }

    /** The same, with the device going silent (out of reach) after it was found when goesSilent. */
    static void pickDevice(Activity activity, boolean goesSilent) {
        DeviceListActivity list = open(activity);
        T650StandIn.off = goesSilent;
        ListView devices = list.findViewById(R.id.listViewDevices);
        devices.performItemClick(null, 0, 0);
        back(list, activity);
    }

    /** Picks the valve at position of the spinner in the SelectValveAct parent opened, with OK. */
    static void selectValve(Activity parent, int spinnerId, int position) {
        SelectValveAct select = open(parent);
        ((Spinner) select.findViewById(spinnerId)).setSelection(position);
        idle();
        select.cmOk(null);
        back(select, parent);
    }

    /** Opens Measure from parent, switches Bluetooth on if asked, connects and waits for a poll. */
    static MeasureAct measure(Activity parent) {
        return connect(open(parent));
    }

    static MeasureAct connect(MeasureAct measure) {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) switchBluetoothOn(measure);
        pickDevice(measure);
        idleFor(2100);
        return measure;
    }

    /** Types value into the screen parent opened last, presses its OK and goes back. */
    static void enter(Activity parent, int editId, String value) {
        Activity screen = open(parent);
        type(screen, editId, value);
        ok(screen);
        back(screen, parent);
    }

    /** What the screen's OK button does. */
    static void ok(Activity screen) {
        ReflectionHelpers.callInstanceMethod(screen, "cmOk", ClassParameter.from(View.class, null));
        idle();
    }

    static void type(Activity activity, int editId, String text) {
        ((EditText) activity.findViewById(editId)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (!view.performClick()) throw new AssertionError("nothing happens on a click of " + id);
        idle();
    }

    static void menu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void answer(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
