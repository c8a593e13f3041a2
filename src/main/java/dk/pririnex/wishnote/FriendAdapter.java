/*
 * Feeds a friends list view from two lists held by the caller: pending friend requests fill the
 * first rows and accepted friends follow. getCount adds the two sizes, and getItem and getView map
 * a row position onto the right list. Request rows are drawn with accept and deny buttons and with
 * a separator under the last one. Rows are recycled through a ViewHolder tag, so getView resets
 * the visibility and enabled state it changes. The linkedList flag turns the request rows into a
 * deny-only form without the separator.
 */
package dk.pririnex.wishnote;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class FriendAdapter extends BaseAdapter
{
    /**
     * Both lists are the caller's own objects, not copies, so the caller's changes show after
     * updateFriendList or any notifyDataSetChanged.
     */
    private ArrayList<sSingleFriendData> myFriends;
    private ArrayList<sSingleFriendData> myRequesterFriends;
    private LayoutInflater mInflater;
    private Context context;
    private ProgressBar spinner;
    HelpFunctions HP;

    private boolean myLinkedList;

    public FriendAdapter(Context c, ArrayList<sSingleFriendData> friendData, ArrayList<sSingleFriendData> requestData,boolean linkedList)
    {
        this.context = c;
        this.myFriends = friendData;
        myRequesterFriends = requestData;
        myLinkedList = linkedList;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        HP = new HelpFunctions(this.context);
    }
    /**
     * Rebuilds myFriends in place from a copy of itself, keeping the same object, items and order,
     * then makes the list view redraw its rows.
     */
    public void updateFriendList()
    {
        ArrayList<sSingleFriendData> newFriendArray = new ArrayList<>(myFriends);
        myFriends.clear();
        myFriends.addAll(newFriendArray);

        notifyDataSetChanged();
    }
    public  int getCount()
    {
        return myFriends.size() + myRequesterFriends.size();
    }
    public  Object getItem(int position)
    {
        // Positions below the requester count index the request list, and later positions are
        // shifted down by that count. With 2 requesters and 3 friends, position 1 is the second
        // requester and position 3 is friends index 1.
        if(position < myRequesterFriends.size())
            return myRequesterFriends.get(position);
        return myFriends.get(position - myRequesterFriends.size());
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
        int sizeRequesterFriends = myRequesterFriends.size();

        // A fresh row is inflated and its child views are looked up once; a recycled row brings
        // its holder back through the tag.
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item__friend, parent, false);
            holder = new ViewHolder();
            holder.myFriendImage = (ImageView) convertView.findViewById(R.id.ListItemFriend__friendImage);

            holder.myFriendName = (TextView) convertView.findViewById(R.id.ListItemFriend__friendNameLabel);
            holder.mySpinner = (ProgressBar) convertView.findViewById(R.id.ListItemFriend__progressBar);
            holder.mySeparator = (RelativeLayout) convertView.findViewById(R.id.ListItemFriend__seperatorLineLayout);
            holder.myAcceptButton = (Button) convertView.findViewById(R.id.ListItemFriend__requesterAcceptButton);
            holder.myDenyButton = (Button) convertView.findViewById(R.id.ListItemFriend__requesterDenyButton);
            holder.myAcceptDenyLayout = (LinearLayout) convertView.findViewById(R.id.ListItemFriend__acceptDenyLinearLayout);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        ImageView imageForFriend      = holder.myFriendImage;
        TextView myFriendText          = holder.myFriendName;
        ProgressBar mySpinner          = holder.mySpinner;
        RelativeLayout mySeparator     = holder.mySeparator;
        Button myAcceptButton          = holder.myAcceptButton;
        Button myDenyButton            = holder.myDenyButton;
        LinearLayout myAcceptDenyLayout = holder.myAcceptDenyLayout;

        // For friend rows the accept/deny strip is hidden and the row is enabled again, because a
        // recycled view may come from a request row where both were changed.
        if(position >= sizeRequesterFriends) {
            myAcceptDenyLayout.setVisibility(View.GONE);
            convertView.setEnabled(true);
            //position should now update the myFriends list only...
            myFriendText.setText(myFriends.get(position - sizeRequesterFriends).getFirstname() + " " + myFriends.get(position - sizeRequesterFriends).getLastname());

            //set spinner visible if image is not downloaded yet
            if(myFriends.get(position - sizeRequesterFriends).getLoading())
                mySpinner.setVisibility(View.VISIBLE);
            else
                mySpinner.setVisibility(View.INVISIBLE);

            // A friend with no downloaded bitmap gets the placeholder image; otherwise the bitmap
            // is passed to HP.getRoundedCornersWidthHeight with the gift-image dimension as both
            // target width and height.
            if(myFriends.get(position - sizeRequesterFriends).getFriendImage() != null) {
                float targetW = context.getResources().getDimension(R.dimen.myGiftTable__giftImageSize);
                float targetH = context.getResources().getDimension(R.dimen.myGiftTable__giftImageSize);

                imageForFriend.setImageBitmap(HP.getRoundedCornersWidthHeight(myFriends.get(position - sizeRequesterFriends).getFriendImage(), 5.f, targetW, targetH, true));
            } else {
                //This means we have no profile image for the friend.
                imageForFriend.setImageResource(R.drawable.image__no_profile_picture);
            }

            // hide the separator on friend rows
            if(position != sizeRequesterFriends-1)
                mySeparator.setVisibility(View.GONE);
        } else {
            //this is someone that has requested to be my friend. So that has to be shown in another way

            myFriendText.setText(myRequesterFriends.get(position).getFirstname() + " " + myRequesterFriends.get(position).getLastname());
            //set spinner visible if image is not downloaded yet
            if(myRequesterFriends.get(position).getLoading())
                mySpinner.setVisibility(View.VISIBLE);
            else
                mySpinner.setVisibility(View.INVISIBLE);

            if(myRequesterFriends.get(position).getFriendImage() != null) {
                float targetW = context.getResources().getDimension(R.dimen.myGiftTable__giftImageSize);
                float targetH = context.getResources().getDimension(R.dimen.myGiftTable__giftImageSize);

                imageForFriend.setImageBitmap(HP.getRoundedCornersWidthHeight(myRequesterFriends.get(position).getFriendImage(),5.f,targetW,targetH,true));
            } else {
                //This means we have no profile image for the requester.
                imageForFriend.setImageResource(R.drawable.image__no_profile_picture);
            }
            // The separator is hidden first and shown again only on the last request row of a list
            // that is not a linked list, marking where requests end and friends begin.
            mySeparator.setVisibility(View.GONE);
            if(position == sizeRequesterFriends-1)
                if(!myLinkedList)
                    mySeparator.setVisibility(View.VISIBLE);

            myAcceptDenyLayout.setVisibility(View.VISIBLE);
            // In this branch the position equals the index into the request list, so the click
            // handlers can read it from the button tag.
            myAcceptButton.setTag(position);
            myDenyButton.setTag(position);
            // In a linked list only the deny button is left for requests.
            if(myLinkedList)
                myAcceptButton.setVisibility(View.GONE);
            //disable clicks on the layout;
            convertView.setEnabled(false);
        }
        return  convertView;
    }

    /**
     * Holds a row's child views and is stored as the row's tag in getView.
     */
    private static class ViewHolder
    {
        public ImageView myFriendImage;
        public TextView myFriendName;
        public ProgressBar mySpinner;
        public RelativeLayout mySeparator;
        public LinearLayout myAcceptDenyLayout;
        public Button myAcceptButton;
        public Button myDenyButton;
    }
}
