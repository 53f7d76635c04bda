/*
 * Supplies a list view with one row per PoiCategory, optionally preceded by an "all" row, and
 * passes checkbox, text, icon and subcategory taps to a PoiCategoryAdapterListener. getCount adds
 * one slot in CHECKBOX_ALL mode, and getView subtracts one from the row position, so row 0 becomes
 * the "all" row and row n shows list item n-1. A category row's checkbox state comes from the
 * listener in CHECKBOX_LISTENER_CHECK mode; in every other mode it comes from MapviewerHelper's
 * recursive disabled check. The adapter keeps the caller's list object itself, so removeCategory
 * changes that same list. allItemChecked redraws only when the flag really changes.
 */
package de.velravik.maptrip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.maptrip.apihelper.MapviewerHelper;
import de.velravik.maptrip.apihelper.PoiCategoryHelper;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.util.Log;

import java.util.Iterator;
import java.util.List;

public class PoiCategoryListAdapter extends BaseAdapter
{
		
    /**
     * Listener interface which allows to be informed users input and gives 
     * access to application specific data to trigger UI changes.
     */
    public interface PoiCategoryAdapterListener
    {
      
        /**
         * Gets if called if the user checks or unchecks the passed PoiCategory.
         * @param adapter calling adapter  
         * @param isChecked true if on all item/category is checked, false otherwise  
         * @param catList Category list
         */
        void onAllItemsChecked(PoiCategoryListAdapter adapter, boolean isChecked, List<PoiCategory> catList);
        
        /**
         * Get called if the the user checks or unchecks the passed PoiCategory.
         * @param category Category which was checked or unchecked   
         * @param hasSubCategory true if subCategory is available, false otherwise 
         * @param isChecked true if the checkbox is now marked / checked, false if unchecked
         */
        void onCheckBoxClicked(PoiCategory category, boolean hasSubCategory, boolean isChecked);
        
        /**
         * Gets if called if the user clicks on the subCategory button of the passed PoiCategory.
         * @param category Category whose subCategory button was clicked
         */
        void onSubCategoryClicked(PoiCategory category);
        
        /**
         * Gets if called by the adapter to get the checkbox status.
         * @param category Category to check.
         * @return True if the checkbox flag of the cat should be set, false if not.
         */
        boolean onIsCheckboxChecked(PoiCategory category);
        
    }

    /**
     * Returns true if the category's own type id string starts with the prefix, or if any
     * descendant's does, searching depth first. For example, a parent whose id does not match
     * still counts when one of its grandchildren matches.
     */
    private static boolean isCategory(PoiCategory cat, String startsWith)
    {
    	if(cat.getTypeIdStr().startsWith(startsWith))
    	{
    		return true;
    	}
    	if(cat.hasSubCategories())
    	{
    		for(PoiCategory strCat : cat.getSubCategories())
    		{
    			if(isCategory(strCat, startsWith))
    			{
    				return true;
    			}
    		}
    	}
    	return false;
    }
    
	/**
	 * Removes the first top-level category that matches the prefix, either directly or through one
	 * of its descendants, and then redraws. At most one entry is removed per call, and the redraw
	 * happens even when nothing matched.
	 */
	public void removeCategory(String startsWith)
	{
		PoiCategory cat;
		for(Iterator<PoiCategory> iterator = itemList.iterator(); iterator.hasNext();)
		{
			cat = iterator.next();
			if(isCategory(cat, startsWith))
			{
				itemList.remove(cat);
				// The loop must stop here because the item was removed through the list and not
				// through the iterator, so the iterator must not be advanced again.
				break;
			}
		}
		notifyDataSetChanged();
	}

	private Context context;

    private List<PoiCategory> itemList;
    
    private PoiCategoryAdapterListener listener;

    /**
     * This is only a default; the constructor always overwrites it with the mode passed in.
     */
    private PoiListMode listMode = PoiListMode.NO_CHECKBOX;
    
    /**
     * Checked state of the "all" row. It is set both by allItemChecked and by a tap on that row's
     * checkbox.
     */
    private boolean allItemChecked = false;
    
    /**
     * Passed with each row position to ResourceManager to choose a row background. A result of -1
     * from ResourceManager leaves the layout's own background in place.
     */
    private int backgroundId = -1;

    public PoiCategoryListAdapter(Context c,
                                  List<PoiCategory> categories, PoiListMode listMode,
                                  PoiCategoryAdapterListener listener)
    {
        context = c;
        itemList = categories;
        this.listener = listener;
        this.listMode = listMode;
    }
    
    public void setBackgroundId(int nr)
    {
	    this.backgroundId = nr;
    }

    /**
     * Skips the redraw when the new value equals the current one, so repeated calls with the same
     * value cost nothing.
     */
    public void allItemChecked(boolean isSet)
    {
        if (isSet != this.allItemChecked)
        {
            this.allItemChecked = isSet;
            notifyDataSetChanged();
        }
    }    

    /**
     * In CHECKBOX_ALL mode one extra row is counted for the "all" entry; for example, 5 categories
     * give 6 rows.
     */
    public int getCount()
    {
        int len = itemList.size();
        if (listMode == PoiListMode.CHECKBOX_ALL)
        {
            len++;
        }
        return len;
    }

    /**
     * Takes a raw index into the category list, not an adapter row. In CHECKBOX_ALL mode getView
     * subtracts one before calling this, because row 0 has no category behind it.
     */
    @Override
    public PoiCategory getItem(int position)
    {
        return itemList.get(position);
    }

