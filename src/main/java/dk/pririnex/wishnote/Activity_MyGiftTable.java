/*
 * Shows the signed-in user's wish list and can export it as a PDF to send by email. onCreate asks
 * the server for the gift table. donePHPCallback turns the JSON reply into sorted sSingleGiftData
 * entries, binds them to the list view and starts image downloading, which doneDownloadGiftImages
 * continues one gift at a time until it enables the send button. sendWishListButtonAction then
 * draws the title and gifts onto PdfDocument pages through createPdfTitle and createPdfGift, saves
 * the file under Downloads and offers it to an email app, rerunning itself through
 * onRequestPermissionsResult when storage permission is missing. gGifts is the shared list read by
 * the adapter, item clicks, downloads and the PDF code.
 */
package dk.pririnex.wishnote;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements WishNoteCallBack so CallsForPHP can report server replies and image downloads back
 * through donePHPCallback and doneDownloadGiftImages, which tell them apart by the request codes
 * below.
 */
public class Activity_MyGiftTable extends AppCompatActivity implements WishNoteCallBack
{
	/**
	 * Raw gift array from the last gift-table reply, kept in server order and passed together with
	 * gGifts to every image download.
	 */
	private JSONArray gJsonGifts;
	private String gLastname;
	private String gFirstname;
	/**
	 * The button view given to sendWishListButtonAction, kept while storage permission is
	 * requested so the export can be rerun with it.
	 */
	private View gViewTemp;

	TextView gHelpTextTextView;
	
	/**
	 * Gifts sorted by priority and date; list row positions, PDF gift numbers and download indexes
	 * all index into this list.
	 */
	private ArrayList<sSingleGiftData> gGifts;

	GiftAdapter gAdapter;

	private ListView gListView;

	/**
	 * Index of the next image to request; starts at 0 and is incremented after each request made
	 * in doneDownloadGiftImages.
	 */
	private int gImageCount = 0;

	private CallsForPHP CFP;
	private HelpFunctions HP;

	private Button gSendWishList;

