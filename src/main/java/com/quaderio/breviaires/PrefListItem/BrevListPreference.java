/*
 * Shows a ListPreference whose dialog rows come from a PliAdapter of PlItem objects instead of
 * plain strings. After every change to the items, both entries and entry values are rebuilt from
 * the item names, so they stay in step with the adapter. The selected row is kept in
 * mCurrentPosition: it is recomputed from the stored value when the dialog opens, and written back
 * as the value when the dialog closes with a positive result. A PrefListItemPopulator supplies the
 * fallback index. From Android 4.4 it also backs a neutral button that lists local items, deletes
 * the one tapped and reloads the rows.
 */
package com.quaderio.breviaires.PrefListItem;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Collection;

public class BrevListPreference extends ListPreference
{
    /**
     * Rows shown in the dialog; their names are the only source of the entries and entry values.
     */
    private PliAdapter mPliAdapter;
    /**
     * Replaced by setPrefListItemPopulator. It is read only when the dialog is prepared or its
     * delete button is used, for the default index and for the local items.
     */
    private PrefListItemPopulator mPopulator = new PrefListItemPopulator(PrefListItemPopulator.TYPE.HEADER_BACKGROUND); //by default
    /**
     * Index of the selected row in the adapter. It is -1 when the stored value matches no entry,
     * and getCurrentPosition and onPrepareDialogBuilder then replace it with the populator type's
     * default index.
     */
    private int mCurrentPosition;

    public BrevListPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // One blank item gives the preference a single entry, an empty name, so the entries and
        // values are not null before setAllItems is called; ListPreference refuses to build its
        // dialog with null entries.
        ArrayList<PlItem> emptyList = new ArrayList<>();
        emptyList.add(new PlItem());
        mPliAdapter = new PliAdapter(context,emptyList); // empty placeholder item until the real items are set

