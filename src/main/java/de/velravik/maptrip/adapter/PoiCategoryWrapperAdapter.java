/*
 * Shows PoiCategoryWrapper items in the same row layout and with the same click handling as
 * PoiCategoryListAdapter, and reuses that class's PoiListMode. In CHECKBOX_ALL mode the count
 * gains one row, and getView shifts positions down by one so that row 0 is the "all" entry. A row
 * counts as having subcategories when getChildren() is not null. Its checkbox follows the
 * wrapper's isVisible flag, unless CHECKBOX_LISTENER_CHECK hands that decision to the listener.
 * Every tap is forwarded to a PoiCategoryWrapperAdapterListener, and the adapter keeps the
 * caller's list object.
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
import de.velravik.maptrip.apihelper.poiwrapper.PoiCategoryWrapper;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.util.Log;

import java.util.List;

public class PoiCategoryWrapperAdapter extends BaseAdapter
{
  
      /**
       * Listener interface which allows to be informed users input and gives 
       * access to application specific data to trigger UI changes.
       */
      public interface PoiCategoryWrapperAdapterListener
      {
        
          /**
           * Gets if called if the user checks or unchecks the passed PoiCategory.
           * @param adapter calling adapter  
           * @param isChecked true if on all item/category is checked, false otherwise  
           * @param catList Category list
           */
          void onAllItemsChecked(PoiCategoryWrapperAdapter adapter, boolean isChecked, List<PoiCategoryWrapper> catList);
          
          /**
           * Get called if the the user checks or unchecks the passed PoiCategory.
           * @param category Category which was checked or unchecked   
           * @param hasSubCategory true if subCategory is available, false otherwise 
           * @param isChecked true if the checkbox is now marked / checked, false if unchecked
           */
          void onCheckBoxClicked(PoiCategoryWrapper category, boolean hasSubCategory, boolean isChecked);
          
          /**
           * Gets if called if the user clicks on the subCategory button of the passed PoiCategory.
           * @param category Category whose subCategory button was clicked
           */
          void onSubCategoryClicked(PoiCategoryWrapper category);
          
          /**
           * Gets if called by the adapter to get the checkbox status.
           * @param category Category to check.
           * @return True if the checkbox flag of the cat should be set, false if not.
           */
          boolean onIsCheckboxChecked(PoiCategoryWrapper category);
          
      }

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
    
	public void removeCategory(String startsWith)
	{
		notifyDataSetChanged();
	}

	private Context context;

    private List<PoiCategoryWrapper> itemList;
    
    private PoiCategoryWrapperAdapterListener listener;

    private PoiCategoryListAdapter.PoiListMode listMode = PoiCategoryListAdapter.PoiListMode.NO_CHECKBOX;
    
    /**
     * Checked state of the "all" row. It is updated both by allItemChecked and by a direct tap on
     * that row.
     */
    private boolean allItemChecked = false;
    
    /**
     * Passed with each row position to ResourceManager. A result of -1 keeps the layout's default
     * background.
     */
    private int backgroundId = -1;

    public PoiCategoryWrapperAdapter(Context c,
                                  List<PoiCategoryWrapper> categories, PoiCategoryListAdapter.PoiListMode listMode,
                                  PoiCategoryWrapperAdapterListener listener)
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
     * Redraws only when the flag actually changes, so callers may set the same value again without
     * cost.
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
     * One extra slot for the "all" row in CHECKBOX_ALL mode; for example, 4 wrappers give 5 rows.
     */
    public int getCount()
    {
        int len = itemList.size();
        if (listMode == PoiCategoryListAdapter.PoiListMode.CHECKBOX_ALL)
        {
            len++;
        }
        return len;
    }

    /**
     * Indexes the wrapper list directly. getView has already subtracted one in CHECKBOX_ALL mode,
     * because row 0 has no wrapper behind it.
     */
    @Override
    public PoiCategoryWrapper getItem(int position)
    {
        return itemList.get(position);
    }

    public long getItemId(int position)
    {
        return position;
    }

    /**
     * A fresh row is inflated on every call and convertView is ignored, so listeners bound to one
     * wrapper never stay on a row reused for another.
     */
    public View getView(final int pos, View convertView, ViewGroup parent)
    {
        int position = pos;
        boolean allEntry = false;
        
        // Example: pos 0 becomes position -1 and the "all" row; pos 2 shows the wrapper at index
        // 1.
        if (listMode == PoiCategoryListAdapter.PoiListMode.CHECKBOX_ALL)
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
        // The shifted position is used here, so in CHECKBOX_ALL mode the "all" row asks
        // ResourceManager about position -1.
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
        
        // A tap on the "all" checkbox stores the new state before the listener receives the full
        // wrapper list, so later redraws show what the user chose. The subcategory button turns
        // INVISIBLE to keep its space, while the icon is removed with GONE.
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
                    listener.onAllItemsChecked(PoiCategoryWrapperAdapter.this, isChecked, itemList);
                }
            });
            subCategoryButton.setVisibility(View.INVISIBLE);
            categoryIcon.setVisibility(View.GONE);
        }
        else
        {
        	final PoiCategoryWrapper cat = getItem(position);
        	// Only a null children value counts as having no subcategories, so a non-null value,
        	// even one holding no entries, still wires the subcategory button.
        	final boolean hasSubCategory = cat.getChildren() != null;
        	checkBox.setOnClickListener(new View.OnClickListener()
        	{
        		@Override
        		public void onClick(View v)
        		{
        			final boolean isChecked = ((CheckBox) v).isChecked();
        			listener.onCheckBoxClicked(cat, hasSubCategory, isChecked);
        		}
        	});

            // Tapping the text or the icon flips the checkbox by hand and reports the result, so
            // the whole row behaves like the checkbox. This is not wired in NO_CHECKBOX mode,
            // where the checkbox is hidden.
            if(listMode != PoiCategoryListAdapter.PoiListMode.NO_CHECKBOX)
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
            
            if(listMode != PoiCategoryListAdapter.PoiListMode.NO_CHECKBOX && categoryIcon != null)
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
            
            if(listMode == PoiCategoryListAdapter.PoiListMode.CHECKBOX_LISTENER_CHECK)
            {
                checkBox.setChecked(listener.onIsCheckboxChecked(cat));
            }
            else
            {
                // The box is checked exactly when the wrapper reports itself visible.
                boolean isDisabled = !cat.isVisible();
                checkBox.setChecked(!isDisabled);
                Log.i("PoiCategoryListAdapter", String.valueOf(!isDisabled));
            }
        	// The icon is loaded from the URI the wrapper builds for this context.
        	categoryIcon.setImageURI(cat.getImageUri(context));
        	categoryText.setText(cat.getName());

        	// The subcategory button is wired only for wrappers with children. Otherwise it is
        	// made INVISIBLE so the row layout keeps its width.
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
}