	/**
	 * Request codes handed to CallsForPHP and returned in the callbacks; the permission code must
	 * match the one checked in onRequestPermissionsResult.
	 */
	final private int GET_USER = 80000;
	final private int GIFT_LIST_RETURN = 999999;
	final private int GET_IMAGES_RETURN = 22;
	final private int MY_PERMISSIONS_REQUEST_EXTERNAL_MEMORY = 23;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity__my_gift_table);

		CFP = new CallsForPHP(this);
		HP = new HelpFunctions(this);

		sMyUserData.getInstance().setLinkTemp("");

		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/helvetica_neue_condensed_bold.ttf");

		gHelpTextTextView = (TextView) findViewById(R.id.MyGiftTable__helpText);
		gHelpTextTextView.setTypeface(tf);

		gSendWishList = (Button) findViewById(R.id.MyGiftTable__sendWishList_Button);
		// Stays disabled until doneDownloadGiftImages has counted through every gift, so the PDF
		// export cannot start before gGifts and the adapter exist.
		gSendWishList.setEnabled(false);

		// Without valid stored user data no request can be made, so the screen goes home instead.
		if(HP.checkJsonValid(sMyUserData.getInstance().getUserData()))
		{
			JSONObject userData = sMyUserData.getInstance().getUserData();

			try
			{
				// Only when the stored password is the literal "dummy" is the title replaced with
				// the full name; other accounts keep the layout's title.
				if(userData.getString("Password").equals("dummy"))
				{
					TextView title = (TextView) findViewById(R.id.MyGiftTable__titleText_textView);
					title.setText(userData.getString("Firstname") + " " + userData.getString("Lastname"));
				}

				//Fetch all gift info
				CFP.getGiftTable(userData.getString("TokenKey"), userData.getString("ID"), this,GIFT_LIST_RETURN);

				//Save user name for later.
				gFirstname = userData.getString("Firstname");
				gLastname = userData.getString("Lastname");

			}
			catch (JSONException ex)
			{
				Log.e("GiftData ex", ex.toString());
			}
		}
		else
		{
			HP.goHome(this);
		}

		// Removes any leftover temporary image from internal storage each time this screen is
		// created.
		HP.deleteFileFromInternalStorage("tempFile.png");
	}

	@Override
	public void doneDownloadGiftImages(ArrayList<sSingleGiftData> theGifts, int returnCode)
	{
		// Replies tagged GIFT_LIST_RETURN are ignored here; any other code is taken as one
		// finished image download carrying the updated gift list.
		if (returnCode != GIFT_LIST_RETURN)
		{
			// Save gift with new image.
			gGifts = theGifts;
			// gAdapter already exists because donePHPCallback runs setupTable before the first
			// download. Each callback requests the image at gImageCount and then increments it;
			// once the counter equals the gift count, the next callback enables the send button
			// instead.
			gAdapter.updateGiftList();

			//Next image.
			if (gImageCount < gGifts.size())
			{
				// Start a thread with downloaded from internet
				CFP.downloadFile(gJsonGifts, gGifts,this, gImageCount);

				//increase counter
				gImageCount++;
			}
			else
			{
				//We are done now, enable button
				gSendWishList.setEnabled(true);
			}
		}
	}

	@Override
	public void donePHPCallback(JSONObject jsonReturn, int returnCode)
	{
		// A null reply is dropped, so a failed request leaves the list and the disabled send
		// button as they were.
		if (jsonReturn != null)
		{
			// Update from server?
			if(returnCode == GIFT_LIST_RETURN)
			{
				if(jsonReturn != null)
				{
					try
					{
						// A new list is built on each reply, so a repeated gift-table reply, such
						// as the one after GET_USER, replaces the entries rather than appending to
						// them.
						gGifts = new ArrayList<sSingleGiftData>();

						gJsonGifts = jsonReturn.getJSONArray("message");

						for(int i = 0; i < gJsonGifts.length(); i++)
						{
							// Each entry starts with a null image that the downloads fill in
							// later. A missing key throws JSONException, which skips the rest of
							// this branch, so the table is not set up and no download starts.
							sSingleGiftData newGift = new sSingleGiftData(
									gJsonGifts.getJSONObject(i).getString("ID"),
									gJsonGifts.getJSONObject(i).getString("UserID"),
									gJsonGifts.getJSONObject(i).getString("Date"),
									gJsonGifts.getJSONObject(i).getString("ShopItem"),
									gJsonGifts.getJSONObject(i).getString("Description"),
									gJsonGifts.getJSONObject(i).getString("ImageLink"),
									gJsonGifts.getJSONObject(i).getString("BoughtByID"),
									gJsonGifts.getJSONObject(i).getString("Prio"),
									gJsonGifts.getJSONObject(i).getString("UrlLink"),
									gJsonGifts.getJSONObject(i).getString("PriceLabel"),
									null,
                                    true);

							gGifts.add(newGift);
						}

						if(gGifts.size() == 0)
						{
							gHelpTextTextView.setVisibility(View.VISIBLE);
						}
						else
						{
							gHelpTextTextView.setVisibility(View.INVISIBLE);
						}

						// Stores the array, still in server order, in the user singleton.
						sMyUserData.getInstance().setGiftData(gJsonGifts);

						//Sort
						Collections.sort(gGifts, new Comparator<sSingleGiftData>()
						{
							@Override
							public int compare(sSingleGiftData object1, sSingleGiftData object2)
							{
								// The arguments are swapped so the order is descending: higher
								// priority first and, for equal priority, the later date by its
								// compareTo. For example priorities 2, 0, 2 sort as 2, 2, 0.
								int comparePrio = object2.getGiftPrio().compareTo(object1.getGiftPrio());

								if(comparePrio == 0)
								{
									// Sort prio is equal, now compare date
									int compareDate = object2.getGiftDate().compareTo(object1.getGiftDate());

									return compareDate;
								}

								return comparePrio;
							}
						});


						// setupTable must run before the first download so that
						// doneDownloadGiftImages finds gAdapter set.
						setupTable();

						//Download first image here, triggers more image downloads
						CFP.downloadFile(gJsonGifts, gGifts,this, gImageCount);
					}
					catch (JSONException jsonEx)
					{
						Log.e("JsonEx", jsonEx.toString());
					}
				}
			}
			else if(returnCode == GET_IMAGES_RETURN)
			{

			}
			else if(returnCode == GET_USER)
			{
				try
				{
					// The reply's message object becomes the stored user data; the gift table is
					// then requested again with its token, and that reply comes back through the
					// GIFT_LIST_RETURN branch.
					JSONObject userData = jsonReturn.getJSONObject("message");

					// Save user info
					sMyUserData.getInstance().setUserData(userData);

					JSONObject Data = sMyUserData.getInstance().getUserData();

					// And load gift info again with new token
					CFP.getGiftTable(Data.getString("TokenKey"), Data.getString("ID"), this,GIFT_LIST_RETURN);

					gFirstname = Data.getString("Firstname");
					gLastname = Data.getString("Lastname");
				}
				catch(JSONException ex)
				{
					Log.e("Json ex", ex.toString());
				}
			}
		}
	}

	public void setupTable()
	{
		// Binds an adapter over gGifts; a tapped row position is used directly as an index into
		// that sorted list.
		gListView = (ListView) findViewById(R.id.MyGiftTable__table_ListView);
		gAdapter = new GiftAdapter(this, gGifts);

		gListView.setAdapter(gAdapter);


		gListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> a, View v, int i, long id)
			{
				// The tapped gift's bitmap is written to internal storage as tempGift.png at
				// quality 100, and that file name travels in the intent for Activity_OneGift to
				// load; this screen then finishes.
				HP.saveToInternalStorage(gGifts.get(i).getGiftImage(), "tempGift.png", 100);

				Intent intent = new Intent(getApplication(), Activity_OneGift.class);

				intent.putExtra("giftID", gGifts.get(i).getGiftID());
				intent.putExtra("giftLocalFilename", "tempGift.png");

				startActivity(intent);

				finish();
			}
		});
	}

	public void addNewWishButtonAction(View view)
	{
		Intent intent = new Intent(getApplication(), Activity_NewOneGift.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Builds the PDF as view trees drawn onto the page canvases: the first page holds the title
	 * and up to four gifts, each later page five gifts. The document is then saved and offered to
	 * an email app.
	 */
	public void sendWishListButtonAction(View view)
	{
		//Coordinates for printing
		//595 pdfWidth;
		//842 pdfHeight;

		//Constants numbers for print table
		final int pdfGiftWidth = 595;
		final int pdfGiftMarginTopBottom = 0;
		final int pdfIntermediateSpace = 10;

		//Font size Constants
		final float pdfFontSize_pageNumber = 16 / this.getResources().getDisplayMetrics().density;

		// The font size above is divided by display density because setTextSize takes sp, which
		// the TextView scales back up; at font scale 1 the page number ends up about 16 canvas
		// units high.
		PdfDocument.Page page;
		PdfDocument document;
		int giftCounter = 0;

		// First page holds the title and 4 gifts, every following page 5 gifts.
		int pages = (int) Math.ceil(((double) (gGifts.size()-4) / 5)) + 1;

		// Worked values of pages: 0 to 4 gifts give 1 page (for 0 gifts ceil(-0.8) is 0), 5 to 9
		// give 2, and 10 to 14 give 3.
		RelativeLayout.LayoutParams lpPage;

		// crate a new document
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			document = new PdfDocument();

			for (int idx = 0; idx < pages; idx++)
			{
				// Each page is A4 in PDF points, 595 by 842, and numbered by idx.
				page = document.startPage(new PdfDocument.PageInfo.Builder(pdfGiftWidth, 842, idx).create());

				LinearLayout llPage = new LinearLayout(this);
				llPage.setLayoutParams(new LinearLayout.LayoutParams(pdfGiftWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
				llPage.setOrientation(LinearLayout.VERTICAL);
				// -------------------------------------------------------------------------------

				// Create Gift data and add to the page
				if (idx > 0)
				{
					// Make intermediate space between pages
					// add intermediate view
					View intermediateView = new View(this);
					// A 10-unit transparent strip moves the gifts of every page after the first
					// down from the top edge.
					lpPage = new RelativeLayout.LayoutParams(pdfGiftWidth, pdfIntermediateSpace);
					intermediateView.setLayoutParams(lpPage);
					intermediateView.setBackgroundColor(Color.TRANSPARENT);
					// After the spacer, page idx gets a lead gift with a top rule at index 5*idx-1
					// (idx*4 gives the same value on page 1), so page 1 starts at gift 4 and page
					// 2 at gift 9.
					llPage.addView(intermediateView);
					// --------------------------------------------------

					// Gift counter, with extra offset.
					// Page 2 -> Show gift 4 to 8
					if (idx > 1)
						giftCounter = idx * 5 - 1;
					else
						giftCounter = idx * 4;
					// ---------------------------------------

					// Create Gift data and add to the page
					createPdfGift(giftCounter, llPage, pdfGiftWidth, true);
				}
				else
				{
					//Create Top page with titles and so.
					createPdfTitle(llPage, pdfGiftWidth);
				}

				// Get next gift item indexes, -4 for first page with Title
				int firstGiftIndex = (idx * 5);
				// With the lead gift, the loop below adds gifts 5*idx through 5*idx+3, clamped to
				// the list size; page 0 gets gifts 0 to 3 under the title. With 10 gifts, page 0
				// shows 0 to 3, page 1 shows 4 to 8 and page 2 only gift 9, because both indexes
				// become 10.
				int lastGiftIndex = firstGiftIndex + 4;

				// Check for end of list
				if (lastGiftIndex >= gGifts.size())
				{
					// Make sure we do not overflow
					lastGiftIndex = gGifts.size();
				}

				for (giftCounter = firstGiftIndex; giftCounter < lastGiftIndex; giftCounter++)
				{
					createPdfGift(giftCounter, llPage, pdfGiftWidth, false);
				}
				// -------------------------------------------------------------------------------------------------

				// add page number TextView
				TextView helpTextView = new TextView(this);
				lpPage = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Margins of 545 and 802 place the page number near the bottom-right corner of the
				// 595 by 842 page; it reads current page over total, for example 2/3.
				lpPage.setMargins(pdfGiftWidth - 50, 842 - 40, pdfGiftMarginTopBottom, pdfGiftMarginTopBottom);
				helpTextView.setLayoutParams(lpPage);
				helpTextView.setText(String.valueOf(idx + 1) + "/" + String.valueOf(pages));
				helpTextView.setTextSize(pdfFontSize_pageNumber);
				helpTextView.setTextColor(Color.BLACK);

				// -------------------------------------------------------------------------------

				RelativeLayout relativeLayout = new RelativeLayout(this);
				// A full-page RelativeLayout holds the gift column and the page number, so the
				// page number can sit at its own margins over the column.
				lpPage = new RelativeLayout.LayoutParams(pdfGiftWidth, 842);
				relativeLayout.setLayoutParams(lpPage);

				relativeLayout.addView(llPage);

				relativeLayout.addView(helpTextView);

				// measure and layout
				relativeLayout.measure(page.getCanvas().getWidth(), page.getCanvas().getHeight());
				// These views are never attached to a window, so they are measured and laid out by
				// hand to the canvas size before draw renders them; finishPage must follow before
				// the next startPage.
				relativeLayout.layout(0, 0, page.getCanvas().getWidth(), page.getCanvas().getHeight());
				relativeLayout.draw(page.getCanvas());

				// finish the page
				document.finishPage(page);
			}

			// Check permissions
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
					PackageManager.PERMISSION_GRANTED)
			{
				// Request the permission, the action is repeated once it is granted.
				gViewTemp = view;
				// Closing discards the pages already drawn; the whole document is rebuilt when
				// onRequestPermissionsResult calls this method again.
				document.close();

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						MY_PERMISSIONS_REQUEST_EXTERNAL_MEMORY);
			}
			else
			{
				// Save to PDF and send by email
				File file = new File(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_DOWNLOADS), "/WishNote");

				// mkdirs creates the WishNote folder under the public Downloads directory,
				// together with any missing parents.
				if (!file.exists())
				{
					file.mkdirs();
				}

				// The name is the first name, the last name plus "s", and a localized word. A
				// second export with the same names writes over the old file, since createNewFile
				// leaves an existing file in place and FileOutputStream truncates it.
				String fileNameTemp = gFirstname + " " + gLastname + "s " + getResources().getString(R.string.myGiftTable__emailwish) + ".pdf";

				file = new File(file, fileNameTemp);
				FileOutputStream fileOut;

				try
				{
					file.createNewFile();
					fileOut = new FileOutputStream(file);
					document.writeTo(fileOut);

					// close the document
					document.close();
					fileOut.close();

					String subject = gFirstname + " " + gLastname + "s " + getResources().getString(R.string.myGiftTable__emailwish);

					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
					emailIntent.putExtra(Intent.EXTRA_TEXT, "");

					// The file is shared through a FileProvider whose authority is the package
					// name plus ".provider", which must match the app's declared provider; the
					// read-grant flag lets the chosen email app open the PDF.
					Uri output = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);

					emailIntent.putExtra(Intent.EXTRA_STREAM, output);
					emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(Intent.createChooser(emailIntent, getResources().getText(R.string.myGiftTable__emailProvider)));

				}
				catch (IOException e)
				{
					// On a write failure the error is only printed and no email is offered.
					e.printStackTrace();
				}
			}
		}
		else
		{
			// PdfDocument exists only from API 19 (KITKAT), so older devices get an informational
			// dialog instead.
			AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setTitle(getResources().getString(R.string.alert__noConnectionToInternet_title));
			alert.setMessage(getResources().getString(R.string.alert__comingSoon));
			alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.alert__ok), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
				}
			});
			alert.show();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only the storage request code is handled; when it is granted the export is rebuilt from
		// scratch with the saved view, and on denial or cancellation nothing happens.
		switch (requestCode)
		{
			case MY_PERMISSIONS_REQUEST_EXTERNAL_MEMORY:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// And jump back here again after permission is given.
					sendWishListButtonAction(gViewTemp);

				}
				return;
			}
		}
	}

	/**
	 * Adds a 155-unit header row to the page column, all vertically centred: the first name plus
	 * "s" and a localized wishlist word on the left, an 80 by 80 icon starting 365 units from the
	 * left edge, and the "Wish Note" label on the right.
	 */
	private void createPdfTitle(LinearLayout theLinearLayout, int width)
	{
		RelativeLayout.LayoutParams lpPage;

		// Create titles for personal wishlist.
		final int pdfGiftMarginHoriz = 40;
		final int pdfGiftMarginTopBottom = 0;
		final int pdfTitleHeaderHeight = 155;
		final float pdfFontSize_Name = 24 / this.getResources().getDisplayMetrics().density;
		final int pdfTitleLeftColumnMargin = 365;

		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/helvetica_neue_condensed_bold.ttf");

		// gift empty Relative Layout for image and other stuff
		// -----------------------------------------------------
		RelativeLayout pageRelativeLayout = new RelativeLayout(this);
		pageRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(width, pdfTitleHeaderHeight));
		// -------------------------------------------------------------------

		// add helper TextView

		TextView helpTextView = new TextView(this);
		lpPage = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpPage.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpPage.addRule(RelativeLayout.CENTER_VERTICAL);
		lpPage.setMargins(pdfGiftMarginHoriz, pdfGiftMarginTopBottom, 0, 0);
		helpTextView.setLayoutParams(lpPage);
		helpTextView.setText(gFirstname + "s " + getResources().getString(R.string.pdf__wishlist) + ":");
		helpTextView.setTextSize(pdfFontSize_Name);
		helpTextView.setTypeface(tf);
		helpTextView.setTextColor(Color.BLACK);

		pageRelativeLayout.addView(helpTextView);
		// -------------------------------------------------------------------------------

		// add help icon
		ImageView helpImageView = new ImageView(this);

		lpPage = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpPage.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpPage.setMargins(pdfTitleLeftColumnMargin, 0, 0, 0);
		lpPage.addRule(RelativeLayout.CENTER_VERTICAL);

		helpImageView.setImageResource(R.drawable.pdf__image_title);

		helpImageView.setBackgroundColor(Color.TRANSPARENT);

		helpImageView.setLayoutParams(lpPage);
		helpImageView.getLayoutParams().height = 80;
		helpImageView.getLayoutParams().width = 80;

		// add the image view to the relative layout
		pageRelativeLayout.addView(helpImageView);
		// ---------------------------------------

		// add 2 help TextView

		TextView helpTextView2 = new TextView(this);
		lpPage = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpPage.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lpPage.addRule(RelativeLayout.CENTER_VERTICAL);
		lpPage.setMargins(0,0,pdfGiftMarginHoriz,0);
		helpTextView2.setLayoutParams(lpPage);
		helpTextView2.setText("Wish Note");
		helpTextView2.setTextSize(pdfFontSize_Name);
		helpTextView2.setTypeface(tf);
		helpTextView2.setTextColor(Color.BLACK);
		helpTextView2.setPadding(5,5,5,5);

		pageRelativeLayout.addView(helpTextView2);
		// -------------------------------------------------------------------------------

		// add the LinearLayout view
		theLinearLayout.addView(pageRelativeLayout);

	}

	/**
	 * Appends one 155-unit row for gGifts at giftNumber: a 120 by 120 image on the left, the
	 * description and price at the top, an underlined URL and priority stars along the bottom, and
	 * dark red rules. The callers keep giftNumber below the list size; topLine adds a rule at the
	 * row top for the first gift of each later page.
	 */
	private void createPdfGift(int giftNumber, LinearLayout theLinearLayout, int width, boolean topLine)
	{
		//Constants numbers for print table
		final int pdfGiftHeight = 155;
		final int pdfGiftMarginHoriz = 40;
		final int pdfIntermediateSpace = 10;

		//Font size Constants
		final float pdfFontSize_Name = 15 / this.getResources().getDisplayMetrics().density;
		final float pdfFontSize_Url = 8 / this.getResources().getDisplayMetrics().density;

		RelativeLayout.LayoutParams lpPage;

		// gift empty Relative Layout for image and other stuff
		// -----------------------------------------------------
		RelativeLayout pageRelativeLayout = new RelativeLayout(this);
		pageRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(width, pdfGiftHeight));
		// -------------------------------------------------------------------

		// Add dark red line on top of element
		if(topLine)
		{
			View topLineView = new View(this);
			lpPage = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 3);
			lpPage.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lpPage.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lpPage.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lpPage.setMargins(pdfGiftMarginHoriz, 0, pdfGiftMarginHoriz, 0);

			topLineView.setLayoutParams(lpPage);

			topLineView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorRedDark, null));

			pageRelativeLayout.addView(topLineView);
		}
		// -------------------------------------------------------------------------------

		ImageView giftImageView = new ImageView(this);

		lpPage = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpPage.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpPage.setMargins(pdfGiftMarginHoriz,16,0,0);
		lpPage.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		// A gift whose bitmap is still null leaves the image area blank.
		giftImageView.setImageBitmap(gGifts.get(giftNumber).getGiftImage());
		giftImageView.setLayoutParams(lpPage);
		giftImageView.getLayoutParams().height = 120;
		giftImageView.getLayoutParams().width = 120;

		// add the image view to the relative layout
		pageRelativeLayout.addView(giftImageView);
		// ---------------------------------------

		// add help TextView

		TextView helpTextView = new TextView(this);
		lpPage = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 95);
		lpPage.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpPage.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// The text column starts at 175 units (margin 40, spacing 10, plus 125 for the 120-wide
		// image and a gap); the description is capped at 95 units tall, with 100 units kept clear
		// on the right for the price.
		lpPage.setMargins(pdfGiftMarginHoriz + pdfIntermediateSpace + 125, pdfIntermediateSpace, 100, 0);
		helpTextView.setLayoutParams(lpPage);
		helpTextView.setText(gGifts.get(giftNumber).getGiftDescription());
		helpTextView.setTextSize(pdfFontSize_Name);
		helpTextView.setTextColor(Color.BLACK);

		// add the description TextView to the relative layout
		pageRelativeLayout.addView(helpTextView);
		// ---------------------------------------

		// add the URL TextView
		TextView helpTextView2 = new TextView(this);
		lpPage = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpPage.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpPage.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// The URL sits 30 units above the row bottom, clear of the bottom rule, and ends 40 units
		// from the right edge.
		lpPage.setMargins(pdfGiftMarginHoriz + pdfIntermediateSpace + 125, 0, pdfGiftMarginHoriz, pdfIntermediateSpace + 20);
		helpTextView2.setLayoutParams(lpPage);
		helpTextView2.setText(gGifts.get(giftNumber).getGiftUrlLink());
		helpTextView2.setTextSize(pdfFontSize_Url);
		// Make link underlined and blue
		helpTextView2.setPaintFlags(helpTextView2.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		helpTextView2.setTextColor(Color.BLUE);

		pageRelativeLayout.addView(helpTextView2);

		// -------------------------------------------------------------------------------

		// add price
		TextView helpTextView3 = new TextView(this);
		lpPage = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpPage.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lpPage.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lpPage.setMargins(0, pdfIntermediateSpace, pdfIntermediateSpace + 10, 0);
		helpTextView3.setLayoutParams(lpPage);
		helpTextView3.setText(gGifts.get(giftNumber).getGiftPrice());
		helpTextView3.setTextSize(pdfFontSize_Name);
		helpTextView3.setTextColor(Color.BLACK);

		// add the price TextView to the relative layout
		pageRelativeLayout.addView(helpTextView3);
		// --------------------------------------------------

		//Show gift priority
		int prio = Integer.valueOf(gGifts.get(giftNumber).getGiftPrio());

		// The loop runs prio+1 times, so priority 0 draws one star and priority 2 draws three; a
		// negative value draws none, and a non-numeric one makes Integer.valueOf throw
		// NumberFormatException. Stars are placed right to left: for i = 0, 1 and 2 the right
		// margins are 45, 67 and 89.
		for(int i = 0; i <= prio; i++)
		{
			ImageView iconImage = new ImageView(this);

			iconImage.setImageResource(R.drawable.pdf__image_star);

			lpPage = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lpPage.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			//Shift left
			final int pdfIconWidth = 20;
			final int marginIcons = 5;
			int shiftLeft = i * (pdfIconWidth + 2) + marginIcons + pdfGiftMarginHoriz;

			lpPage.setMargins(0, 0, shiftLeft, marginIcons);
			lpPage.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			iconImage.setLayoutParams(lpPage);
			iconImage.getLayoutParams().height = pdfIconWidth;
			iconImage.getLayoutParams().width = pdfIconWidth;

			// add the image view to the relative layout
			pageRelativeLayout.addView(iconImage);
		}
		// ---------------------------------------------------

		// add dark red line along bottom
		View view = new View(this);
		// A 3-unit dark red rule runs along the row bottom between the 40-unit side margins and
		// separates this gift from the next.
		lpPage = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 3);
		lpPage.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpPage.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lpPage.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lpPage.setMargins(pdfGiftMarginHoriz, 0, pdfGiftMarginHoriz, 0);

		view.setLayoutParams(lpPage);
		view.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorRedDark, null));
		pageRelativeLayout.addView(view);

		// -------------------------------------------------------------------------------

		// add the LinearLayout view
		theLinearLayout.addView(pageRelativeLayout);
	}
}
