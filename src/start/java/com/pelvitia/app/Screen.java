/*
 * Screen drives one Activity through Device: each action performs a click, long click, menu
 * choice, dialog button or permission answer, then calls device.idle so services, loopers and
 * AsyncTasks settle before anything is read. Reads go through the RecyclerView with id recycler,
 * the control bar views, the Toolbar's menu and ShadowDialog.getLatestDialog, and describe puts
 * them together as text. Views are found by depth-first walks of the view tree that return the
 * first match.
 */
package com.pelvitia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What a person does on the screen and what they see there. */
public final class Screen {
    private final Device device;
    public final Activity activity;

    public Screen(Device device, Activity activity) {
        this.device = device;
        this.activity = activity;
        // Idling here means the first describe already shows the state after the app's startup
        // work has run.
        device.idle();
    }

    public View row(int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // only visible rows can be used and any other position throws NullPointerException.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    public List<String> rows() {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        // Rows are read as the recycler's laid-out children in child order, each of which must be
        // a TextView, so positions here are screen positions rather than adapter positions.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(((TextView) recycler.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    public String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public void tap(int position) {
        row(position).performClick();
        device.idle();
    }

    public void click(int id) {
        activity.findViewById(id).performClick();
        device.idle();
    }

    /** The labels of a row's context menu, which a long press opens. */
    public List<String> contextMenu(int position) {
        row(position).performLongClick();
        device.idle();
        // The context menu is read as the latest dialog, an AlertDialog whose list items are
        // MenuItems, and it is left open so that hold can click it.
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            labels.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        return labels;
    }

    /** Long-presses a row and chooses a context menu item by its label. */
    public void hold(int position, String label) {
        int index = contextMenu(position).indexOf(label);
        if (index < 0) {
            throw new IllegalArgumentException("No \"" + label + "\" in the menu of row " + position);
        }
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The index found among the labels is the list position clicked, since the labels were
        // read in adapter order.
        shadowOf(menu).clickOnItem(index);
        device.idle();
    }

    /** The options menu, as the action bar holds it. */
    public Menu optionsMenu() {
        // The first Toolbar in a depth-first walk of the decor view is taken; a window with none
        // makes find return null and this throws.
        return find(activity.getWindow().getDecorView(), Toolbar.class).getMenu();
    }

    /** Chooses an options menu item by its label, in the menu or in one of its submenus. */
    public void menu(String label) {
        Menu menu = optionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // A top-level title is checked before that item's submenu, so "Shuffle" opens the
            // parent itself and "Shuffle/On" picks its "On" item.
            if (label.equals(String.valueOf(item.getTitle()))) {
                menu.performIdentifierAction(item.getItemId(), 0);
                device.idle();
                return;
            }
            for (int j = 0; item.hasSubMenu() && j < item.getSubMenu().size(); j++) {
                MenuItem subItem = item.getSubMenu().getItem(j);
                if (label.equals(item.getTitle() + "/" + subItem.getTitle())) {
                    item.getSubMenu().performIdentifierAction(subItem.getItemId(), 0);
                    device.idle();
                    return;
                }
            }
        }
        throw new IllegalArgumentException("No \"" + label + "\" in the options menu");
    }

    /** Answers the app's last permission request, as a person does in the system's dialog. */
    public void answerPermissions(boolean allow) {
        // With no permission request made, the request is null and reading its permissions throws.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            // Permissions are granted before the callback so that any check the activity makes
            // while handling the result already sees them granted.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        device.idle();
    }

    /** Presses a button of the dialog on top by its label. */
    public void button(String label) {
        Button button = findButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
        if (button == null) {
            throw new IllegalArgumentException("No \"" + label + "\" button");
        }
        button.performClick();
        device.idle();
    }

    private static Button findButton(View view, String label) {
        // Labels match ignoring case, so "ok" finds a button that shows "OK"; the first match in
        // depth-first order wins.
        if (view instanceof Button && label.equalsIgnoreCase(((Button) view).getText().toString())) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = findButton(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts of the dialog on top, if one is showing. */
    public List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is INVISIBLE or GONE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so blank labels do not appear in the dialog line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    static <T extends View> T find(View view, Class<T> type) {
        // The starting view is tested first, so a root of the requested type is returned as it is.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The screen as a person sees it: title, rows, the control bar and any dialog. */
    public String describe() {
        StringBuilder text = new StringBuilder("title: ").append(activity.getTitle()).append('\n');
        List<String> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            text.append("row ").append(i).append(": ").append(rows.get(i)).append('\n');
        }
        // The last field reads "pause" while the pause view is VISIBLE and "play" otherwise.
        text.append("control bar: ").append(text(R.id.track_title)).append(" | ").append(text(R.id.time_current))
                .append(" / ").append(text(R.id.time_total)).append(" | ")
                .append(activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play").append('\n');
        List<String> dialog = dialogTexts();
        if (!dialog.isEmpty()) {
            text.append("dialog: ").append(String.join(" | ", dialog)).append('\n');
        }
        return text.toString();
    }

    public void screenshot(File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The decor view has to have been laid out: a width or height of 0 makes createBitmap
        // throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The parent folder is made first so that a path such as "target/screenshot.png" can be
        // written in a fresh directory.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
