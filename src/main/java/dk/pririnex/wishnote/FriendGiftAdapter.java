/*
 * Feeds a friend's gift list view from a list held by the caller, one row per gift. getView fills
 * a recycled row with the gift's date, description, image or placeholder, up to five priority
 * stars and a bought marker. The marker's text depends on whether the buyer is the logged-in user
 * held in sMyUserData.
 */
package dk.pririnex.wishnote;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendGiftAdapter extends BaseAdapter
{
    private ArrayList<sSingleGiftData> myGifts;
    private LayoutInflater mInflater;
    private Context context;
    private ProgressBar spinner;
    HelpFunctions HP;

    public FriendGiftAdapter(Context c, ArrayList<sSingleGiftData> data)
    {
        super();
        this.context = c;
        // The caller's list object itself is kept, so the caller's later edits show after
        // updateGiftList.
        this.myGifts = data;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        HP = new HelpFunctions(this.context);
    }
    /**
     * Rebuilds myGifts in place from a copy of itself, keeping the same object, items and order,
     * then makes the list view redraw its rows.
     */
    public void updateGiftList()
    {
        ArrayList<sSingleGiftData> newGiftArray = new ArrayList<>(myGifts);
        myGifts.clear();
        myGifts.addAll(newGiftArray);

        notifyDataSetChanged();
    }
    public  int getCount()
    {
        return myGifts.size();
    }
    public  Object getItem(int position)
    {
        return myGifts.get(position);
    }
    public  long getItemId(int position)
    {
        return position;
    }
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        ViewHolder holder;

        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item__gift, parent, false);
            holder = new ViewHolder();
            // Child views are looked up once per inflated row and kept in the tag; the five star
            // views fill the holder's fixed array.
            holder.myGiftImage = (ImageView) convertView.findViewById(R.id.ListItem__giftImage);
            holder.myDate = (TextView) convertView.findViewById(R.id.ListItem__dateLabel);
            holder.myGiftText = (TextView) convertView.findViewById(R.id.ListItem__giftLabel);
            holder.mySpinner = (ProgressBar) convertView.findViewById(R.id.ListItem__progressBar);
            holder.myPrioStars[0] = (ImageView) convertView.findViewById(R.id.ListItem__prio1);
            holder.myPrioStars[1] = (ImageView) convertView.findViewById(R.id.ListItem__prio2);
            holder.myPrioStars[2] = (ImageView) convertView.findViewById(R.id.ListItem__prio3);
            holder.myPrioStars[3] = (ImageView) convertView.findViewById(R.id.ListItem__prio4);
            holder.myPrioStars[4] = (ImageView) convertView.findViewById(R.id.ListItem__prio5);
            holder.myBoughtCross = (RelativeLayout) convertView.findViewById(R.id.ListItem__boughtGiftLayout);
            holder.myBoughtCrossText = (TextView) convertView.findViewById(R.id.ListItem__boughtCrossText);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        TextView myGiftText            = holder.myGiftText;
        TextView myDate                = holder.myDate;
        ImageView imageForGift         = holder.myGiftImage;
        ProgressBar mySpinner          = holder.mySpinner;
        ImageView[] myPrioStars        = holder.myPrioStars;
        RelativeLayout myBoughtCross   = holder.myBoughtCross;
        TextView myBoughtCrossText     = holder.myBoughtCrossText;

        myDate.setText(myGifts.get(position).getGiftDate());
        myGiftText.setText(myGifts.get(position).getGiftDescription());

        // The spinner follows the gift's loading flag; INVISIBLE keeps its space in the row, so
        // the layout does not shift.
        if(myGifts.get(position).getLoading())
            mySpinner.setVisibility(View.VISIBLE);
        else
            mySpinner.setVisibility(View.INVISIBLE);

        // Gifts without a bitmap get the add-gift placeholder; otherwise the image is passed with
        // the gift-image dimension as both target width and height.
        if(myGifts.get(position).getGiftImage() != null)
        {
            float targetW = context.getResources().getDimension(R.dimen.myGiftTable__giftImageSize);
            float targetH = context.getResources().getDimension(R.dimen.myGiftTable__giftImageSize);

            imageForGift.setImageBitmap(HP.getRoundedCornersWidthHeight(myGifts.get(position).getGiftImage(),5.f,targetW,targetH,true));
        }
        else
        {
            //This means we have no gift image for the gift and it is not under loading.
            imageForGift.setImageResource(R.drawable.image__add_gift);
        }
        // The priority string is parsed as an integer, and a non-numeric value makes parseInt
        // throw NumberFormatException, which is not caught here. A negative value hides every
        // star; otherwise the stars with an index up to the value are shown, so 0 shows one star
        // and 2 shows three.
        if(Integer.parseInt(myGifts.get(position).getGiftPrio()) >= 0)
        {
            // it has a priority.
            for (int i = 0; i < myPrioStars.length; i++)
            {
                if(i <= Integer.parseInt(myGifts.get(position).getGiftPrio()) )
                {
                    myPrioStars[i].setVisibility(View.VISIBLE);
                }
                else
                {
                    myPrioStars[i].setVisibility(View.INVISIBLE);
                }
            }
        }
        else {
            for (int i = 0; i < myPrioStars.length; i++)
            {
                    myPrioStars[i].setVisibility(View.INVISIBLE);
            }
        }
        // A buyer ID that parses to anything but 0 marks the gift as bought. Comparing the ID
        // string with the logged-in user's "ID" picks the text for the user's own purchase or the
        // general bought text.
        if(Integer.parseInt(myGifts.get(position).getGiftBoughtBy())  != 0)
        {
            try {
                JSONObject myData = sMyUserData.getInstance().getUserData();
                if(myGifts.get(position).getGiftBoughtBy().equals(myData.getString("ID")))
                    myBoughtCrossText.setText(context.getResources().getString(R.string.friendGiftTable__boughtTextMe));
                else
                    myBoughtCrossText.setText(context.getResources().getString(R.string.friendGiftTable__boughtTextBought));
                //means that it is bought by someone and therefore show the bought cross
                myBoughtCross.setVisibility(View.VISIBLE);
            } catch (JSONException ex) {
                Log.e("Json ex", ex.toString());
            }
        }
        else {
            // Reset for gifts with no buyer, since a recycled row may still show the cross.
            myBoughtCross.setVisibility(View.GONE);
        }
        return  convertView;
    }

    private static class ViewHolder
    {
        public ImageView myGiftImage;
        public TextView myDate;
        public TextView myGiftText;
        public ProgressBar mySpinner;
        /**
         * Indexes 0 to 4 hold the prio1 to prio5 views.
         */
        public ImageView[] myPrioStars = new ImageView[5];
        public RelativeLayout myBoughtCross;
        public TextView myBoughtCrossText;
    }
}
