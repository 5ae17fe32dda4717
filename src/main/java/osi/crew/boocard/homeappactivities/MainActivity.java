/*
 * Runs the signed-in app shell: it loads the stored user, shows one fragment at a time in
 * main_fragments_container, and keeps two parallel stacks of previous fragments and page indexes
 * that goBack and onBackPressed unwind. A contact ID can arrive by deep link, NFC NDEF message,
 * NFC reader mode or the QR scanner, and the first three paths end in callApiAddContact, which a
 * lock flag keeps to one request at a time. A profile photo goes from camera or gallery through
 * the cropper into a per-account JPEG in the files directory, then is recompressed and uploaded. A
 * socket connection shows card notifications, and account creation is gated by the subscription
 * flag. NFC foreground dispatch is turned on in onResume and off in onPause, and the user object
 * is written back to disk in onDestroy.
 */
package osi.crew.boocard.homeappactivities;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.icu.text.SimpleDateFormat;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import osi.crew.boocard.R;
import osi.crew.boocard.fileorganization.CardReader;
import osi.crew.boocard.fileorganization.FileOrganizer;
import osi.crew.boocard.homeappactivities.otheractivities.idaddactivity.AddWithIdFragment;
import osi.crew.boocard.homeappactivities.otheractivities.menuactivity.MenuContainerFragment;
import osi.crew.boocard.homeappactivities.otheractivities.menuactivity.follownotificationlist.FollowerNotificationFragment;
import osi.crew.boocard.homeappactivities.otheractivities.qrcodescanneractivity.QRScannerActivity;
import osi.crew.boocard.homeappactivities.otheractivities.specialsforyouactivity.SpecialsForYouFragment;
import osi.crew.boocard.homeappactivities.profileactivities.ProfilesContainerFragment;
import osi.crew.boocard.homeappactivities.undermainactivies.CustomViewPager;
import osi.crew.boocard.homeappactivities.undermainactivies.HomeContainerFragment;
import osi.crew.boocard.homeappactivities.undermainactivies.contactsactivity.ContactBooDetailsActivity;
import osi.crew.boocard.homeappactivities.undermainactivies.contactsactivity.ContactsFragment;
import osi.crew.boocard.homeappactivities.undermainactivies.contactsactivity.contact.Contact;
import osi.crew.boocard.loginregisteractivities.LoginActivity;
import osi.crew.boocard.models.Account;
import osi.crew.boocard.models.Bank;
import osi.crew.boocard.models.Company;
import osi.crew.boocard.models.ServerResponses;
import osi.crew.boocard.models.UserDetails;
import osi.crew.boocard.serverconnection.APIService;
import osi.crew.boocard.serverconnection.ConnectionChangeReceiver;
import osi.crew.boocard.serverconnection.RetrofitClient;
import osi.crew.boocard.serverconnection.billing.BooBillingClient;
import osi.crew.boocard.serverconnection.taskrunner.TaskRunner;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity implements CardReader.AccountCallback {

    private static final String TAG = "MainActivity";
    /**
     * Flags for enableReaderMode() call, that enables reader mode
     * for NFC-A tags without the NDEF check.
     */
    public static int READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A |
            NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;
    /**
     * Shared through the static field by the whole app; it is read from disk in onCreate, replaced
     * by the server copy in callApiToUpdateUser, and saved in onDestroy.
     */
    public static UserDetails CURRENT_USER;
    //these are the request codes that are used to start other activities for a result.
    private static final int RQ_QR_SCAN = 1012;
    /**
     * Each request code is distinct so that onActivityResult can tell apart scanner, gallery,
     * camera, crop and contact detail results.
     */
    private static final int RQ_SELECT_FROM_GALLERY = 1011;
    private static final int RQ_CAPTURE_PHOTO = 1013;
    /**
     * Used only as the permission request code checked in onRequestPermissionsResult; no activity
     * is started with it.
     */
    private static final int RQ_OPEN_CAMERA = 1015;
    /**
     * Public; a result carrying this code is handled in onActivityResult by refreshing the home
     * container after ContactBooDetailsActivity reports a deletion.
     */
    public static final int RQ_CONTACT_DETAILS = 1056;
    /**
     * The fragment now in main_fragments_container; many handlers cast it to a specific container
     * class, so they rely on the matching fragment being shown.
     */
    Fragment selected = null;
    /**
     * Paired with prevSelectedFragmentPage: every push here is matched by a push there, and goBack
     * pops both together, so the two sizes stay equal.
     */
    private final Stack<Fragment> prevSelected = new Stack<>();
    /**
     * Its size decides onBackPressed: one entry or none means the user is at a root screen and
     * back asks to confirm exit.
     */
    private final Stack<Integer> prevSelectedFragmentPage = new Stack<>();
    /**
     * Page index inside the selected container; for HomeContainerFragment the nav handlers use 0
     * contacts, 1 home, 2 my QR and 3 BooPara, and for ProfilesContainerFragment 0, 1 and 2 are
     * the personal, company and bank pages.
     */
    private int selectedFragmentPage;
    /**
     * True from an ACTION_DOWN on the letter strip until the next ACTION_UP; while it is false,
     * ACTION_MOVE events skip all hit testing.
     */
    private boolean fastScrollChecker = false;
    /**
     * Set by createImageFile before the camera starts and read back when RQ_CAPTURE_PHOTO returns,
     * because the camera writes to that file and returns no data.
     */
    String currentPhotoPath;
    private ConnectionChangeReceiver mCCReceiver;
    /**
     * Armed by the first back press at a root screen and cleared by a two-second timer; a second
     * press inside that window closes the app.
     */
    private boolean QUIT_ON_BACK_PRESSED;
    /**
     * Created at the end of onCreate, registered as the reader mode callback in enableReaderMode,
     * and reports back through onAccountReceived.
     */
    public CardReader mCardReader;
    private Socket mSocket;
    /**
     * Created on a long press of the profile nav item; account creation and switching dismiss it
     * after they finish.
     */
    private AccountBottomSheetFragment bottomSheetDialog;
    /**
     * Kept with ccpPP so the response callbacks of callGsmVerifyApi can re-enable the inputs that
     * onClickVerifyPersonalPhoneTV disabled.
     */
    private EditText gsmETPP;
    private CountryCodePicker ccpPP;
    /**
     * Set while an account-create request is in flight and cleared in both callbacks, so repeated
     * taps send only one request.
     */
    private boolean shouldWaitCallApiService = false;
    /**
     * Changed only through setSubscribed; when false, onClickAddNewAccount starts the billing flow
     * instead of calling the server.
     */
    private boolean isSubscribed = false;
    public BooBillingClient billing;
    /**
     * True while an add-contact request is pending; callApiAddContact returns early while it is
     * set, and handleNfcIntent skips reader mode.
     */
    private boolean addContactApiLocker = false;
    /**
     * Lets onResume process the launch intent only once, because onResume runs again after every
     * pause.
     */
    private boolean launchIntentHandled = false;
    private boolean canAutoFillCode = false;
    /**
     * NDEF records whose payload equals this string are left out of the text searched for a
     * contact ID.
     */
    private static final String PACKAGE_STRING = "osi.crew.boocard";

    public void setSelected(Fragment selected) {
        this.selected = selected;
    }

    public Fragment getSelected() {
        return selected;
    }

    public void setSelectedFragmentPage(int selectedFragmentPage) {
        this.selectedFragmentPage = selectedFragmentPage;
    }

    public int getSelectedFragmentPage() {
        return selectedFragmentPage;
    }

    /**
     * Push here only together with addPrevSelectedFragmentPage, or goBack will pop a fragment and
     * a page that do not belong together.
     */
    public void addPrevSelected(Fragment fragment) {
        prevSelected.add(fragment);
    }

    public void addPrevSelectedFragmentPage(int selectedFragmentPage) {
        prevSelectedFragmentPage.add(selectedFragmentPage);
    }

    /**
     * Keeps the ViewPager of the home fragment from paging while a carousel card is touched,
     * and lets the user drag over the fast scroll letters on the contacts page.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Moves with no fast scroll in progress go straight to normal dispatch; DOWN and UP always
        // reach the checks below so the flags can change.
        if (event.getAction() == MotionEvent.ACTION_MOVE && !fastScrollChecker)
            return super.dispatchTouchEvent(event);

        // Only the home container gets custom handling, and selected must be non-null here; other
        // fragments fall through to normal dispatch.
        if (this.selected.getClass() == HomeContainerFragment.class && this.selected.getView() != null) {
            HomeContainerFragment homeFrag = (HomeContainerFragment) selected;
            CustomViewPager customViewPager = homeFrag.getView().findViewById(R.id.view_pager);
            switch (homeFrag.getWhichPage()) {
                case 0: //selected page is contacts
                    LinearLayout letterLL = customViewPager.findViewById(R.id.fast_scroll_text_views_container);
                    int[] letterLL_LOC = new int[2];
                    // The letter strip exists only once the contacts page has been laid out;
                    // without it no fast scroll state changes.
                    if (letterLL == null)
                        break;
                    letterLL.getLocationOnScreen(letterLL_LOC);
                    float layX = letterLL_LOC[0];
                    float layY = letterLL_LOC[1];

                    // Measuring with UNSPECIFIED gives the strip's natural width, so the right
                    // edge is layX plus that width; a strip at x 1000 that is 40 wide accepts
                    // touches between 1000 and 1040.
                    letterLL.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    double layMW = letterLL.getMeasuredWidth() + layX;

                    // A fast scroll starts only on ACTION_DOWN inside the strip's horizontal span
                    // and below its top edge; no lower bound is checked. Any ACTION_UP ends it,
                    // wherever it lands.
                    if (event.getX() > layX && event.getX() < layMW && event.getY() > layY && event.getAction() == MotionEvent.ACTION_DOWN) {
                        this.fastScrollChecker = true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        this.fastScrollChecker = false;
                    }

                    for (int i = 0, childCount = letterLL.getChildCount(); i < childCount; i++) {
                        View v = letterLL.getChildAt(i);
                        int[] loc = new int[2];
                        v.getLocationOnScreen(loc);
                        float y = loc[1];
                        v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                        // Each letter's hit band runs from its top edge to its measured height
                        // plus 37 px; a letter at y 500 that is 20 high answers touches from 500
                        // to 557.
                        double mh = v.getMeasuredHeight() + y + 37;
                        // While dragging, each letter whose band holds the touch gets a click,
                        // which jumps the contact list; ACTION_UP triggers no click.
                        if (fastScrollChecker && event.getY() > y && event.getY() < mh && event.getAction() != MotionEvent.ACTION_UP)
                            v.callOnClick();
                    }
                    break;
                case 1: //selected page is home
                    RecyclerView carousel = customViewPager.findViewById(R.id.carousel);
                    // ACTION_UP always gives paging back to the pager, and ACTION_DOWN on a
                    // carousel card takes it away, so a swipe that starts on a card moves the
                    // carousel, not the page.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        customViewPager.setPagingEnabled(true);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        int mCount = carousel.getChildCount();
                        for (int i = 0; i < mCount; i++) {
                            View v = carousel.getChildAt(i);
                            int[] loc = new int[2];
                            v.getLocationOnScreen(loc);
                            double x = loc[0];
                            double y = loc[1];
                            // Edges are scaled by the card's scale factors; a card 300 wide at
                            // scale 0.8 starting at x 100 ends at 340.
                            double mw = v.getMeasuredWidth() * v.getScaleX() + x;
                            double mh = v.getMeasuredHeight() * v.getScaleY() + y;
                            if (event.getX() > x && event.getX() < mw && event.getY() > y && event.getY() < mh) {
                                customViewPager.setPagingEnabled(false);
                                // Leaves only the child loop; one card hit is enough to stop
                                // paging.
                                break;
                            }
                        }
                    }
                    break;
            }
        }
        // The event is always passed on; this method only changes state and never consumes a
        // touch.
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //network and internet listener
        mCCReceiver = new ConnectionChangeReceiver(this, "dontGet", null);
        // A null result means no saved login, and the else branch sends the user to LoginActivity.
        CURRENT_USER = FileOrganizer.readUserDetailsObject(this.getFilesDir() + "/" + this.getString(R.string.app_user_info_object_file_name));
        Log.i(TAG, "onCreaate: CURRENT_USER: \n" + CURRENT_USER);
        if (CURRENT_USER != null) {
            /*after this user will have active account in it.*/
            JSONObject job = FileOrganizer.readJsonObject(this.getFilesDir() + "/" + this.getString(R.string.app_user_credentials_info_file_name));
            if (job != null) {
                try {
                    // defAccIndex picks the active account; if the key is missing the exception is
                    // ignored and the index stays as it was loaded.
                    CURRENT_USER.setActiveAccount(job.getInt("defAccIndex"));
                } catch (JSONException ignored) {
                }
            }
            setContentView(R.layout.activity_main);
            // The billing client is created before the UI is set up; onClickAddNewAccount later
            // calls create on it.
            this.billing = new BooBillingClient(this);
            this.billing.getPurchaseHistory();
            displayAndRunEverything();
        } else {
            // The layout is still set on this path before finish, so the activity has a content
            // view while it closes.
            setContentView(R.layout.activity_main);
            Toast.makeText(this, getString(R.string.not_a_proper_login_str), Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }

        // The launcher can skip this refresh with the isApiCalled extra; it runs on both branches
        // above.
        if (!getIntent().getBooleanExtra("isApiCalled", false))
            callApiToUpdateUser();

        // Created after the layout; onResume, which runs after onCreate, may pass the launch
        // intent to handleNfcIntent, which uses this reader.
        mCardReader = new CardReader(this);
    }

    private void displayAndRunEverything() {
        // Removes every null entry from the contact list so later code that walks the contacts
        // sees only real entries.
        CURRENT_USER.getCurrentAccount().getContacts().removeAll(Collections.singleton(null));
        CURRENT_USER.getCurrentAccount().downloadImagesBackground(getFilesDir());

        // Finds the first run of ten uppercase letters or digits anywhere in the URI; a link
        // ending in /AB12CD34EF yields AB12CD34EF, and a longer run yields its first ten
        // characters.
        String regex = "([A-Z0-9]{10})"; //to compile contact links (deeplinks)
        Pattern pat = Pattern.compile(regex);
        Uri uri = getIntent().getData();
        if (uri != null) {
            Matcher matc = pat.matcher(uri.toString());
            if (matc.find()) {
                callApiAddContact(matc.group());
            } else {
                showMainActivityToastMessage(uri + " - " + getString(R.string.not_a_valid_tag_str), 1000);
            }
        }

        //to open HomeFragment
        selectedFragmentPage = 1;
        // Page 1 is the home page; both stacks are seeded with this single entry, so back from
        // here asks to confirm exit.
        selected = new HomeContainerFragment(selectedFragmentPage);
        prevSelectedFragmentPage.add(selectedFragmentPage);
        prevSelected.add(selected);
        // The fragment manager's back stack is separate from the two stacks; onBackPressed is
        // overridden without calling super, so it never pops this back stack.
        getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.main_fragments_container, selected).commit();

        //save user's profile image locally and show it on the bottom navigation
        if (CURRENT_USER.getCurrentAccount().getImage() != null && !CURRENT_USER.getCurrentAccount().getImage().equals("")) {
            // The cached picture is named after the account ID; the crop handler and
            // multipartImageUpload use the same file name.
            File saveImage = new File(getFilesDir(), CURRENT_USER.getCurrentAccount().getId() + ".jpeg");
            if (saveImage.exists()) {
                // A cached file is decoded resized for the nav icon, and the default icon is shown
                // when decoding leaves no drawable.
                new TaskRunner().executeAsync(new TaskRunner.UriResizeToBitmap(this, Uri.fromFile(saveImage), 50), (bmImage) -> {
                    ((CircleImageView) findViewById(R.id.nav_my_profile)).setImageBitmap(bmImage);
                    if (((CircleImageView) findViewById(R.id.nav_my_profile)).getDrawable() == null) {
                        ((CircleImageView) findViewById(R.id.nav_my_profile)).setImageResource(R.drawable.ic_profile_action_icon);
                    }
                });
            } else {
                // Without a cache the image is downloaded, with the default icon bitmap passed as
                // a fallback; each step is chained inside the previous callback so the file is
                // fully saved before it is read back at small size.
                new TaskRunner().executeAsync(new TaskRunner.DownloadImage(CURRENT_USER.getCurrentAccount().getImage(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_profile_action_icon)),
                        (downloadedBitmap) -> {
                            if (downloadedBitmap != null) {
                                new TaskRunner().executeAsync(new TaskRunner.SaveBitmap(downloadedBitmap, saveImage, 100), (bResult) ->
                                        new TaskRunner().executeAsync(new TaskRunner.UriResizeToBitmap(this, Uri.fromFile(saveImage), 50), (bitmap) ->
                                                ((CircleImageView) findViewById(R.id.nav_my_profile)).setImageBitmap(bitmap)));
                            }
                        });

            }
        }

        // A long press opens the account picker; a chosen account comes back through
        // onClickAccountSubscribed and the add button through onClickAddNewAccount.
        findViewById(R.id.nav_my_profile_layout).setOnLongClickListener(view -> {
            bottomSheetDialog = new AccountBottomSheetFragment();
            bottomSheetDialog.show(getSupportFragmentManager(), "Accounts");
            return true;
        });
        //connect to the socket
        try {
            // The socket uses the same base URL as the REST calls and listens for an event whose
            // name is the user's ID.
            mSocket = IO.socket(getString(R.string.BASE_URL_SERVER));
            mSocket.on(Socket.EVENT_CONNECT, onConnect);
            mSocket.on(Socket.EVENT_DISCONNECT, onDisconnect);
            mSocket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
            mSocket.on(CURRENT_USER.getId(), onNewMessage);
            mSocket.connect();
        } catch (URISyntaxException e) {
            // A malformed server URL stops the activity with an unchecked exception instead of
            // running without a socket.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The socket is null when onCreate took the login path, hence the check.
        if (mSocket != null) {
            mSocket.disconnect();
        }
        if (CURRENT_USER != null) {
            // Saving here keeps the active account choice and in-memory changes, such as GSM
            // verification, for the next launch.
            saveUserDetails(CURRENT_USER);
        }
    }

    private void saveUserDetails(UserDetails userDetails) {
        // The user object is written first, then the credentials JSON gets defAccIndex, defAcc and
        // defAccName, the keys that onCreate and callApiToUpdateUser read back.
        FileOrganizer.writeFile(getFilesDir() + "/" + getString(R.string.app_user_info_object_file_name), userDetails);
        try {
            String pathName = this.getFilesDir() + "/" + this.getString(R.string.app_user_credentials_info_file_name);
            JSONObject jsonObject = FileOrganizer.readJsonObject(pathName);
            //that should never happen! when it does:
            if (jsonObject == null) {
                // Without a credentials file the stored account choice cannot be kept, so the user
                // is sent to log in again.
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                return;
            }
            jsonObject.put("defAccIndex", userDetails.getActiveAccount());
            jsonObject.put("defAcc", userDetails.getCurrentAccount().getId());
            // An account with no company stores an empty name instead of failing.
            jsonObject.put("defAccName", userDetails.getCurrentAccount().getCompany() != null ? userDetails.getCurrentAccount().getCompany().getCompanyName() : "");
            FileOrganizer.writeFile(pathName, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onClickNavHome(View view) {
        ((RadioGroup) findViewById(R.id.bottom_nav_radio_groups)).check(R.id.rb_bottom_nav_home);
        // Clearing and then pushing the current screen leaves one history entry, so the next back
        // press asks to confirm exit.
        prevSelected.clear();
        prevSelectedFragmentPage.clear();

        prevSelectedFragmentPage.add(selectedFragmentPage);
        prevSelected.add(selected);

        selectedFragmentPage = 1;

        // If the home container is already shown only its page changes, with no new transaction;
        // otherwise a new container opens on the home page.
        if (selected == null || selected.getClass() != HomeContainerFragment.class) {
            selected = new HomeContainerFragment(selectedFragmentPage);
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.main_fragments_container, selected).commit();
        } else {
            ((HomeContainerFragment) selected).changePage(selectedFragmentPage);
        }
    }

    /**
     * Same as onClickNavHome but opens page 0, the contacts page.
     */
    public void onClickNavContacts(View view) {
        ((RadioGroup) findViewById(R.id.bottom_nav_radio_groups)).check(R.id.rb_bottom_nav_contact);
        prevSelected.clear();
        prevSelectedFragmentPage.clear();

        prevSelectedFragmentPage.add(selectedFragmentPage);
        prevSelected.add(selected);

        selectedFragmentPage = 0;

        if (selected == null || selected.getClass() != HomeContainerFragment.class) {
            selected = new HomeContainerFragment(selectedFragmentPage);
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.main_fragments_container, selected).commit();
        } else {
            ((HomeContainerFragment) selected).changePage(selectedFragmentPage);
        }
    }

    /**
     * Unlike home and contacts this does not clear the history, so back returns to the page that
     * was shown before.
     */
    public void onClickNavMyQR(View view) {
        ((RadioGroup) findViewById(R.id.bottom_nav_radio_groups)).check(R.id.rb_bottom_nav_myqr);
        prevSelectedFragmentPage.add(selectedFragmentPage);
        prevSelected.add(selected);

        selectedFragmentPage = 2;

        if (selected == null || selected.getClass() != HomeContainerFragment.class) {
            selected = new HomeContainerFragment(selectedFragmentPage);
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.main_fragments_container, selected).commit();
        } else {
            ((HomeContainerFragment) selected).changePage(selectedFragmentPage);
        }
    }

    /**
     * Both stacks end empty and selectedFragmentPage is left as it was; a back press here goes
     * straight to the exit prompt.
     */
    public void onClickNavFollowerNotifications(View view) {
        ((RadioGroup) findViewById(R.id.bottom_nav_radio_groups)).check(R.id.rb_bottom_nav_wallet);
        prevSelected.clear();
        prevSelectedFragmentPage.clear();

        selected = new FollowerNotificationFragment(false);
        getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.main_fragments_container, selected).commit();
    }

    /**
     * Opens the profile container on page 1, the index onClickCompanyTextView also uses, and keeps
     * the previous screen for back.
     */
    public void onClickNavMyProfile(View view) {
        ((RadioGroup) findViewById(R.id.bottom_nav_radio_groups)).check(R.id.rb_bottom_nav_myprofile);
        prevSelected.add(selected);
        prevSelectedFragmentPage.add(selectedFragmentPage);

        selectedFragmentPage = 1;

        if (selected == null || selected.getClass() != ProfilesContainerFragment.class) {
            selected = new ProfilesContainerFragment(selectedFragmentPage);
            // The fade transition is applied only on this navigation path.
            getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).addToBackStack(null).replace(R.id.main_fragments_container, selected).commit();
        } else {
            ((ProfilesContainerFragment) selected).changePage(selectedFragmentPage);
        }
    }

    public void onClickScanIvButton(View view) {
        Intent intent = new Intent(this, QRScannerActivity.class);
        // The scan result comes back to onActivityResult under RQ_QR_SCAN.
        startActivityForResult(intent, RQ_QR_SCAN);
    }

    public void onClickAddWithId(View view) {
        prevSelected.add(selected);
        prevSelectedFragmentPage.add(selectedFragmentPage);
        selected = new AddWithIdFragment();
        // No fragment back stack entry is added; returning is done only through the two stacks in
        // goBack.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_fragments_container, selected).commit();
    }

    public void onClickSpecialsForYouButton(View view) {
        ImageView img = (ImageView) view;
        Drawable openSpecialsDrawable = ContextCompat.getDrawable(this, R.drawable.ic_action_specials_for_you);
        // Drawable instances differ, so the shared constant state is compared; the open icon means
        // open specials, any other icon makes the tap act as back.
        if (openSpecialsDrawable != null && img.getDrawable().getConstantState() == openSpecialsDrawable.getConstantState()) {
            prevSelected.add(selected);
            prevSelectedFragmentPage.add(selectedFragmentPage);
            selected = new SpecialsForYouFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.main_fragments_container, selected).commit();
        } else {
            goBack();
        }
    }

    private void goBack() {
        // Both stacks must be non-empty. If the previous entry is the same container class only
        // its page is restored; otherwise the previous fragment is put back by replace. For
        // example, from home page 1 a tap on my QR pushes (home, 1); back then peeks home, pops it
        // and calls changePage(1).
        if (!prevSelectedFragmentPage.isEmpty() && !prevSelected.isEmpty()) {
            if (prevSelected.peek().getClass() == selected.getClass()) {
                if (prevSelected.peek().getClass() == HomeContainerFragment.class) {
                    prevSelected.pop();
                    ((HomeContainerFragment) selected).changePage(prevSelectedFragmentPage.pop());
                } else if (prevSelected.peek().getClass() == ProfilesContainerFragment.class) {
                    prevSelected.pop();
                    ((ProfilesContainerFragment) selected).changePage(prevSelectedFragmentPage.pop());
                } else if (prevSelected.peek().getClass() == MenuContainerFragment.class) {
                    // For the menu container the popped instance becomes the selected fragment and
                    // the popped page becomes current.
                    selected = prevSelected.pop();
                    selectedFragmentPage = prevSelectedFragmentPage.pop();
                    ((MenuContainerFragment) selected).changePage(selectedFragmentPage);
                }
            } else {
                if (prevSelected.size() != 0) {
                    // The previous fragment instance is shown again; its page entry is dropped, so
                    // the fragment shows whatever page it holds.
                    selected = prevSelected.pop();
                    prevSelectedFragmentPage.pop();
                    // Only a return to the profile container resets the bottom nav selection.
                    if (selected instanceof ProfilesContainerFragment) {
                        ((RadioGroup) findViewById(R.id.bottom_nav_radio_groups)).check(R.id.rb_bottom_nav_myprofile);
                    }
                    getSupportFragmentManager().beginTransaction().replace(R.id.main_fragments_container, selected).commit();
                }
            }
        }
    }

    /**
     * Pushes the current screen, then switches the shown profile container to page 0; selected
     * must be a ProfilesContainerFragment here.
     */
    public void onClickPersonalTextView(View view) {
        addPrevSelected(getSelected());
        addPrevSelectedFragmentPage(getSelectedFragmentPage());

        setSelected(selected);
        setSelectedFragmentPage(0);
        ((ProfilesContainerFragment) selected).changePage(0);
    }

    /**
     * Same as onClickPersonalTextView but for page 1.
     */
    public void onClickCompanyTextView(View view) {
        addPrevSelected(getSelected());
        addPrevSelectedFragmentPage(getSelectedFragmentPage());

        setSelected(selected);
        setSelectedFragmentPage(1);
        ((ProfilesContainerFragment) selected).changePage(1);
    }

    /**
     * Same as onClickPersonalTextView but for page 2.
     */
    public void onClickBankTextView(View view) {
        addPrevSelected(getSelected());
        addPrevSelectedFragmentPage(getSelectedFragmentPage());

        setSelected(selected);
        setSelectedFragmentPage(2);
        ((ProfilesContainerFragment) selected).changePage(2);
    }

    public void onClickMenuIcon(View view) {
        prevSelected.add(selected);
        prevSelectedFragmentPage.add(selectedFragmentPage);
        // The menu opens on page 0; back inside the menu is handled by goBack and
        // onClickMenuIconOnMenu.
        selected = new MenuContainerFragment();
        selectedFragmentPage = 0;

        getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.main_fragments_container, selected).commit();
    }

    public void onClickProfileImage(View view) {
        selectImage(this);
    }

    //creates a temp image file and keeps its path in currentPhotoPath
    private File createImageFile() throws IOException {
        // The name uses a yyyyMMdd_HHmmss timestamp with the US locale so its digits do not vary
        // with the device language.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // The app's own external pictures folder, which getExternalFilesDir gives without a
        // storage permission.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile adds random characters between prefix and suffix, so two captures in the
        // same second still get different files.
        File image = File.createTempFile(imageFileName, /* prefix */".jpg", /* suffix */storageDir /* directory */);

        // keep the path to read the captured photo later
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    private void selectImage(Context context) {
        // Options are matched by their label text, so the three strings must stay different from
        // each other.
        final CharSequence[] options = {getString(R.string.capture_str), getString(R.string.pick_from_gallery_str), getString(R.string.go_back_str)};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.choose_your_pp_str);

        builder.setItems(options, (dialog, item) -> {
            if (options[item].equals(getString(R.string.capture_str))) {
                // Without camera permission the request is made here, and
                // onRequestPermissionsResult opens the camera if it is granted.
                if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    openCameraToTakePP();
                } else {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, RQ_OPEN_CAMERA);
                }
            } else if (options[item].equals(getString(R.string.pick_from_gallery_str))) {
                Intent intent = new Intent();
                intent.setType("image/*"); //Set the data and type. Get all image types.
                intent.setAction(Intent.ACTION_PICK);
                startActivityForResult(Intent.createChooser(intent, getString(R.string.which_one_str)), RQ_SELECT_FROM_GALLERY);
            } else if (options[item].equals(getString(R.string.go_back_str))) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void openCameraToTakePP() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        try {
            // The authority string must match the FileProvider declared for the app, or
            // getUriForFile throws; if creating the file fails the camera is not started.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.example.android.fileprovider", createImageFile()));
            startActivityForResult(takePictureIntent, RQ_CAPTURE_PHOTO);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RQ_OPEN_CAMERA) {
            // An empty grantResults array, as on an interrupted request, is handled like a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCameraToTakePP();
            } else {
                showMainActivityToastMessage(getString(R.string.camera_permission_issue_str), 1500);
            }
        }
    }

    /*This is the one when bottom sheet triggers a click and wants to choose another account.*/
    public void onClickAccountSubscribed(Account chosenAcc, int index) {
        // The index goes into the account list and is stored as defAccIndex so the choice survives
        // a restart.
        CURRENT_USER.setActiveAccount(index);
        try {
            String pathName = this.getFilesDir() + "/" + this.getString(R.string.app_user_credentials_info_file_name);
            JSONObject jsonObject = FileOrganizer.readJsonObject(pathName);
            // A missing credentials file is replaced by a new JSON object, unlike saveUserDetails,
            // which sends the user to log in.
            if (jsonObject == null)
                jsonObject = new JSONObject();
            jsonObject.put("defAccIndex", CURRENT_USER.getActiveAccount());
            jsonObject.put("defAcc", CURRENT_USER.getCurrentAccount().getId());
            Company chosenCompany = CURRENT_USER.getCurrentAccount().getCompany();
            if (chosenCompany == null) {
                chosenCompany = new Company(); //so never gonna be null
                chosenCompany.setCompanyName(getString(R.string.anonymous_company_str));
            }
            jsonObject.put("defAccName", chosenCompany.getCompanyName());
            FileOrganizer.writeFile(pathName, jsonObject);
        } catch (JSONException ignored) {
        }

        // Only the three container types shown here reload for the new account; other fragments
        // are left as they are.
        if (getSelected() != null) {
            if (getSelected() instanceof ProfilesContainerFragment)
                ((ProfilesContainerFragment) getSelected()).notifyAccountChanged();
            else if (getSelected() instanceof HomeContainerFragment)
                ((HomeContainerFragment) getSelected()).notifyAccountChanged();
            else if (getSelected() instanceof FollowerNotificationFragment)
                ((FollowerNotificationFragment) getSelected()).notifyAccountChanged(this);
        }

        // The nav icon is loaded from the account's cached file; if that file is missing
        // setImageURI leaves no drawable and the default icon is set.
        if (chosenAcc.getImage() == null || chosenAcc.getImage().equals("")) {
            ((ImageView) findViewById(R.id.nav_my_profile)).setImageResource(R.drawable.ic_profile_action_icon);
        } else {
            ((ImageView) findViewById(R.id.nav_my_profile)).setImageURI(Uri.fromFile(new File(getFilesDir(), CURRENT_USER.getCurrentAccount().getId() + ".jpeg")));
            if (((ImageView) findViewById(R.id.nav_my_profile)).getDrawable() == null) {
                ((ImageView) findViewById(R.id.nav_my_profile)).setImageResource(R.drawable.ic_profile_action_icon);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        Log.i(TAG, "onActivityResult: \nreqC: " + requestCode + "\nresC: " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RQ_QR_SCAN) {
            if (resultCode == RESULT_OK) {
                // The scanner adds the contact itself; this code only refreshes the home
                // container, which it assumes is shown, and reports the name.
                String contactID = data.getStringExtra("contactName");
                ((HomeContainerFragment) selected).notifyAccountChanged();
                showMainActivityToastMessage(contactID + " " + getString(R.string.successfully_added_str), 1500);
            } else if (resultCode == QRScannerActivity.RESULT_ALREADY_ADDED) { //user already on the contact list
                showMainActivityToastMessage(data.getStringExtra("contactName") + " " + getString(R.string.already_on_contact_list_str), 1500);
            }
            // Checked apart from the branches above; a cancel can carry no data, and this path
            // never reads the intent.
            if (resultCode == RESULT_CANCELED) {
                showMainActivityToastMessage(getString(R.string.scanning_cancelled_str), 1500);
            }
        } else if (requestCode == RQ_SELECT_FROM_GALLERY) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Uri contentURI = data.getData();
                    int color = ContextCompat.getColor(this, R.color.boo_color_general);
                    // The picked image opens in the cropper with an oval, fixed-ratio frame; the
                    // result returns under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                    CropImage.activity(contentURI).setCropShape(CropImageView.CropShape.OVAL)
                            .setBorderLineColor(color)
                            .setBorderCornerColor(color)
                            .setFixAspectRatio(true)
                            .setActivityTitle(getString(R.string.cut_img_str))
                            .setCropMenuCropButtonTitle(getString(R.string.done_str))
                            .start(this);
                }
            }
        } else if (requestCode == RQ_CAPTURE_PHOTO) {
            if (resultCode == RESULT_OK) {
                // The camera wrote to the file made by createImageFile, so that path stands in for
                // the absent result data.
                Uri contentURI = Uri.fromFile(new File(currentPhotoPath));
                int color = ContextCompat.getColor(this, R.color.boo_color_general);
                CropImage.activity(contentURI).setCropShape(CropImageView.CropShape.OVAL)
                        .setBorderLineColor(color)
                        .setBorderCornerColor(color)
                        .setFixAspectRatio(true)
                        .setActivityTitle(getString(R.string.cut_img_str))
                        .setCropMenuCropButtonTitle(getString(R.string.done_str))
                        .start(this);
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                // The profile page's image updates only while its view exists; the nav icon is
                // updated in the background either way.
                if (selected.getView() != null) {
                    ((CircleImageView) selected.getView().findViewById(R.id.profile_image)).setImageURI(resultUri);
                }
                new TaskRunner().executeAsync(new TaskRunner.UriResizeToBitmap(this, resultUri, 50), (bmImage) -> ((CircleImageView) findViewById(R.id.nav_my_profile)).setImageBitmap(bmImage));

                // The cropped picture is copied in 1024-byte chunks into the account's cache file;
                // copyOfRange writes only the bytes read in each pass.
                byte[] buffer = new byte[1024];
                int read;

                File saveFile = new File(getFilesDir(), CURRENT_USER.getCurrentAccount().getId() + ".jpeg");
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = getContentResolver().openInputStream(resultUri);
                    out = new FileOutputStream(saveFile);
                    while ((read = in.read(buffer)) > 0) {
                        out.write(Arrays.copyOfRange(buffer, 0, Math.max(0, read)));
                    }
                } catch (Exception ignored) {
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException ignored) {
                        ignored.printStackTrace();
                    }
                    // Runs from finally, so the upload is tried even when the copy threw.
                    multipartImageUpload();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError().printStackTrace(); //just to check for error
            }
        } else if (requestCode == RQ_CONTACT_DETAILS) {
            // A deleted contact refreshes the list only while the home container is shown; the
            // removed-account case casts without that check.
            if (resultCode == ContactBooDetailsActivity.DELETE_CONTACT) {
                if (selected instanceof HomeContainerFragment) {
                    ((HomeContainerFragment) selected).notifyContactAdded();
                    showMainActivityToastMessage(getString(R.string.contact_deleted_successfully_str), 1500);
                }
            } else if (resultCode == ContactBooDetailsActivity.DELETE_REMOVED_ACCOUNT) {
                ((HomeContainerFragment) selected).notifyContactAdded();
                showMainActivityToastMessage(getString(R.string.removed_account_deleted_str), 1500);
            }
        }
    }

    private void multipartImageUpload() {
        File imageSaved = new File(getFilesDir(), CURRENT_USER.getCurrentAccount().getId() + ".jpeg");
        Bitmap bitmap = BitmapFactory.decodeFile(imageSaved.getPath());
        long imgFileSizeInBytes = imageSaved.length();
        // The JPEG quality is 60,000,000 divided by the file size in bytes, kept between 10 and
        // 100: 1,200,000 bytes gives 50, 300,000 gives 200 and so 100, and 10,000,000 gives 6 and
        // so 10. The file must be non-empty, since a zero length makes the division throw
        // ArithmeticException.
        int value = (int) (60000000 / imgFileSizeInBytes); //bigger files get a lower quality
        value = Math.min(Math.max(value, 10), 100);

        // The file is recompressed in place first, so the upload sends the smaller file.
        new TaskRunner().executeAsync(new TaskRunner.SaveBitmap(bitmap, imageSaved, value), (result) -> {
            if (result) {
                RequestBody requestFile = RequestBody.create(imageSaved, MediaType.parse("image/*"));
                // The file goes in a form part named upload, with its own file name, which is the
                // account ID plus .jpeg.
                MultipartBody.Part body = MultipartBody.Part.createFormData("upload", imageSaved.getName(), requestFile);
                RequestBody userIDRequestFile = RequestBody.create("upload", MediaType.parse("text/plain"));

                Call<ServerResponses> request = RetrofitClient.getAPIService(getString(R.string.BASE_URL_SERVER)).postImage(body, userIDRequestFile);
                request.enqueue(new Callback<ServerResponses>() {
                    @Override
                    public void onResponse(@NonNull Call<ServerResponses> call, @NonNull Response<ServerResponses> response) {
                        if (response.code() == 200) {
                            if (response.body() != null) {
                                // The server's response string becomes the account's image value,
                                // and the shown container reloads to use it.
                                CURRENT_USER.getCurrentAccount().setImage(response.body().getResponse());
                            }
                            if (selected instanceof HomeContainerFragment) {
                                ((HomeContainerFragment) selected).notifyAccountChanged();
                            } else if (selected instanceof ProfilesContainerFragment) {
                                ((ProfilesContainerFragment) selected).notifyAccountChanged();
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ServerResponses> call, @NonNull Throwable t) {
                        showMainActivityToastMessage(getString(R.string.img_load_unsuccessful_str), 3000);
                    }
                });
            }
        });
    }

    /*onClick for BooGift circle button, that on home page buy button*/
    public void onClickBooGiftCircle(View view) {
        ((ImageView) view.getRootView().findViewById(R.id.boo_para_buy_button))
                .setImageResource(R.drawable.ic_buy_boogift_button);
        // The BooPara card shrinks to 0.8 and the BooGift card comes to the front at full size,
        // with the buy button and top logo switched to match; onClickBooParaCircle does the
        // reverse.
        view.getRootView().findViewById(R.id.boo_para_container)
                .setScaleX(0.8f);
        view.getRootView().findViewById(R.id.boo_para_container)
                .setScaleY(0.8f);

        view.getRootView().findViewById(R.id.boo_gift_container)
                .bringToFront();
        view.getRootView().findViewById(R.id.boo_gift_container)
                .setScaleX(1.f);
        view.getRootView().findViewById(R.id.boo_gift_container)
                .setScaleY(1.f);

        ((ImageView) view.getRootView().findViewById(R.id.iv_boo_para_top_logo))
                .setImageResource(R.drawable.ic_dark_boo_gift_logo);
    }

    /*onClick for BooPara circle button, that on home page buy button*/
    public void onClickBooParaCircle(View view) {
        ((ImageView) ((View) view.getParent().getParent().getParent()).findViewById(R.id.boo_para_buy_button))
                .setImageResource(R.drawable.ic_yaheyya_button);
        // Mirror of onClickBooGiftCircle; the buy button is found three parents up from the tapped
        // view, while the other views are found from the root view.
        view.getRootView().findViewById(R.id.boo_gift_container)
                .setScaleX(0.8f);
        view.getRootView().findViewById(R.id.boo_gift_container)
                .setScaleY(0.8f);

        view.getRootView().findViewById(R.id.boo_para_container)
                .bringToFront();
        view.getRootView().findViewById(R.id.boo_para_container)
                .setScaleX(1.f);
        view.getRootView().findViewById(R.id.boo_para_container)
                .setScaleY(1.f);

        ((ImageView) view.getRootView().findViewById(R.id.iv_boo_para_top_logo))
                .setImageResource(R.drawable.ic_dark_boo_para_logo);
    }

    /*onClick for Boo Para logo on the home page on top in buy page*/
    public void onClickBooPara(View view) {
        // The history is cleared and seeded with the new page 3, not the previous screen, so a
        // back press here asks to confirm exit.
        prevSelected.clear();
        prevSelectedFragmentPage.clear();

        selectedFragmentPage = 3;

        prevSelectedFragmentPage.add(selectedFragmentPage);
        prevSelected.add(selected);

        ((HomeContainerFragment) selected).changePage(selectedFragmentPage);
    }

    public void onClickBuyButton(View view) {
    }

    public boolean isSubscribed() {
        return isSubscribed;
    }

    public void setSubscribed(boolean subscribed) {
        isSubscribed = subscribed;
    }

    public void onClickAddNewAccount(View view) {
        // Ignores taps while a create request is pending.
        if (!shouldWaitCallApiService) {
            if (!isSubscribed) {
                // Without a subscription the billing flow starts and the account sheet closes;
                // this button is reached from that sheet.
                this.billing.create(-1, true);
                showMainActivityToastMessage(getString(R.string.inform_the_user_subscription_required), 2000, RelativeLayout.ALIGN_PARENT_TOP);
                bottomSheetDialog.dismiss();
            } else {
                shouldWaitCallApiService = true;
                APIService apiService = RetrofitClient.getAPIService(getString(R.string.BASE_URL_SERVER));
                HashMap<String, String> hash_map = new HashMap<>();
                hash_map.put("_id", CURRENT_USER.getId());
                hash_map.put("control", "create");
                Call<ServerResponses> req = apiService.postNewDataCompBank(hash_map);

                req.enqueue(new Callback<ServerResponses>() {
                    @Override
                    public void onResponse(@NonNull Call<ServerResponses> call, @NonNull Response<ServerResponses> response) {
                        if (response.body() != null) {
                            if (response.body().getResponseCode().equals("true")) {
                                //add new account to the "UserDetails"
                                Account account = new Account();
                                account.setId(response.body().getResponse());
                                Company comp = new Company();
                                comp.setCompanyName(getString(R.string.anonymous_company_str));
                                Bank bank = new Bank();
                                bank.setId("NA");
                                account.setCompany(comp);
                                account.setBanks(bank);
                                account.setImage(null);
                                // The active index is set to the current count before the append,
                                // so it points at the new account; with two accounts the index
                                // becomes 2, the new third entry.
                                CURRENT_USER.setActiveAccount(CURRENT_USER.getAccounts().size());
                                CURRENT_USER.addAccount(account);
                                // At five accounts or more the add button is hidden.
                                if (CURRENT_USER.getAccounts().size() > 4 && view != null) {
                                    view.setVisibility(View.GONE);
                                }
                                FileOrganizer.writeFile(getFilesDir() + "/" + getString(R.string.app_user_info_object_file_name), CURRENT_USER);
                                //write this current account as default on file
                                try {
                                    String pathName = MainActivity.this.getFilesDir() + "/" + MainActivity.this.getString(R.string.app_user_credentials_info_file_name);
                                    JSONObject jsonObject = FileOrganizer.readJsonObject(pathName);
                                    if (jsonObject == null) {
                                        //if the file could not be read, delete it.
                                        File f = new File(pathName);
                                        // An unreadable credentials file is deleted instead of
                                        // being rewritten.
                                        f.delete();
                                    } else {
                                        //if file exists, just change the account info on it.
                                        jsonObject.put("defAccIndex", CURRENT_USER.getActiveAccount());
                                        jsonObject.put("defAcc", CURRENT_USER.getCurrentAccount().getId());
                                        jsonObject.put("defAccName", CURRENT_USER.getCurrentAccount().getCompany().getCompanyName());
                                        FileOrganizer.writeFile(pathName, jsonObject);
                                    }
                                } catch (JSONException | NullPointerException ignored) {
                                }

                                // The previous screen is pushed so back returns to it from the new
                                // account's company page, page 1.
                                prevSelected.add(selected);
                                prevSelectedFragmentPage.add(selectedFragmentPage);

                                selectedFragmentPage = 1;
                                if (bottomSheetDialog != null)
                                    bottomSheetDialog.dismiss();
                                ((ImageView) findViewById(R.id.nav_my_profile)).setImageResource(R.drawable.ic_profile_action_icon);
                                if (selected != null && selected.getClass() == ProfilesContainerFragment.class) {
                                    ((ProfilesContainerFragment) selected).notifyAccountChanged();
                                    ((ProfilesContainerFragment) selected).changePage(selectedFragmentPage);
                                } else {
                                    selected = new ProfilesContainerFragment(selectedFragmentPage);
                                    getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.main_fragments_container, selected).commit();
                                }
                                showMainActivityToastMessage(getString(R.string.account_created_successfully_str), 1000);
                            } else {
                                Log.i(TAG, "onResponse: " + response.body());
                                showMainActivityToastMessage(getString(R.string.error_while_save_information_str), 1500);
                            }
                        }
                        // Cleared even when the body is null, so a failed parse does not block
                        // later taps.
                        shouldWaitCallApiService = false;
                    }

                    @Override
                    public void onFailure(@NonNull Call<ServerResponses> call, @NonNull Throwable t) {
                        showMainActivityToastMessage(getString(R.string.account_could_not_be_created_str), 3000);
                        shouldWaitCallApiService = false;
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        // One entry or none means a root screen: the first press arms QUIT_ON_BACK_PRESSED and
        // shows a prompt, and a second press within two seconds finishes the activity and ends the
        // process.
        if (prevSelectedFragmentPage.size() <= 1) {
            if (QUIT_ON_BACK_PRESSED) {
                finish();
                System.exit(0);
            }
            QUIT_ON_BACK_PRESSED = true;
            showMainActivityToastMessage(getString(R.string.press_again_to_exit), 2000);
            // The interval equals the total time, so no tick comes before the end, and onFinish
            // clears the flag after two seconds.
            new CountDownTimer(2000, 2000) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    QUIT_ON_BACK_PRESSED = false;
                }
            }.start();
        } else {
            goBack();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with onRestart: the network callback is dropped while the activity is stopped and
        // registered again when it comes back.
        mCCReceiver.unRegisterNetworkCallback();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mCCReceiver.registerNetworkCallback();
    }

    /**
     * The connect, error and disconnect events are registered with no-op handlers.
     */
    private final Emitter.Listener onConnect = args -> {
    };

    private final Emitter.Listener onConnectError = args -> {
    };

    private final Emitter.Listener onDisconnect = args -> {

    };

    /**
     * Socket events arrive off the main thread, so the work is posted to the UI thread; args[0]
     * must be a JSONObject, and a payload without a name shows no message.
     */
    private final Emitter.Listener onNewMessage = args -> runOnUiThread(() -> {
        JSONObject data = (JSONObject) args[0];
        try {
            String cardOwnerName = data.getString("name");
            showMainActivityToastMessage(getString(R.string.user_get_your_card_notification_str) + " " + cardOwnerName, 4200);
        } catch (JSONException e) {
            return;
        }
    });

    public void showMainActivityToastMessage(String toastCustomMessage, int duration) {
        // The toast is a view inflated into the activity's root RelativeLayout and pinned to the
        // bottom; each call adds its own view, so toasts fired together appear at the same spot.
        RelativeLayout toastCont = findViewById(R.id.MAIN_ACTIVITY_RELATIVE_LAYOUT);
        TextView messageLayout = (TextView) getLayoutInflater().inflate(R.layout.boo_custom_toast, toastCont, false);
        messageLayout.setText(toastCustomMessage);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) messageLayout.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        messageLayout.setLayoutParams(layoutParams);
        toastCont.addView(messageLayout);
        AlphaAnimation in = new AlphaAnimation(0f, 1f);
        AlphaAnimation out = new AlphaAnimation(1f, 0f);
        in.setDuration(1200);
        out.setDuration(1200);
        in.setFillAfter(true);
        out.setFillAfter(true);
        // The fade-out is set when the fade-in ends and waits for duration before running, so a
        // call with 1500 stays up about 1200 + 1500 + 1200 = 3900 ms.
        out.setStartOffset(in.getStartOffset() + duration);
        in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                messageLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                messageLayout.setAnimation(out);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view is removed when the fade-out ends, so the layout does not gather
                // finished toasts.
                toastCont.removeView(messageLayout);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        messageLayout.startAnimation(in);
    }

    /**
     * Same as the two-argument version, but the caller picks the RelativeLayout rule, for example
     * ALIGN_PARENT_TOP.
     */
    public void showMainActivityToastMessage(String toastCustomMessage, int duration, int layoutParameter) {
        RelativeLayout toastCont = findViewById(R.id.MAIN_ACTIVITY_RELATIVE_LAYOUT);
        TextView messageLayout = (TextView) getLayoutInflater().inflate(R.layout.boo_custom_toast, toastCont, false);
        messageLayout.setText(toastCustomMessage);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) messageLayout.getLayoutParams();
        layoutParams.addRule(layoutParameter, RelativeLayout.TRUE);
        messageLayout.setLayoutParams(layoutParams);
        toastCont.addView(messageLayout);
        AlphaAnimation in = new AlphaAnimation(0f, 1f);
        AlphaAnimation out = new AlphaAnimation(1f, 0f);
        in.setDuration(1200);
        out.setDuration(1200);
        in.setFillAfter(true);
        out.setFillAfter(true);
        out.setStartOffset(in.getStartOffset() + duration);
        in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                messageLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                messageLayout.setAnimation(out);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                toastCont.removeView(messageLayout);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        messageLayout.startAnimation(in);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With the SINGLE_TOP pending intent from onResume, tags seen while this activity is in
        // front arrive here instead of starting a new activity.
        handleNfcIntent(intent);
    }

    private void handleNfcIntent(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        Log.i(TAG, "handleNfcIntent: nfc.Tag:" + tag);
        Log.i(TAG, "handleNfcIntent: if dışı:" + intent.getAction());
        // For NDEF intents only the first message is read; all its record payloads except the
        // package record are joined, and the first ten-character run of uppercase letters or
        // digits is used as the ID.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            Log.i(TAG, "handleNfcIntent: if içi");
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMsgs != null) {
                NdefRecord[] records = ((NdefMessage) rawMsgs[0]).getRecords();
                StringBuilder payloads = new StringBuilder();
                String item;
                for (NdefRecord record : records) {
                    // The bytes are decoded with the platform default charset.
                    item = new String(record.getPayload());
                    if (!item.equals(PACKAGE_STRING)) {
                        Log.i(TAG, "handleNfcIntent: " + item);
                        payloads.append(item);
                    }
                }
                String regex = "([A-Z0-9]{10})";
                Pattern pat = Pattern.compile(regex);
                Log.i(TAG, "handleNfcIntent: READ STR ALL: " + payloads.toString());
                Matcher matc = pat.matcher(payloads.toString());
                if (matc.find()) {
                    callApiAddContact(matc.group());
                } else {
                    showMainActivityToastMessage(getString(R.string.not_a_valid_tag_str), 1000);
                }
            } else {
                showMainActivityToastMessage(getString(R.string.empty_tag_str), 2000);
            }
        } else if (tag != null && !addContactApiLocker) {
            //no NDEF message, read the tag through the card reader
            enableReaderMode();
            mCardReader.onTagDiscovered(tag);
        }

    }

    @Override
    public void onAccountReceived(final String account) {
        // Reader mode is turned off before the answer is checked, so one read is made per tag.
        disableReaderMode();
        // Text before the last END marker is the ID and must be exactly ten characters:
        // AB12CD34EFEND gives AB12CD34EF. Without the marker the whole string must be ten
        // characters.
        if (account.contains("END")) {
            runOnUiThread(() -> {
                int en = account.lastIndexOf("END");
                String booId = account.substring(0, en);
                if (booId.length() == 10) {
                    callApiAddContact(booId);
                } else {
                    showMainActivityToastMessage(booId + " " + getString(R.string.is_not_a_boo_id_str), 3000);
                }
            });
        } else {
            runOnUiThread(() -> {
                if (account.length() == 10) {
                    callApiAddContact(account);
                } else {
                    showMainActivityToastMessage(account + " " + getString(R.string.is_not_a_boo_id_str), 3000);
                }
            });
        }
    }

    private void enableReaderMode() {
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
        if (nfc != null) {
            // Reader mode uses READER_FLAGS for NFC-A without the NDEF check, and passes no
            // extras.
            nfc.enableReaderMode(this, mCardReader, READER_FLAGS, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(this);

        if (mAdapter != null) {
            // Null filters and tech lists let foreground dispatch catch every tag while this
            // activity is in front.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            mAdapter.enableForegroundDispatch(this, pendingIntent, null, null);

            // The launch intent is handled once; later tags arrive through onNewIntent.
            if (!launchIntentHandled) {
                launchIntentHandled = true;
                // Only runs on devices with an NFC adapter, since it is inside the adapter check.
                handleNfcIntent(getIntent());
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mAdapter != null) {
            // Foreground dispatch must be turned off before the activity leaves the foreground,
            // which is why it is paired with onResume.
            mAdapter.disableForegroundDispatch(this);
        }
    }

    private void disableReaderMode() {
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
        if (nfc != null) {
            nfc.disableReaderMode(this);
        }
    }

    private void callApiToUpdateUser() {
        // The stored email and password are sent again to fetch fresh user data; without a
        // credentials file nothing is requested.
        JSONObject jsonObject = FileOrganizer.readJsonObject(this.getFilesDir() + "/" + this.getString(R.string.app_user_credentials_info_file_name));
        if (jsonObject != null) {
            try {
                String email = jsonObject.getString("email");
                String password = jsonObject.getString("password");
                APIService apiService = RetrofitClient.getAPIService(getString(R.string.BASE_URL_SERVER));
                HashMap<String, String> hash_map = new HashMap<>();
                hash_map.put("email", email);
                hash_map.put("password", password);
                Call<ServerResponses> req = apiService.postUserDataWithCredentials(hash_map);

                req.enqueue(new Callback<ServerResponses>() {
                    @Override
                    public void onResponse(@NonNull Call<ServerResponses> call, @NonNull Response<ServerResponses> response) {
                        if (response.body() != null) {
                            switch (response.body().getResponseCode()) {
                                case "true":
                                    // On success the object file and CURRENT_USER are both
                                    // replaced, null contacts are removed, and the stored account
                                    // index is applied again.
                                    FileOrganizer.writeFile(MainActivity.this.getFilesDir() + "/" + MainActivity.this.getString(R.string.app_user_info_object_file_name), response.body().getUserData());
                                    CURRENT_USER = response.body().getUserData();
                                    CURRENT_USER.getCurrentAccount().getContacts().removeAll(Collections.singleton(null));
                                    JSONObject jsonObject = FileOrganizer.readJsonObject(MainActivity.this.getFilesDir() + "/" + MainActivity.this.getString(R.string.app_user_credentials_info_file_name));
                                    if (jsonObject != null) {
                                        try {
                                            CURRENT_USER.setActiveAccount(jsonObject.getInt("defAccIndex"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    break;
                                // An unknown email or a changed password sends the user back to
                                // the login screen; other response codes are ignored.
                                case "falseEmail":
                                    showMainActivityToastMessage(getString(R.string.user_is_not_exist_str), 3000);
                                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                                    finish();
                                    break;
                                case "falsePassword":
                                    showMainActivityToastMessage(getString(R.string.your_password_has_changed_str), 3000);
                                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                                    finish();
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ServerResponses> call, @NonNull Throwable t) {
                        // A failure shows a message only when the network is off.
                        if (ConnectionChangeReceiver.isNetworkOff()) {
                            showMainActivityToastMessage(getString(R.string.networkLostStr), 1200);
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void callApiAddContact(String boo_id) {
        Log.i(TAG, "callApiAddContact: +++++++++++++++");
        // Only one add request runs at a time; a second ID that arrives while one is pending is
        // dropped without a message.
        if (addContactApiLocker)
            return;
        addContactApiLocker = true;

        // The contact is added to the active account, looked up by index in the account list; the
        // last three arguments are passed as null.
        Call<ServerResponses> add_req = RetrofitClient.getAPIService(getString(R.string.BASE_URL_SERVER)).booContactAdd(MainActivity.CURRENT_USER.getAccounts().get(MainActivity.CURRENT_USER.getActiveAccount()).getId(), boo_id, null, null, null);
        add_req.enqueue(new Callback<ServerResponses>() {
            @Override
            public void onResponse(@NonNull Call<ServerResponses> call, @NonNull Response<ServerResponses> response) {
                // The lock is released before the response is handled, on success and in onFailure
                // alike.
                addContactApiLocker = false;
                if (response.body() != null) {
                    // true means added, false means no user has that ID, neutral means the contact
                    // is already on the list, and any other code is a general failure.
                    switch (response.body().getResponseCode()) {
                        case "true":
                            Contact newContact = response.body().getContact();
                            CURRENT_USER.getCurrentAccount().addContacts(newContact);
                            // Only a shown home container gets the new contact at once; other
                            // screens see it through the account's contact list.
                            if (selected.getClass() == HomeContainerFragment.class) {
                                ContactsFragment cf = ((HomeContainerFragment) selected).getCf();
                                if (cf != null) {
                                    cf.notifyContactAdded(newContact);
                                }
                            }
                            showMainActivityToastMessage("\"" + newContact.getName() + "\" " + getString(R.string.successfully_added_str), 3000);
                            break;
                        case "false":
                            //no user found with the given id
                            showMainActivityToastMessage("\"" + boo_id + "\" " + getString(R.string.user_id_not_found_str), 3000);
                            break;
                        case "neutral":
                            //the id is already on the contact list
                            Contact oldContact = response.body().getContact();
                            if (oldContact != null) {
                                showMainActivityToastMessage("\"" + oldContact.getName() + "\" " + getString(R.string.already_on_contact_list_str), 2000);
                            }
                            break;
                        default:
                            showMainActivityToastMessage(getString(R.string.user_could_not_added_str), 3000);
                            break;
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ServerResponses> call, @NonNull Throwable t) {
                addContactApiLocker = false;
                showMainActivityToastMessage(getString(R.string.server_issue_user_could_not_added_str), 3000);
            }
        });
    }

    public void onClickVerifyPersonalPhoneTV(View view) {
        gsmETPP = view.getRootView().findViewById(R.id.p_profile_gsm_edit_text);
        // The number field and country picker stay locked until the request finishes; both
        // callbacks unlock them.
        gsmETPP.setEnabled(false);
        ccpPP = view.getRootView().findViewById(R.id.p_prof_ccp);
        // A number that passes validation is set back through setFullNumber so the picker holds it
        // in its own format.
        if (ccpPP.isValidFullNumber()) {
            ccpPP.setFullNumber(ccpPP.getFullNumber());
        }
        Log.i(TAG, "onClickSaveButton: " + gsmETPP.getText().toString().replace(" ", ""));
        Log.i(TAG, "onClickSaveButton: " + ccpPP.getFullNumber());
        Log.i(TAG, "onClickSaveButton: " + ccpPP.getFullNumberWithPlus());
        Log.i(TAG, "onClickSaveButton: " + ccpPP.getFormattedFullNumber());
        ccpPP.setCcpClickable(false);
        callGsmVerifyApi();
    }

    private void callGsmVerifyApi() {
        // The shown fragment must be the profile container; if its personal page has no view the
        // request is not made.
        View v = ((ProfilesContainerFragment) this.selected).getPpf().getView();
        if (v == null)
            return;
        EditText gsmET = v.findViewById(R.id.p_profile_gsm_edit_text);
        if (!gsmET.getText().toString().isEmpty()) {
            CountryCodePicker ccp = v.findViewById(R.id.p_prof_ccp);
            String gsm = gsmET.getText().toString();
            // The number is sent as the country code with plus followed by the typed digits, for
            // example +1 and 5550100 as +15550100.
            String countryCode = ccp.getSelectedCountryCodeWithPlus();
            RetrofitClient.getAPIService(getString(R.string.BASE_URL_SERVER)).postGsmForCode(countryCode + gsm).enqueue(new Callback<ServerResponses>() {
                @Override
                public void onResponse(@NonNull Call<ServerResponses> call, @NonNull Response<ServerResponses> response) {
                    if (ccpPP != null) {
                        ccpPP.setCcpClickable(true);
                    }
                    if (gsmETPP != null) {
                        gsmETPP.setEnabled(true);
                    }
                    if (response.body() != null) {
                        // Only a true response opens the code dialog; other codes unlock the
                        // inputs without a message.
                        if (response.body().getResponseCode().equals("true")) {
                            showAlertDialog(gsm, countryCode);
                        }
                    }
                }

                @Override
                public void onFailure(@NonNull Call<ServerResponses> call, @NonNull Throwable t) {
                    if (ccpPP != null) {
                        ccpPP.setCcpClickable(true);
                    }
                    if (gsmETPP != null) {
                        gsmETPP.setEnabled(true);
                    }

                    if (ConnectionChangeReceiver.isNetworkOff()) {
                        showMainActivityToastMessage(getString(R.string.check_your_network_conn_str), 1000);
                    } else {
                        showMainActivityToastMessage(getString(R.string.error_try_again_later_str), 2000);
                    }
                }
            });
        } else {
            if (ccpPP != null) {
                ccpPP.setCcpClickable(true);
            }
            if (gsmETPP != null) {
                gsmETPP.setEnabled(true);
            }
            showMainActivityToastMessage(getString(R.string.gsm_is_not_valid_str), 1000);
        }
    }

    private void showAlertDialog(String gsm, String countryCode) {

        // Spaces are removed from the number and the code; these cleaned values are sent for
        // verification and saved on success.
        String finalGsm = gsm.replace(" ", "");
        String finalCcc = countryCode.replace(" ", "");

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this, R.style.CustomDialog);

        LayoutInflater inflater = this.getLayoutInflater();
        final View customLayout = inflater.inflate(R.layout.register_verification_layout, null);

        TextView et_send_mail_main = customLayout.findViewById(R.id.email_sent_textview);
        View v = ((ProfilesContainerFragment) selected).getPpf().getView();
        if (v == null)
            return;
        EditText gsmET = v.findViewById(R.id.p_profile_gsm_edit_text);
        CountryCodePicker ccp = v.findViewById(R.id.p_prof_ccp);
        // The dialog shows the number as it now stands in the profile page fields.
        et_send_mail_main.setText("(" + ccp.getSelectedCountryCodeWithPlus() + ") " + gsmET.getText());

        final EditText code = customLayout.findViewById(R.id.code_edit_text);
        TextInputLayout tilCode = customLayout.findViewById(R.id.code_edit_text_container);
        tilCode.setHint(R.string.type_gsm_code_hint);

        builder.setView(customLayout);

        //CREATE "TextView" FOR THE "TITLE"
        final TextView title_tv = new TextView(this);
        title_tv.setText(getString(R.string.verify_str));
        title_tv.setTextColor(getColor(R.color.white));
        title_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
        title_tv.setPadding(10, 0, 0, 10);
        builder.setCustomTitle(title_tv);
        final android.app.AlertDialog dialog = builder.create();

        code.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The server checks the code with the number
                if (s.length() == 6) {
                    // Once the text reaches six characters the field locks and one verify request
                    // goes out with the user ID, number, country code and code.
                    code.setEnabled(false);
                    customLayout.findViewById(R.id.loading_bar).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.p_profile_gsm_edit_text).setEnabled(true);
                    v.findViewById(R.id.p_prof_ccp).setClickable(true);
                    RetrofitClient.getAPIService(MainActivity.this.getString(R.string.BASE_URL_SERVER)).postGsmForVerify(MainActivity.CURRENT_USER.getId(), finalGsm, finalCcc, s.toString()).enqueue(new Callback<ServerResponses>() {
                        @Override
                        public void onResponse(@NonNull Call<ServerResponses> call, @NonNull Response<ServerResponses> response) {
                            customLayout.findViewById(R.id.loading_bar).setVisibility(View.INVISIBLE);
                            // A wrong code unlocks the field and shows the failure message, so the
                            // user can try again without closing the dialog.
                            if (response.body() != null && response.body().getResponseCode().equals("falseCode")) {
                                code.setEnabled(true);
                                customLayout.findViewById(R.id.failure_message).setVisibility(View.VISIBLE);
                                return;
                            }
                            // Any other reply, including a missing body, hides the verify link and
                            // closes the dialog.
                            v.findViewById(R.id.tv_verify).setVisibility(View.GONE);

                            dialog.dismiss();
                            if (response.body() != null) {
                                if (response.body().getResponseCode().equals("true")) {
                                    // Only a true reply marks the number as verified in memory;
                                    // saveUserDetails writes it to disk in onDestroy.
                                    CURRENT_USER.setGsmVerified(true);
                                    CURRENT_USER.setGsm(finalGsm);
                                    CURRENT_USER.setGsmCountryCode(finalCcc);
                                    showMainActivityToastMessage(getString(R.string.gsm_verify_success_str), 2000);
                                } else {
                                    showMainActivityToastMessage(getString(R.string.gsm_verify_failed_str), 2000);
                                }
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<ServerResponses> call, @NonNull Throwable t) {
                            customLayout.findViewById(R.id.loading_bar).setVisibility(View.INVISIBLE);
                            dialog.dismiss();
                            showMainActivityToastMessage(getString(R.string.error_try_again_later_str), 2000);
                        }
                    });
                } else {
                    // Any length other than six hides the failure message from the last attempt.
                    customLayout.findViewById(R.id.failure_message).setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The dialog can't be closed by tapping outside it, so it stays open until a verify reply
        // closes it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void onClickMenuIconOnMenu(View view) {
        // Works like goBack but restores a previous page only inside the menu container; a
        // different previous class is put back by replace.
        if (!prevSelectedFragmentPage.isEmpty() && !prevSelected.isEmpty()) {
            if (prevSelected.peek().getClass() == selected.getClass()) {
                if (prevSelected.peek().getClass() == MenuContainerFragment.class) {
                    selected = prevSelected.pop();
                    selectedFragmentPage = prevSelectedFragmentPage.pop();
                    ((MenuContainerFragment) selected).changePage(selectedFragmentPage);
                }
            } else {
                if (prevSelected.size() != 0) {
                    selected = prevSelected.pop();
                    prevSelectedFragmentPage.pop();
                    getSupportFragmentManager().beginTransaction().replace(R.id.main_fragments_container, selected).commit();
                }
            }
        }
    }

    public void onClickBooTopLogo(View view) {
    }
}
