package com.quaderio.breviaires;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.quaderio.breviaires.fragments.TabFragment;
import com.quaderio.breviaires.office.Office;

import java.util.Collection;
import java.util.HashSet;

/**
 * Pager adapter with one tab per Office.TYPE. It remembers every tab it holds, created or restored,
 * so that a new office can be pushed into tabs that already exist.
 */
public class BrevPagerAdapter extends FragmentStatePagerAdapter
{
    private Office office;
    /**
     * instantiateItem adds each tab it hands to the pager, restored ones included, and destroyItem
     * removes it.
     */
    private Collection<TabFragment> fragments;

    public BrevPagerAdapter(@NonNull FragmentManager fm,Office office)
    {
        super(fm);
        fragments = new HashSet<>();
        this.office = office;
    }

    public void setOffice(Office office)
    {
        this.office = office;
        // A null office leaves the existing tabs showing their current text.
        if(office != null)
            for(TabFragment tabFragment : fragments)
                tabFragment.updateContent(office);

    }

    @Override
    public @NonNull
    Fragment getItem(int position)
    {
        TabFragment fragement = new TabFragment();
        // The position is matched against each type's getValue(), not its ordinal. If no type has
        // that value, the fragment gets no arguments.
        for(Office.TYPE ty: Office.TYPE.values()) {
            if(ty.getValue() == position) {
                Bundle bundle = new Bundle();
                // With no office yet, the bundle carries only "Index" and no "Text".
                if(office != null)
                    bundle.putString("Text", office.getFormatedTextString(ty));
                bundle.putInt("Index", ty.getValue());
                fragement.setArguments(bundle);
                fragments.add(fragement);
                break;
            }
        }
        return fragement;
    }

    @Override
    public @NonNull
    Object instantiateItem(@NonNull ViewGroup container, int position)
    {
        Object item = super.instantiateItem(container, position);
        fragments.add((TabFragment) item);
        return item;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object)
    {
        fragments.remove(object);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return Office.TYPE.values().length;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader)
    {
        // An IllegalStateException thrown while restoring the state is ignored
        try {
            super.restoreState(state, loader);
        }
        catch (IllegalStateException e)
        {
            System.out.println("Catch the IllegalStateException in FragmentPagerAdapter.restoreUpdate");
        }
    }

    //This Catch the NullPointerException thrown by the super method to avoid crash
    @Override
    public void finishUpdate(@NonNull ViewGroup container)
    {
        try {
        super.finishUpdate(container);
        } catch (NullPointerException e)
        {
            System.out.println("Catch the NullPointerException in FragmentPagerAdapter.finishUpdate");
        }
    }
    

}
