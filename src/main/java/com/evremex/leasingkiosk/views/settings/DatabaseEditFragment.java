/*
 * Edits one stored database connection, or creates one when the alias is empty, inside a list kept
 * as a serialized ArrayList<Database> string in the app's private SharedPreferences. The caller
 * sets the four field values and the popup controller through the setters before the fragment is
 * shown, and onCreateView copies them into the form. Save checks that every field is filled and
 * that no other entry already uses the alias, ignoring case. It then replaces the entry whose
 * alias equals the original one, keeps the list sorted by alias, and rewrites the default-database
 * keys when the edited entry was the default. Delete removes the entry and clears those keys, and
 * both actions commit the preferences and pop the back stack.
 */
package com.evremex.leasingkiosk.views.settings;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.database.dataclasses.Database;
import com.evremex.leasingkiosk.util.BackKeyListener;
import com.evremex.leasingkiosk.util.Common;
import com.evremex.leasingkiosk.util.PopupController;
import com.evremex.leasingkiosk.util.SimpleDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Database edit fragment.
 */
public class DatabaseEditFragment extends Fragment implements BackKeyListener {

    /**
     * Used only by the close menu action, which calls it directly, so it must be set through
     * setPopupController before that action can run.
     */
    private PopupController mPopupController;
    /**
     * Original alias of the entry being edited; it is the key used to find the stored entry to
     * replace or delete, and an empty value means a new entry is being created.
     */
    private String mAlias = "";
    private String mServer = "";
    private String mName = "";
    /**
     * Expected to be "SqlServer" or "Oracle" so that onCreateView can preselect the spinner; any
     * other value leaves the spinner on its default position.
     */
    private String mPlatform = "";

    public void setAlias(String alias) {
        mAlias = alias;
    }

