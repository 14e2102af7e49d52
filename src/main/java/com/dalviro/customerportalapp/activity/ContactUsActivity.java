/*
 * Fetches the utility's contact entries with one GET request when the screen opens and lists them
 * in a RecyclerView, one card per contact. onCreate sets up the toolbar and the list, then getData
 * starts an HttpTask whose reply comes back through onTaskComplete, where the task code picks out
 * this request. A successful reply becomes a list of UtilityContact objects handed to
 * ContactUsAdapter. On bind, its ViewHolder copies each contact's values into its own fields. The
 * click listeners are made once per holder and read those fields only when tapped, so the email,
 * dial, save-contact and clipboard actions always act on the contact bound last.
 */
package com.dalviro.customerportalapp.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.model.JSONUtil;
import com.dalviro.customerportalapp.model.customerportal.UtilityContact;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.AsyncTaskListener;
import com.dalviro.customerportalapp.task.HttpTask;
import com.dalviro.customerportalapp.text.TextUtil;
import com.dalviro.customerportalapp.text.format.PhoneFormatter;

import java.text.DecimalFormat;
import java.util.List;

/**
 * An activity that displays a list of contact information for the utility.
 */
public class ContactUsActivity extends DefaultActivity implements AsyncTaskListener<HttpResponse> {