        // Runs before updateEntries below, so it sees only entry values given in the layout
        // attributes, if any; with none it yields -1.
        mCurrentPosition = findIndexOfValue(getValue());
        mPliAdapter.setCurrentPosition(mCurrentPosition);
        updateEntries();
   }


    /**
     * Update entries and entry values from adapter items.
     */
    private void updateEntries() {
        // Both arrays take item.name, so a row's label and its stored value are the same string. A
        // null item leaves both slots null, and a null name gets the label "unknown" while its
        // value stays null.
        int itemCount = mPliAdapter.getCount();
        CharSequence[] entries = new CharSequence[itemCount];
        CharSequence[] entryValues = new CharSequence[itemCount];
        for (int index = 0; index < itemCount; index++) {
            PlItem item = mPliAdapter.getItem(index);
            if (item != null) {
                entries[index] = item.name;
                if (entries[index] == null) {
                    entries[index] = "unknown";
                }
                entryValues[index] = item.name;
            }
        }
        setEntries(entries);
        setEntryValues(entryValues);
    }


    /**
     * Get the current position of items.
     *
     * @return Current position of item.
     */
    public int getCurrentPosition()
    {
        // Replacing -1 here also stores the default, so later calls return it without checking the
        // value again.
        if(mCurrentPosition<0) {
            mCurrentPosition = mPopulator.type.default_index;
        }
        return mCurrentPosition;
    }

    /**
     * Set the populator type before calling setAllItems.
     */
    public void setPrefListItemPopulator(PrefListItemPopulator.TYPE type)
    {
        // The new populator only changes the default index and the delete dialog; the current
        // items and entries are left as they are.
        mPopulator = new PrefListItemPopulator(type);
    }

    /**
     * Set items to display in list preference.
     *
     * @param items  Items to display.
     */
    public void setAllItems(Collection<PlItem> items)
    {
        // Clearing first makes the new items replace the rows instead of being appended; the
        // entries are rebuilt once, after the whole collection is added.
        clearItems();
        mPliAdapter.addAll(items);
        updateEntries();
    }

    /**
     * add item to display in list preference.
     *
     * @param item  Item to add.
     */
    public void addItem(PlItem item)
    {
        mPliAdapter.add(item);
        updateEntries();
    }

    /**
     * Clear items of adapter.
     */
    public void clearItems()
    {
        // Entries and entry values are not rebuilt here, so they keep the old names until
        // setAllItems or addItem runs.
        mPliAdapter.clear();
    }


    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        // The super call needs non-null entries and values and installs its own list, which the
        // setSingleChoiceItems call at the end replaces with the adapter.
        super.onPrepareDialogBuilder(builder);

        // Recomputed from the stored value each time the dialog opens, because the items may have
        // been replaced since the last selection; a value now found at row 4 checks row 4.
        mCurrentPosition = findIndexOfValue(getValue());
        if(mCurrentPosition<0) {
            mCurrentPosition = mPopulator.type.default_index;
        }

        mPliAdapter.setCurrentPosition(mCurrentPosition);

        // Neutral button to delete local images, from Android 4.4
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            DialogInterface.OnClickListener neutralButtonClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                    alert.setTitle("Cliquer sur l'images pour supprimer de l'application");
                    final ArrayList<PlItem> localItems = mPopulator.getLocalItems(getContext());
                    // With no local items, the neutral button shows no second dialog and changes
                    // nothing.
                    if (!localItems.isEmpty()) {
                        final PliAdapter adapter = new PliAdapter(getContext(), localItems);
                        alert.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface listDialog, int position) {
                                PlItem item = adapter.getItem(position);
                                if (item != null) {
                                    mPopulator.deleteLocalItem(getContext(),item);
                                    // After a deletion the rows are reloaded from the populator's
                                    // full list rather than by removing one row.
                                    mPliAdapter.clear();
                                    mPliAdapter.addAll(mPopulator.getHibItems(getContext()));
                                    // Rows after the deleted one move up, so a selection still
                                    // listed is found again by its value.
                                    updateEntries();
                                    int keptPosition = findIndexOfValue(getValue());
                                    if(keptPosition >= 0)
                                        mCurrentPosition = keptPosition;
                                    // A position past the end falls back to row 0 for this check.
                                    // If the row found is the add-image item, the selection moves
                                    // to the populator type's default index instead.
                                    PlItem checkedItem = mPliAdapter.getItem(mCurrentPosition < mPliAdapter.getCount() ? mCurrentPosition : 0);
                                    if(checkedItem!= null && checkedItem.type == PlItem.PLITYPE.ADD_LOCAL)
                                        mCurrentPosition = mPopulator.type.default_index;
                                    mPliAdapter.setCurrentPosition(mCurrentPosition);
                                    updateEntries();
                                    // Saves the resulting selection as the value right away,
                                    // through the change listener.
                                    updatemCurrentValue();
                                }
                                listDialog.dismiss();
                            }

                        });

                        AlertDialog mAlertDialog = alert.create();
                        mAlertDialog.show();
                    }
                }
            };
            builder.setNeutralButton("Supprimer", neutralButtonClickListener);
        }

        // Checks the row at mCurrentPosition. A tap stores that row, and calling onClick with
        // BUTTON_POSITIVE makes DialogPreference treat the close as positive, so dismiss leads to
        // onDialogClosed(true) and the value is saved.
        builder.setSingleChoiceItems(mPliAdapter, mCurrentPosition, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog , int which) {
                        mCurrentPosition = which;
                        BrevListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        dialog.dismiss();
                    }
                });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Only a positive close saves; cancelling or the neutral button leaves the value as it
        // was.
        if(positiveResult) {
            updatemCurrentValue();
        }
    }

    /**
     * Set current value according to the selected value from item list.
     */
    protected void updatemCurrentValue()
    {
        CharSequence[] entryValues = getEntryValues();
        // A position outside the entry values, such as -1, is ignored, and a change listener that
        // returns false also keeps the old value.
        if(entryValues!=null && mCurrentPosition>=0 && mCurrentPosition<entryValues.length) {
            String value = entryValues[mCurrentPosition].toString();
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    /**
     * Get the value index according to the specified value string.
     *
     * @param value Specified value as the flag.
     * @return The specified value index.
     */
    @Override
    public int findIndexOfValue(String value)
    {
        CharSequence[] entryValues = getEntryValues();
        if (value != null && entryValues != null) {
            // Scanning from the end makes the last of several equal values win: with values a, b,
            // a, the value a gives 2. A null value or missing entry values give -1.
            for (int i = entryValues.length - 1; i >= 0; i--) {
                if (entryValues[i].equals(value)) {
                    return i;
                }
            }
        }
        return -1;
    }

}
