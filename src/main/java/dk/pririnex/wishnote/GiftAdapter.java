/*
 * Feeds a list view with one row per gift, taken from a list it shares with its creator. Each row
 * shows the gift's date, description, a loading spinner, a picture and up to five priority stars.
 * Rows are inflated once and then reused: each row's child views are looked up a single time and
 * kept in a holder stored as the view's tag. When the shared list changes, updateGiftList makes
 * the list view redraw from it.
 */
package dk.pririnex.wishnote;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class GiftAdapter extends BaseAdapter {
	private Context context;
    private LayoutInflater mInflater;
    private ArrayList<sSingleGiftData> myGifts;
    private ProgressBar spinner;

    HelpFunctions HP;
	
    /**
     * Keeps a reference to the caller's list rather than a copy, so changes made through that list
     * show up here once updateGiftList or notifyDataSetChanged runs.
     */
    public GiftAdapter(Context ctx, ArrayList<sSingleGiftData> myGiftsInput) {
    	this.context        = ctx;
    	this.myGifts        = myGiftsInput;
        this.mInflater      = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        HP = new HelpFunctions(this.context);
    }

	public void updateGiftList() {
		// The copy is taken before the clear; in the other order addAll would add nothing and the
		// list would end empty. The list ends with the same items in the same order, and the
		// notify call makes the list view rebuild its rows.
		ArrayList<sSingleGiftData> newGiftArray = new ArrayList<sSingleGiftData>(myGifts);
		myGifts.clear();
		myGifts.addAll(newGiftArray);
		notifyDataSetChanged();
	}
	
    public int getCount() {
        return myGifts.size();
    }

    public Object getItem(int position) {
        return myGifts.get(position);
    }

    /**
     * Ids are just positions, so an item's id shifts when items before it are inserted or removed.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {	
    	
        TextView myGiftText;
        TextView myDate;
        ImageView myGiftImage;
        ProgressBar mySpinner;
        ImageView[] myPrioStars;

    	ViewHolder holder;
    	
        // A null convertView means there is no row to recycle, so one is inflated and its children
        // are cached in a holder. Otherwise the holder saved in the tag gives them back without
        // another findViewById.
        if (convertView == null) {
        	convertView = mInflater.inflate(R.layout.list_item__gift, parent,false);

        	holder = new ViewHolder();
        	
        	holder.myGiftImage = (ImageView)convertView.findViewById(R.id.ListItem__giftImage);
        	holder.myDate = (TextView)convertView.findViewById(R.id.ListItem__dateLabel);
        	holder.myGiftText = (TextView)convertView.findViewById(R.id.ListItem__giftLabel);
        	holder.mySpinner = (ProgressBar)convertView.findViewById(R.id.ListItem__progressBar);
        	holder.myPrioStars[0] = (ImageView)convertView.findViewById(R.id.ListItem__prio1);
        	holder.myPrioStars[1] = (ImageView)convertView.findViewById(R.id.ListItem__prio2);
        	holder.myPrioStars[2] = (ImageView)convertView.findViewById(R.id.ListItem__prio3);
        	holder.myPrioStars[3] = (ImageView)convertView.findViewById(R.id.ListItem__prio4);
        	holder.myPrioStars[4] = (ImageView)convertView.findViewById(R.id.ListItem__prio5);
        	
        	convertView.setTag(holder);
        } else {
        	holder = (ViewHolder) convertView.getTag();
        }

        /* Update fields */
        myGiftText = holder.myGiftText;
        myDate = holder.myDate;
        myGiftImage = holder.myGiftImage;
        mySpinner = holder.mySpinner;
        myPrioStars = holder.myPrioStars;

    	myDate.setText(myGifts.get(position).getGiftDate());
    	myGiftText.setText(myGifts.get(position).getGiftDescription());

    	// INVISIBLE rather than GONE keeps the spinner's space, so the row layout stays the same
    	// whether or not the gift is loading.
    	if(myGifts.get(position).getLoading() == true) {
    		mySpinner.setVisibility(View.VISIBLE);
    	} else {
    		mySpinner.setVisibility(View.INVISIBLE);
    	}

    	// A gift without a picture gets the add-gift drawable. Setting an image in both branches
    	// also replaces any picture left on a recycled row.
    	if(myGifts.get(position).getGiftImage() != null)
    	{
            float imageWidth = context.getResources().getDimension(R.dimen.myGiftTable__giftImageSize);
            float imageHeight = context.getResources().getDimension(R.dimen.myGiftTable__giftImageSize);

            // The corner radius is a fifth of the width. Width and height come from the same
            // dimension, so the image is square.
            myGiftImage.setImageBitmap(HP.getRoundedCornersWidthHeight(myGifts.get(position).getGiftImage(), 5, imageWidth, imageHeight, true));
    	}
    	else
    	{
    		myGiftImage.setImageResource(R.drawable.image__add_gift);
    	}


        /* Set stars */
        if (Integer.parseInt(myGifts.get(position).getGiftPrio()) >= 0) {
            for(int star = 0; star < myPrioStars.length; star++) {
                if (star <= Integer.parseInt(myGifts.get(position).getGiftPrio())) {
                    myPrioStars[star].setVisibility(View.VISIBLE);
                } else {
                    myPrioStars[star].setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // A negative priority hides every star.
            for(int star = 0; star < myPrioStars.length; star++) {
                myPrioStars[star].setVisibility(View.INVISIBLE);
            }
        }
        
    	return convertView;
    }
    
    /**
     * Holds a row's child views so they are looked up only when the row is inflated. The star
     * array has exactly five slots, one for each star view filled in getView.
     */
    private static class ViewHolder {
    	public TextView myGiftText;
    	public TextView myDate;
    	public ImageView myGiftImage;
    	public ProgressBar mySpinner;
    	public ImageView[] myPrioStars = new ImageView[5];
    }
}