    private static final String TAG = "ContactUsActivity";
    /**
     * Request code passed to HttpTask and checked in onTaskComplete, so only the contact-list
     * reply is handled there.
     */
    private static final int TASK_GET_CONTACT_US = 1;
    private RecyclerView recyclerView;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // The content view is set before super.onCreate, so its views already exist while the
        // parent class runs its own onCreate.
        setContentView(R.layout.activity_contact_us);
        super.onCreate(savedInstanceState);
        // The loader stays up until onTaskComplete hides it when the reply arrives, whether it
        // succeeded or failed.
        showMenuLoader();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // Without a support action bar the up arrow cannot be shown, so that case is only logged
        // and the screen still works.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            Log.w(TAG, "Could not get ActionBar");
        }

        recyclerView = findViewById(R.id.rv_contacts);
        // Tells RecyclerView that changes to the adapter's contents do not change the list's own
        // size, so it can skip re-measuring itself.
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Starts the request; the list has no adapter and shows nothing until onTaskComplete sets
        // one.
        getData();
    }

    @Override
    protected final void getData() {
        // Asynchronous GET of the contact route; the reply is delivered to onTaskComplete together
        // with TASK_GET_CONTACT_US.
        new HttpTask(HttpRequestMethod.GET, getString(R.string.route_contact_us))
                .listener(TASK_GET_CONTACT_US, this)
                .execute();
    }

    @Override
    public final void onTaskComplete(int taskCode, HttpResponse httpResponse) {
        // Replies tagged with any other task code are ignored.
        if (taskCode == TASK_GET_CONTACT_US) {
            hideMenuLoader();

            if (httpResponse.getResponseStatus().isOK()) {
                // The body is read as a JSON array, and JSONUtil turns it into UtilityContact
                // objects in array order.
                List<UtilityContact> contacts = JSONUtil.toList(UtilityContact.class, httpResponse.optBodyAsJsonArray());
                // An empty list replaces the RecyclerView with the no-contact message instead of
                // leaving a blank screen.
                if (contacts.size() > 0) {
                    recyclerView.setAdapter(new ContactUsAdapter(contacts));
                    // Plays the list's layout animation for the newly set adapter.
                    recyclerView.scheduleLayoutAnimation();
                } else {
                    findViewById(R.id.tv_no_contact_info).setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            } else {
                // On failure the error appears as a toast and showRetry is called, while the list
                // stays without an adapter.
                httpResponse.displayErrorAsToast(this);
                showRetry();
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // Back closes the activity directly.
        finish();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the activity; other items return false so normal menu
        // handling continues.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    /**
     * Adapter for contacts data.
     */
    public class ContactUsAdapter extends RecyclerView.Adapter<ContactUsAdapter.ViewHolder> {

        /**
         * Contacts shown by the adapter, one card per entry in list order.
         */
        private final List<UtilityContact> contacts;
        /**
         * The size is captured once at construction, so the adapter reports this count even if the
         * list changes later.
         */
        private final int itemCount;

        /**
         * Constructs the Adapter.
         *
         * @param contacts the data set
         */
        ContactUsAdapter(List<UtilityContact> contacts) {
            this.contacts = contacts;
            this.itemCount = contacts.size();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates one contact card without attaching it, since RecyclerView adds the item
            // view to the parent itself.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.utility_contact, parent, false);
            return new ViewHolder(itemView);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onBindViewHolder(ViewHolder holder, int position) {
            // Holders are reused, so bind must overwrite every value and visibility left over from
            // the previous contact.
            holder.bind(contacts.get(position));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final int getItemCount() {
            return itemCount;
        }

        /**
         * ViewHolder.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvName;
            private final TextView tvAddr1;
            private final TextView tvAddr2;
            private final TextView tvAddr3;
            private final TextView tvEmail;
            private final TextView tvTwitter;
            private final TextView tvFacebook;
            private final TextView tvPhone;
            private final ImageButton btnEmail;
            private final ImageButton btnMore;
            /**
             * These fields hold the contact bound last; the click listeners set up in the
             * constructor read them at tap time.
             */
            private String name;
            private String addr1;
            private String addr2;
            private String city;
            private String state;
            private String zip;
            private String email;
            private String twitter;
            private String facebook;
            /**
             * Rebuilt on every bind, because bind removes the menu items for links the contact
             * lacks.
             */
            private PopupMenu popupMenu;
            /**
             * Digits-only number used for dialing and for saving the contact; phoneFormatted is
             * used only for display and for the clipboard.
             */
            private String phoneRaw;
            private String phoneFormatted;

            /**
             * Constructs the ViewHolder.
             *
             * @param itemView the inflated View
             */
            ViewHolder(View itemView) {
                super(itemView);

                // Assign views to this ViewHolder
                tvName = itemView.findViewById(R.id.tv_contact_name);
                tvAddr1 = itemView.findViewById(R.id.tv_addr_1);
                tvAddr2 = itemView.findViewById(R.id.tv_addr_2);
                tvAddr3 = itemView.findViewById(R.id.tv_addr_3);
                tvEmail = itemView.findViewById(R.id.tv_email);
                tvTwitter = itemView.findViewById(R.id.tv_twitter);
                tvFacebook = itemView.findViewById(R.id.tv_facebook);
                tvPhone = itemView.findViewById(R.id.tv_phone);
                btnEmail = itemView.findViewById(R.id.btn_send_email);
                btnMore = itemView.findViewById(R.id.btn_more);
                ImageButton btnSaveContact = itemView.findViewById(R.id.btn_save_contact);
                ImageButton btnPhoneCall = itemView.findViewById(R.id.btn_phone_call);

                // Define button actions
                btnEmail.setOnClickListener(view -> {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:" + email));
                    intent.putExtra(Intent.EXTRA_EMAIL, email);
                    startActivity(Intent.createChooser(intent, getString(R.string.label_send_email)));
                });
                // popupMenu is assigned in bind, so the menu shown belongs to the contact bound
                // last.
                btnMore.setOnClickListener(view -> popupMenu.show());
                btnSaveContact.setOnClickListener(view -> createContact());
                btnPhoneCall.setOnClickListener(view -> {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    // Dials phoneRaw rather than the formatted text; ACTION_DIAL opens the dialer
                    // with the number filled in but does not place the call.
                    intent.setData(Uri.parse("tel:" + phoneRaw));
                    startActivity(intent);
                });
            }

            /**
             * Binds data from the data set to this ViewHolder.
             *
             * @param utilityContact data from one object in the data set
             */
            final void bind(UtilityContact utilityContact) {
                name = utilityContact.getName();
                addr1 = utilityContact.getAddr1();
                addr2 = utilityContact.getAddr2();
                city = utilityContact.getCity();
                state = utilityContact.getState();
                zip = utilityContact.getZip();
                email = utilityContact.getEmail();
                twitter = utilityContact.getTwitter();
                facebook = utilityContact.getFacebook();

                // Setup the popup menu
                popupMenu = new PopupMenu(ContactUsActivity.this, btnMore);
                popupMenu.inflate(R.menu.contact_us_more);
                // Handled items return true; the twitter and facebook values are opened as URIs
                // with ACTION_VIEW.
                popupMenu.setOnMenuItemClickListener(menuItem -> {
                    int itemId = menuItem.getItemId();
                    if (itemId == R.id.clipboard) {
                        copyToClipboard();
                        return true;
                    } else if (itemId == R.id.twitter) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(twitter));
                        startActivity(intent);
                        return true;
                    } else if (itemId == R.id.facebook) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(facebook));
                        startActivity(intent);
                        return true;
                    }

                    return false;
                });

                // Format the phone number. Need to preserve the original value for the device's
                // phone and contacts apps if the user clicks one of those
                phoneRaw = new DecimalFormat("#").format(utilityContact.getPhone());
                phoneFormatted = new PhoneFormatter().format(phoneRaw);

                // Bind the data to the views
                tvName.setText(name);
                tvAddr1.setText(addr1);
                // addr2 is optional. Its row is hidden when addr2 is empty and made visible again
                // otherwise, because the holder may have hidden it for an earlier contact.
                if (TextUtil.hasValue(addr2)) {
                    tvAddr2.setText(addr2);
                    tvAddr2.setVisibility(View.VISIBLE);
                } else {
                    tvAddr2.setVisibility(View.GONE);
                }
                // City, state and zip are joined into one line through the format_address_short
                // string resource.
                tvAddr3.setText(getString(R.string.format_address_short, city, state, zip));
                if (TextUtil.hasValue(email)) {
                    tvEmail.setText(email);
                    tvEmail.setVisibility(View.VISIBLE);
                    btnEmail.setVisibility(View.VISIBLE);
                } else {
                    tvEmail.setVisibility(View.GONE);
                    btnEmail.setVisibility(View.GONE);
                }
                // A missing Twitter or Facebook value hides its text and also removes the matching
                // popup item, so the menu never offers an empty link.
                if (TextUtil.hasValue(twitter)) {
                    tvTwitter.setText(twitter);
                    tvTwitter.setVisibility(View.VISIBLE);
                } else {
                    tvTwitter.setVisibility(View.GONE);
                    popupMenu.getMenu().removeItem(R.id.twitter);
                }
                if (TextUtil.hasValue(facebook)) {
                    tvFacebook.setText(facebook);
                    tvFacebook.setVisibility(View.VISIBLE);
                } else {
                    tvFacebook.setVisibility(View.GONE);
                    popupMenu.getMenu().removeItem(R.id.facebook);
                }
                tvPhone.setText(phoneFormatted);
            }

            /**
             * Builds one line per value, in card order: name, addr1, optional addr2, the city
             * line, the formatted phone, then email, Twitter and Facebook when present. A contact
             * with no addr2, email or links gives four lines.
             */
            private void copyToClipboard() {
                StringBuilder stringBuilder = new StringBuilder(128);
                stringBuilder.append(name).append('\n');
                stringBuilder.append(addr1);
                if (TextUtil.hasValue(addr2)) {
                    stringBuilder.append('\n').append(addr2);
                }
                stringBuilder.append('\n').append(getString(R.string.format_address_short, city, state, zip));
                stringBuilder.append('\n').append(phoneFormatted);
                if (TextUtil.hasValue(email)) {
                    stringBuilder.append('\n').append(email);
                }
                if (TextUtil.hasValue(twitter)) {
                    stringBuilder.append('\n').append(twitter);
                }
                if (TextUtil.hasValue(facebook)) {
                    stringBuilder.append('\n').append(facebook);
                }
                stringBuilder.trimToSize();
                ClipData contact = ClipData.newPlainText(
                        getString(R.string.label_contact_info_clip),
                        stringBuilder.toString()
                );
                ClipboardManager clipboardManager =
                        (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The clipboard service can come back null; then nothing is copied and an error
                // toast is shown instead.
                if (clipboardManager != null) {
                    clipboardManager.setPrimaryClip(contact);
                    Toast.makeText(ContactUsActivity.this, R.string.toast_copied, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ContactUsActivity.this, R.string.error_opening_clipboard, Toast.LENGTH_LONG).show();
                }
            }

            /**
             * Opens the contacts app's insert screen with this contact's values filled in; nothing
             * is saved until the user confirms there.
             */
            private void createContact() {
                // Create an intent to offer saving a new contact
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

                // Name
                intent.putExtra(ContactsContract.Intents.Insert.COMPANY, name);

                // Phone number
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneRaw);
                // phoneRaw is saved with the company-main phone type.
                intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN);

                // Email
                if (TextUtil.hasValue(email)) {
                    intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
                    intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
                }

                // Address
                StringBuilder stringBuilder = new StringBuilder(addr1);
                if (TextUtil.hasValue(addr2)) {
                    stringBuilder.append('\n').append(addr2);
                }
                stringBuilder.append('\n').append(getString(R.string.format_address_short, city, state, zip));
                stringBuilder.trimToSize();

                intent.putExtra(ContactsContract.Intents.Insert.POSTAL, stringBuilder.toString());
                intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);

                startActivity(intent);
            }
        }
    }
}