    public void setServer(String server) {
        mServer = server;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setPlatform(String platform) {
        mPlatform = platform;
    }

    public void setPopupController(PopupController popupController) {
        mPopupController = popupController;
    }

    /**
     * (non-Javadoc)
     * @see android.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the options menu callbacks below are not invoked, so the close action would
        // not appear.
        setHasOptionsMenu(true);
    }

    /**
     * (non-Javadoc)
     * @see android.app.Fragment#onCreateView(
     *      android.view.LayoutInflater,
     *      android.view.ViewGroup,
     *      android.os.Bundle)
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // Inflated without a parent, so the container argument is ignored and the fragment manager
        // attaches the returned view.
        final View root =
                inflater.inflate(R.layout.fragment_settings_database_edit, null);

        ((TextView) root.findViewById(R.id.lbl_fragment_settings_database_edit_title)).setText(
                getString(mAlias.length() > 0
                ? R.string.header_settings_database_edit
                : R.string.header_settings_database_new));

        final EditText aliasEt =
                (EditText) root.findViewById(R.id.txt_fragment_settings_database_edit_alias);
        aliasEt.setText(mAlias.length() > 0 ? mAlias : "");
        // The clear button for each field is visible only while that field has focus, so exactly
        // one of the three can show at a time.
        aliasEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                root.findViewById(R.id.btn_fragment_settings_database_edit_alias_clear).setVisibility(
                        hasFocus ? View.VISIBLE : View.INVISIBLE);
            }
        });

        final EditText serverEt =
                (EditText) root.findViewById(R.id.txt_fragment_settings_database_edit_server);
        serverEt.setText(mServer.length() > 0 ? mServer : "");
        serverEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                root.findViewById(R.id.btn_fragment_settings_database_edit_server_clear).setVisibility(
                        hasFocus ? View.VISIBLE : View.INVISIBLE);
            }
        });

        final EditText nameEt =
                (EditText) root.findViewById(R.id.txt_fragment_settings_database_edit_name);
        nameEt.setText(mName.length() > 0 ? mName : "");
        nameEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                root.findViewById(R.id.btn_fragment_settings_database_edit_name_clear).setVisibility(
                        hasFocus ? View.VISIBLE : View.INVISIBLE);
            }
        });

        // Each clear button empties only its own field; the saved preferences are untouched until
        // save is pressed.
        root.findViewById(R.id.btn_fragment_settings_database_edit_alias_clear).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        aliasEt.setText("");
                    }
                });

        root.findViewById(R.id.btn_fragment_settings_database_edit_server_clear).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        serverEt.setText("");
                    }
                });

        root.findViewById(R.id.btn_fragment_settings_database_edit_name_clear).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        nameEt.setText("");
                    }
                });

        // The displayed platform names come from a string resource, and the saved platform is the
        // trimmed text at the chosen position, so the order of that array must match the positions
        // used below.
        final String[] platformList =
                getResources().getStringArray(R.array.database_platform);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_spinner_item,
                platformList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        final Spinner platformSpinner =
                (Spinner) root.findViewById(R.id.spinner_fragment_settings_database_edit_platform);
        platformSpinner.setAdapter(adapter);

        // Maps the stored platform to a spinner position, for example "Oracle" selects position 1;
        // the comparison is case-sensitive, so "oracle" matches neither branch.
        if (mPlatform.length() > 0) {
            if (mPlatform.compareTo("SqlServer") == 0) {
                platformSpinner.setSelection(0);
            } else if (mPlatform.compareTo("Oracle") == 0) {
                platformSpinner.setSelection(1);
            }
        }

        root.findViewById(R.id.btn_fragment_settings_database_edit_save).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String alias = aliasEt.getText().toString().trim();
                        String server = serverEt.getText().toString().trim();
                        String name = nameEt.getText().toString().trim();
                        String platform = "";
                        int platformIndex = platformSpinner.getSelectedItemPosition();
                        // Only the first two positions are accepted, so a third array entry or no
                        // selection (position -1) leaves platform empty and fails the check below.
                        if (platformIndex >= 0 && platformIndex < 2) {
                            platform = platformList[platformIndex].trim();
                        }

                        TextView aliasLabel =
                                (TextView) root.findViewById(R.id.lbl_fragment_settings_database_edit_alias);
                        TextView serverLabel =
                                (TextView) root.findViewById(R.id.lbl_fragment_settings_database_edit_server);
                        TextView nameLabel =
                                (TextView) root.findViewById(R.id.lbl_fragment_settings_database_edit_name);
                        TextView platformLabel =
                                (TextView) root.findViewById(R.id.lbl_fragment_settings_database_edit_platform);

                        // Any empty field, after trimming, blocks the save and nothing is written
                        // to preferences.
                        if (alias.length() == 0 ||
                                server.length() == 0 ||
                                name.length() == 0 ||
                                platform.length() == 0) {

                            // The fields are checked from bottom to top so the last requestFocus
                            // wins and focus lands on the topmost empty field; with server and
                            // alias both empty, focus ends on the alias field.
                            if (platform.length() == 0) {
                                platformLabel.setTextColor(Color.RED);
                            }
                            if (name.length() == 0) {
                                nameLabel.setTextColor(Color.RED);
                                nameEt.requestFocus();
                            }
                            if (server.length() == 0) {
                                serverLabel.setTextColor(Color.RED);
                                serverEt.requestFocus();
                            }
                            if (alias.length() == 0) {
                                aliasLabel.setTextColor(Color.RED);
                                aliasEt.requestFocus();
                            }
                        } else {
                            // Labels return to black only here, so a label marked red by a failed
                            // attempt stays red until a save passes the check.
                            Common.hideSoftKeyboard(v);

                            aliasLabel.setTextColor(Color.BLACK);
                            serverLabel.setTextColor(Color.BLACK);
                            nameLabel.setTextColor(Color.BLACK);
                            platformLabel.setTextColor(Color.BLACK);

                            SharedPreferences prefs =
                                    getActivity().getSharedPreferences(
                                            getString(R.string.app_name),
                                            Context.MODE_PRIVATE);
                            // The list and the default alias are re-read on every save rather than
                            // cached, so changes made by the list screen are seen.
                            String serializedString = prefs.getString(getString(R.string.key_database_list), "");
                            String defaultDatabaseAlias =
                                    prefs.getString(getString(R.string.key_default_database_alias), "");
                            Editor editor = prefs.edit();

                            // A null or empty result sends control to the else branch below, which
                            // starts a new list with this entry as its only member and as the
                            // default.
                            ArrayList<Database> databaseList = (ArrayList<Database>) Common.deserialize(serializedString);
                            if (databaseList != null && databaseList.size() > 0) {
                                // index stays -1 when no stored alias equals the original one,
                                // which is the case for a new entry, so nothing is removed before
                                // the add.
                                int index = -1;
                                boolean duplicate = false;
                                boolean setDefaultDatabase = false;

                                for (int iDatabase = 0; iDatabase < databaseList.size(); iDatabase++) {
                                    Database database = databaseList.get(iDatabase);

                                    // This case-sensitive match on the original alias finds the
                                    // entry being edited and notes whether it is the current
                                    // default.
                                    if (database.getAlias().equals(mAlias)) {
                                        index = iDatabase;
                                        if (database.getAlias().equals(defaultDatabaseAlias)) {
                                            setDefaultDatabase = true;
                                        }
                                    }

                                    // Another entry clashes when it equals the new alias ignoring
                                    // case, unless the new alias only changes the case of the
                                    // original one. For example, renaming "Main" to "main" is
                                    // allowed, while creating "MAIN" (original alias "") when
                                    // "Main" exists is a duplicate.
                                    if (database.getAlias().compareToIgnoreCase(alias) == 0 &&
                                            mAlias.compareToIgnoreCase(alias) != 0) {
                                        duplicate = true;
                                        break;
                                    }
                                }

                                // On a duplicate only a dialog is shown: the editor is never
                                // committed and the fragment stays open with the entered values.
                                if (duplicate) {
                                    SimpleDialog.createInformationDialog(
                                            getActivity(),
                                            "Duplicate Alias",
                                            "Please choose a different alias.");
                                } else {
                                    // The old entry is removed and a new one is added, so a rename
                                    // does not leave the old alias behind.
                                    if (index >= 0) {
                                        databaseList.remove(index);
                                    }
                                    Database database = new Database(alias, server, name, platform);
                                    // When the edited entry was the default, the four default keys
                                    // take the new values and a SettingsFragment found under the
                                    // tag "settings", if present, is refreshed with the new alias.
                                    if (setDefaultDatabase) {
                                        editor.putString(getString(R.string.key_default_database_alias), alias);
                                        editor.putString(getString(R.string.key_default_database_name), name);
                                        editor.putString(getString(R.string.key_default_database_server), server);
                                        editor.putString(getString(R.string.key_default_database_platform), platform);

                                        SettingsFragment settingsFragment =
                                                (SettingsFragment) getFragmentManager().findFragmentByTag("settings");
                                        if (settingsFragment != null) {
                                            settingsFragment.updateDatabase(alias);
                                        }
                                    }
                                    databaseList.add(database);
                                    // Sorted by alias ignoring case, the same order
                                    // DatabaseListFragment uses when it picks the first entry as
                                    // default.
                                    Collections.sort(databaseList, new Comparator<Database>() {
                                        @Override
                                        public int compare(Database d1, Database d2) {
                                            return d1.getAlias().compareToIgnoreCase(d2.getAlias());
                                        }
                                    });

                                    editor.putString(getString(R.string.key_database_list), Common.serialize(databaseList));
                                    // commit writes synchronously, so the list screen reads the
                                    // new values when its view is rebuilt after the pop below.
                                    editor.commit();

                                    // Returns to the previous back stack entry, which is the list
                                    // screen when this fragment was opened from
                                    // DatabaseListFragment.showEdit.
                                    getFragmentManager().popBackStackImmediate();
                                }
                            } else {
                                // First entry ever saved: it becomes the default without a
                                // duplicate check, since there is nothing to clash with.
                                ArrayList<Database> alist = new ArrayList<Database>();
                                alist.add(new Database(alias, server, name, platform));
                                editor.putString(getString(R.string.key_default_database_alias), alias);
                                editor.putString(getString(R.string.key_default_database_name), name);
                                editor.putString(getString(R.string.key_default_database_server), server);
                                editor.putString(getString(R.string.key_default_database_platform), platform);

                                editor.putString(
                                        getString(R.string.key_database_list),
                                        Common.serialize(alist));
                                editor.commit();

                                getFragmentManager().popBackStackImmediate();
                            }
                        }
                    }
                });

        View deleteButton = root.findViewById(R.id.btn_fragment_settings_database_edit_delete);
        // Delete is offered only for an existing entry; a new one (empty alias) has nothing stored
        // to remove.
        deleteButton.setVisibility(mAlias.length() == 0 ? View.GONE : View.VISIBLE);
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                Common.hideSoftKeyboard(v);

                // Removal runs only from the confirm button's listener; the cancel button has no
                // listener, so it just closes the dialog.
                SimpleDialog.createWarningDialog(
                        getActivity(),
                        "",
                        getString(R.string.dialog_confirm_remove_database),
                        getString(R.string.delete),
                        getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Preferences are read again when the user confirms, not when the
                                // dialog opens.
                                SharedPreferences prefs =
                                        getActivity().getSharedPreferences(
                                                getString(R.string.app_name),
                                                Context.MODE_PRIVATE);
                                Editor editor = prefs.edit();

                                String serializedString = prefs.getString(getString(R.string.key_database_list), "");
                                ArrayList<Database> databaseList = (ArrayList<Database>) Common.deserialize(serializedString);
                                if (databaseList != null) {
                                    String defaultDatabaseAlias =
                                            prefs.getString(getString(R.string.key_default_database_alias), "");

                                    // Removes the first entry whose alias matches exactly and
                                    // stops at once; the break also avoids continuing the index
                                    // loop after the list has shifted. If that entry was the
                                    // default, the four default keys are set to empty strings.
                                    for (int iDatabase = 0; iDatabase < databaseList.size(); iDatabase++) {
                                        Database database = databaseList.get(iDatabase);

                                        if (database.getAlias().equals(mAlias)) {
                                            databaseList.remove(iDatabase);
                                            if (database.getAlias().equals(defaultDatabaseAlias)) {
                                                editor.putString(getString(R.string.key_default_database_alias), "");
                                                editor.putString(getString(R.string.key_default_database_name), "");
                                                editor.putString(getString(R.string.key_default_database_server), "");
                                                editor.putString(getString(R.string.key_default_database_platform), "");
                                            }
                                            break;
                                        }
                                    }
                                } else {
                                    // When nothing could be read, an empty list is written back,
                                    // so the stored list becomes an empty serialized list.
                                    databaseList = new ArrayList<Database>();
                                }

                                editor.putString(getString(R.string.key_database_list), Common.serialize(databaseList));
                                editor.commit();

                                // The keyboard is hidden again before the pop, after the dialog
                                // has closed.
                                Common.hideSoftKeyboard(v);

                                getFragmentManager().popBackStackImmediate();
                            }
                        },
                        null);
            }
        });

        return root;
    }

    /**
     * <code>BackKeyListener</code> implementation.
     * @see BackKeyListener#onBackPressed
     */
    @Override
    public boolean onBackPressed() {
        // Do nothing.
        return false;
    }

    /**
     * Inherited from <code>Fragment</code>.
     * @see android.app.Fragment#onCreateOptionsMenu(Menu, MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.popup, menu);
    }

    /**
     * Inherited from <code>Fragment</code>.
     * @see android.app.Fragment#onPrepareOptionsMenu(Menu)
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The popup menu is shared with other screens; only the close action is left visible here.
        for (int index = 0; index < menu.size(); index++) {
            if (menu.getItem(index).getItemId() != R.id.action_popup_close) {
                menu.getItem(index).setVisible(false);
            }
        }
    }

    /**
     * Inherited from <code>Fragment</code>.
     * @see android.app.Fragment#onOptionsItemSelected(MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_popup_close:
            // Pops every back stack entry down to and including the one named "settings", closing
            // the whole settings flow, and then hides the popup.
            getFragmentManager().popBackStack(
                    "settings",
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
            mPopupController.hidePopup();
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * (non-Javadoc)
     * @see android.app.Fragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        // getView still returns the view at this point, so the keyboard can be hidden before the
        // view is torn down.
        Common.hideSoftKeyboard(getView());
        super.onDestroyView();
    }
}