    public long getItemId(int position)
    {
        return position;
    }

    /**
     * A new row is inflated on every call and convertView is never reused, so click listeners from
     * an earlier binding are never carried over to another category.
     */
    public View getView(final int pos, View convertView, ViewGroup parent)
    {
        int position = pos;
        boolean allEntry = false;
        
        // Example: pos 0 gives position -1 and marks the "all" row; pos 3 shows the category at
        // index 2.
        if (listMode == PoiListMode.CHECKBOX_ALL)
        {
            position--;
            allEntry = (pos == 0);
        }
        
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                
        final View view = inflater.inflate(R.layout.poi_category_list_item, null);

        final CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkbox);
        final TextView categoryText = (TextView)view.findViewById(R.id.text);
        final ImageView subCategoryButton = (ImageView)view.findViewById(R.id.subcat);
        final ImageView categoryIcon = (ImageView)view.findViewById(R.id.icon);
        // The background is chosen with the shifted position, so in CHECKBOX_ALL mode the "all"
        // row asks for position -1.
        int listBackgroundId = ResourceManager.Instance().getListBackgroundDrawableRes(backgroundId, position); 
        if(listBackgroundId != -1)
        {
        	view.setBackgroundResource(listBackgroundId); 
        }
        
        switch(listMode)
        {
	        case CHECKBOX_ALL:
	        case CHECKBOX_LISTENER_CHECK:
	        case CHECKBOX:
	        {
	        	checkBox.setVisibility(View.VISIBLE);
	        	break;
	        }
	        case NO_CHECKBOX:
	        {
	        	checkBox.setVisibility(View.GONE);
	        	break;
	        }
        }
        
        // In the "all" row, a tap stores the new state in allItemChecked before the listener
        // receives the whole list, so later redraws show that state. The subcategory button is
        // made INVISIBLE so it still takes up its space, while the icon is made GONE.
        if(allEntry)
        {
            checkBox.setChecked(allItemChecked);
            categoryText.setText(context.getResources().getString(R.string.all));
            checkBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    boolean isChecked = ((CheckBox) v).isChecked();
                    allItemChecked = isChecked;
                    listener.onAllItemsChecked(PoiCategoryListAdapter.this, isChecked, itemList);
                }
            });
            subCategoryButton.setVisibility(View.INVISIBLE);
            categoryIcon.setVisibility(View.GONE);
        }
        else
        {
        	final PoiCategory cat = getItem(position);
        	// Computed once and captured by the click handlers below, so each report for this row
        	// carries the same value.
        	final boolean hasSubCategory = cat.hasSubCategories();
        	checkBox.setOnClickListener(new View.OnClickListener()
        	{
        		@Override
        		public void onClick(View v)
        		{
        			final boolean isChecked = ((CheckBox) v).isChecked();
        			listener.onCheckBoxClicked(cat, hasSubCategory, isChecked);
        		}
        	});

            // A tap on the text or on the icon flips the checkbox by hand and reports the new
            // state, so the whole row acts as the checkbox. This is skipped in NO_CHECKBOX mode,
            // where the checkbox is hidden.
            if(listMode != PoiListMode.NO_CHECKBOX)
            {
	        	categoryText.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						final boolean isChecked = !checkBox.isChecked();
						checkBox.setChecked(isChecked);
						listener.onCheckBoxClicked(cat, hasSubCategory, isChecked);
					}
				});
            }
            
            if(listMode != PoiListMode.NO_CHECKBOX && categoryIcon != null)
            {
            	categoryIcon.setOnClickListener(new View.OnClickListener()
            	{
            		@Override
            		public void onClick(View v)
            		{
            			final boolean isChecked = !checkBox.isChecked();
            			checkBox.setChecked(isChecked);
            			listener.onCheckBoxClicked(cat, hasSubCategory, isChecked);
            		}
            	});
            }
            
            if(listMode == PoiListMode.CHECKBOX_LISTENER_CHECK)
            {
                checkBox.setChecked(listener.onIsCheckboxChecked(cat));
            }
            else
            {
                // The checkbox is checked exactly when MapviewerHelper.isCategoryRecursiveDisabled
                // returns false for this category.
                boolean isDisabled = MapviewerHelper.isCategoryRecursiveDisabled(cat);
                checkBox.setChecked(!isDisabled);
                Log.i("PoiCategoryListAdapter", String.valueOf(!isDisabled));
            }
        	categoryIcon.setImageDrawable(PoiCategoryHelper.getPoiCategoryIcon(context, cat));
        	categoryText.setText(PoiCategoryHelper.getPoiCategoryName(cat));

        	// The subcategory button is wired only when the category has children. Otherwise it is
        	// made INVISIBLE, so the row layout keeps its width.
        	if(hasSubCategory)
        	{
        		subCategoryButton.setOnClickListener(new View.OnClickListener()
        		{
        			@Override
        			public void onClick(View v)
        			{
        				listener.onSubCategoryClicked(cat);
        			}
        		});
        	}
        	else
        	{
        		subCategoryButton.setVisibility(View.INVISIBLE);
        	}
        }
                
        return view;
    }

    /**
     * NO_CHECKBOX hides the checkboxes. CHECKBOX shows them. CHECKBOX_ALL also adds a leading
     * "all" row. CHECKBOX_LISTENER_CHECK asks the listener for each row's checked state.
     */
    public enum PoiListMode
    {
        NO_CHECKBOX,
        CHECKBOX,
        CHECKBOX_ALL,
        CHECKBOX_LISTENER_CHECK,
    }
}
