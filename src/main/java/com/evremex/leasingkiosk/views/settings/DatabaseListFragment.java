/*
 * Lists the database entries stored as a serialized list in private SharedPreferences, marks the
 * default with a check image, and lets the user choose a new default or open DatabaseEditFragment
 * to add or edit an entry. Its target fragment must be a SettingsFragment, which it updates
 * whenever the default changes. Each time the view is built it may pick a default itself: when
 * there is exactly one entry, or no default is set, the alias that sorts first becomes the
 * default. Choosing an entry also deletes the rows of several local SQLite tables and clears the
 * saved property and login preferences.
 */
package com.evremex.leasingkiosk.views.settings;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.database.LeasingKioskSQLiteHelper;
import com.evremex.leasingkiosk.database.dataclasses.Database;
import com.evremex.leasingkiosk.util.BackKeyListener;
import com.evremex.leasingkiosk.util.Common;
import com.evremex.leasingkiosk.util.PopupController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DatabaseListFragment extends Fragment implements BackKeyListener {

    private PopupController mPopupController;
    /**
     * Reloaded each time the view is built and compared case-sensitively with each alias to decide
     * which row shows the check image.
     */
    private String mDefaultDatabaseAlias;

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

        final View rootView =
                inflater.inflate(R.layout.fragment_settings_database_list, null);

        SharedPreferences prefs =
                getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        // One editor is shared by the auto-select step below and by every row's click handler.
        final Editor editor = prefs.edit();

        String serializedString = prefs.getString(getString(R.string.key_database_list), "");
        mDefaultDatabaseAlias =
                prefs.getString(getString(R.string.key_default_database_alias), "");

        rootView.findViewById(R.id.btn_fragment_settings_database_list_add).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty values open the edit screen in new-entry mode, with a "new" title and no
                // delete button.
                showEdit("", "", "", "");
            }
        });

        ArrayList<Database> databaseList =
                (ArrayList<Database>) Common.deserialize(serializedString);
        // A null result means no stored list, or one that could not be read; it is treated as
        // empty and no rows are drawn.
        if (databaseList == null) {
            databaseList = new ArrayList<Database>();
        } else if (databaseList.size() == 1 ||
                (databaseList.size() > 0 && mDefaultDatabaseAlias.length() == 0)) {
            // Select the first database by default if there is only one database or no default is set.
            Collections.sort(databaseList, new Comparator<Database>() {
                @Override
                public int compare(Database d1, Database d2) {
                    return d1.getAlias().compareToIgnoreCase(d2.getAlias());
                }
            });

            // Example: a list holding only "Beta" with a default of "Alpha" takes the one-entry
            // branch, and "Beta" becomes the default. Two entries with no default are sorted, and
            // the one that sorts first wins. Lists not taking this branch are drawn in their
            // stored order.
            mDefaultDatabaseAlias = databaseList.get(0).getAlias();
            ((SettingsFragment) getTargetFragment()).updateDatabase(databaseList.get(0).getAlias());

            editor.putString(getString(R.string.key_default_database_alias), databaseList.get(0).getAlias());
            editor.putString(getString(R.string.key_default_database_server), databaseList.get(0).getServer());
            editor.putString(getString(R.string.key_default_database_name), databaseList.get(0).getName());
            editor.putString(getString(R.string.key_default_database_platform), databaseList.get(0).getPlatform());
            editor.commit();
        } else if (databaseList.size() == 0) {
            // No databases left, so clear the selected database.
            ((SettingsFragment) getTargetFragment()).updateDatabase("");
        }

        LayoutInflater li =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout root =
                (LinearLayout) rootView.findViewById(R.id.root_fragment_settings_database_list);
        // Clears any children the layout already holds, so only the rows added below are shown.
        root.removeAllViews();

        for (final Database database : databaseList) {
            final View view = li.inflate(R.layout.list_item_database, null);
            ((TextView) view.findViewById(R.id.lbl_list_item_database_alias)).
                    setText(database.getAlias());
            ((TextView) view.findViewById(R.id.lbl_list_item_database_url)).
                    setText(database.getUrl());
            // Only the row whose alias exactly equals the default shows the check image.
            view.findViewById(R.id.img_list_item_database_check).
                setVisibility(database.getAlias().compareTo(mDefaultDatabaseAlias) == 0
                        ? View.VISIBLE
                        : View.INVISIBLE);
            view.findViewById(R.id.btn_list_item_database_edit).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEdit(
                            database.getAlias(),
                            database.getServer(),
                            database.getName(),
                            database.getPlatform());
                }
            });

            // Choosing a row moves the check image to it, stores it as the default and updates the
            // SettingsFragment. This runs even when the row is already the default, so the data
            // clearing below happens then too.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinearLayout root =
                            (LinearLayout) rootView.findViewById(R.id.root_fragment_settings_database_list);
                    for (int iChild = 0; iChild < root.getChildCount(); iChild++) {
                        root.getChildAt(iChild).
                            findViewById(R.id.img_list_item_database_check).setVisibility(View.INVISIBLE);
                    }
                    v.findViewById(R.id.img_list_item_database_check).setVisibility(View.VISIBLE);

                    editor.putString(getString(R.string.key_default_database_alias), database.getAlias());
                    editor.putString(getString(R.string.key_default_database_server), database.getServer());
                    editor.putString(getString(R.string.key_default_database_name), database.getName());
                    editor.putString(getString(R.string.key_default_database_platform), database.getPlatform());
                    editor.commit();

                    ((SettingsFragment) getTargetFragment()).updateDatabase(database.getAlias());

                    // Deletes every row (a null where clause) of each listed table. If this
                    // throws, the exception is only printed, the default chosen above stays saved,
                    // and the property and login preferences below are not cleared.
                    try {
                        LeasingKioskSQLiteHelper dbhelper = new LeasingKioskSQLiteHelper(getActivity());
                        SQLiteDatabase db = dbhelper.getWritableDatabase();
                        db.delete("agent", null, null);
                        db.delete("property", null, null);
                        db.delete("rentableItemType", null, null);
                        db.delete("source", null, null);
                        db.delete("unitPricing", null, null);
                        db.delete("unit", null, null);
                        db.delete("unitConcession", null, null);
                        db.delete("unitType", null, null);
                        dbhelper.close();

                        SharedPreferences prefs =
                                getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
                        // A new editor that shadows the shared one; it clears the property code
                        // and name and the interface username and password.
                        Editor editor = prefs.edit();
                        editor.putString(getString(R.string.key_default_voyager_property_code), "");
                        editor.putString(getString(R.string.key_default_voyager_property_name), "");
                        editor.putString(getString(R.string.key_interface_username), "");
                        editor.putString(getString(R.string.key_interface_password), "");
                        editor.commit();

                        ((SettingsFragment) getTargetFragment()).updateUsername("");
                        ((SettingsFragment) getTargetFragment()).updateVoyagerProperty("");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Rows are added in list order, which is alphabetical when the auto-select branch
            // sorted the list.
            root.addView(view);
        }

        return rootView;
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
     * Opens the edit screen with the given values and this fragment's popup controller, and passes
     * on this fragment's target. The edit screen replaces the popup container under the tag and
     * back stack name "database_edit", so its popBackStackImmediate returns here and this view is
     * rebuilt.
     */
    private void showEdit(
            String alias,
            String server,
            String name,
            String platform) {

        DatabaseEditFragment fragment = new DatabaseEditFragment();
        fragment.setAlias(alias);
        fragment.setServer(server);
        fragment.setName(name);
        fragment.setPlatform(platform);
        fragment.setPopupController(mPopupController);
        fragment.setTargetFragment(
                DatabaseListFragment.this.getTargetFragment(),
                0);

        FragmentTransaction ft =
                getFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(
                R.id.popup_activity_login,
                fragment,
                "database_edit");
        ft.addToBackStack("database_edit");
        ft.commit();
    }
}
