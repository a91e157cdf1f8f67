// Stand-in for the obsez file chooser dialog (com.obsez.android.lib.filechooser), which no registry here
// serves. Written from this app's calls only; no maker's code. A dialog listing the folders and the files
// with the filtered extensions, from external storage: a folder opens, ".." goes up, a file is chosen.
// Folder options (create, delete) are not offered.
package com.obsez.android.lib.filechooser;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChooserDialog {

    public interface Result {
        void onChoosePath(String path, File pathFile);
    }

    public interface OnBackPressedListener {
        void onBackPressed(AlertDialog dialog);
    }

    private final Context context;
    private int titleRes, okRes, cancelRes, iconRes;
    private boolean disableTitle, titleFollowsDir, displayPath, dirOnly, allowHidden;
    private String[] suffixes = {};
    private SimpleDateFormat dateFormat;
    private Result chosenListener;
    private OnBackPressedListener backListener;

    private AlertDialog dialog;
    private ArrayAdapter<String> adapter;
    private TextView pathView;
    private File dir;
    private final List<File> entries = new ArrayList<>();

    public ChooserDialog(Context context, int themeRes) {
        this.context = new ContextThemeWrapper(context, themeRes);
    }

    public ChooserDialog withResources(int titleRes, int okRes, int cancelRes) {
        this.titleRes = titleRes;
        this.okRes = okRes;
        this.cancelRes = cancelRes;
        return this;
    }

    /** Folder options are not offered by this stand-in. */
    public ChooserDialog withOptionResources(int createDirRes, int deleteRes, int newFolderCancelRes, int newFolderOkRes) {
        return this;
    }

    public ChooserDialog enableOptions(boolean enable) {
        return this;
    }

    /** The list answers the D-pad by itself. */
    public ChooserDialog enableDpad(boolean enable) {
        return this;
    }

    public ChooserDialog disableTitle(boolean disable) {
        disableTitle = disable;
        return this;
    }

    public ChooserDialog titleFollowsDir(boolean follows) {
        titleFollowsDir = follows;
        return this;
    }

    public ChooserDialog displayPath(boolean display) {
        displayPath = display;
        return this;
    }

    public ChooserDialog withFilter(boolean dirOnly, boolean allowHidden, String... suffixes) {
        this.dirOnly = dirOnly;
        this.allowHidden = allowHidden;
        this.suffixes = suffixes;
        return this;
    }

    public ChooserDialog withChosenListener(Result listener) {
        chosenListener = listener;
        return this;
    }

    public ChooserDialog withIcon(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    /** Files are listed with their date in this format. */
    public ChooserDialog withDateFormat(String format) {
        dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        return this;
    }

    public ChooserDialog withOnBackPressedListener(OnBackPressedListener listener) {
        backListener = listener;
        return this;
    }

    public ChooserDialog show() {
        ListView list = new ListView(context);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>());
        if (displayPath) {
            pathView = new TextView(context);
            pathView.setPadding(32, 16, 32, 16);
            list.addHeaderView(pathView, null, false);
        }
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            File f = entries.get(position - list.getHeaderViewsCount());
            if (f.isDirectory()) open(f);
            else choose(f);
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(list)
                .setNegativeButton(cancelRes != 0 ? cancelRes : android.R.string.cancel, null);
        if (dirOnly) builder.setPositiveButton(okRes != 0 ? okRes : android.R.string.ok, (d, w) -> choose(dir));
        if (iconRes != 0) builder.setIcon(iconRes);
        dialog = builder.create();
        dialog.setOnKeyListener((d, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK || backListener == null) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) backListener.onBackPressed(dialog);
            return true;
        });
        open(Environment.getExternalStorageDirectory());
        dialog.show();
        return this;
    }

    /** Up one folder; at the top the dialog closes. */
    public void goBack() {
        File parent = dir == null ? null : dir.getParentFile();
        if (parent != null) open(parent);
        else if (dialog != null) dialog.dismiss();
    }

    private void choose(File file) {
        if (chosenListener != null) chosenListener.onChoosePath(file.getAbsolutePath(), file);
        dialog.dismiss();
    }

    private void open(File folder) {
        dir = folder;
        entries.clear();
        List<String> labels = new ArrayList<>();
        if (folder.getParentFile() != null) {
            entries.add(folder.getParentFile());
            labels.add("..");
        }
        File[] files = folder.listFiles();
        if (files == null) files = new File[0];
        Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        for (File f : files) {
            if (!allowHidden && f.isHidden()) continue;
            if (f.isDirectory()) {
                entries.add(f);
                labels.add(f.getName() + "/");
            }
        }
        for (File f : files) {
            if ((!allowHidden && f.isHidden()) || f.isDirectory() || dirOnly || !matches(f.getName())) continue;
            entries.add(f);
            labels.add(dateFormat == null ? f.getName()
                    : f.getName() + "\n" + dateFormat.format(new Date(f.lastModified())));
        }
        adapter.clear();
        adapter.addAll(labels);
        if (pathView != null) pathView.setText(folder.getAbsolutePath());
        if (!disableTitle) {
            String name = folder.getName().isEmpty() ? folder.getPath() : folder.getName();
            dialog.setTitle(titleFollowsDir || titleRes == 0 ? name : context.getString(titleRes));
        }
    }

    private boolean matches(String name) {
        if (suffixes == null || suffixes.length == 0) return true;
        for (String s : suffixes) {
            if (name.toLowerCase(Locale.ROOT).endsWith("." + s.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }
}
