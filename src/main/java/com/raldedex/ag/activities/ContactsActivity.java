package com.raldedex.ag.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raldedex.ag.R;

import java.util.ArrayList;

/**
 * Lists the phone's contacts that have numbers and invites the picked ones to a group. Started
 * with the extras "groupID" and "groupName".
 */
public class ContactsActivity extends BaseActivity {

	private ListView lv_contacts;
	private TextView tv_contacts__noContacts;

	private String mGroupId;
	private String mGroupName;
	private ArrayList<String> mContactsNumbers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts);

		mGroupId = getIntent().getStringExtra("groupID");
		mGroupName = getIntent().getStringExtra("groupName");
		setupActionBar();

		InitViews();
		loadContacts();
	}

	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getString(R.string.contacts__title, mGroupName));
	}

	private void InitViews() {
		lv_contacts = (ListView) findViewById(R.id.lv_contacts);
		tv_contacts__noContacts = (TextView) findViewById(R.id.tv_contacts__noContacts);
		lv_contacts.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lv_contacts.setEmptyView(tv_contacts__noContacts);
	}

	/** One row per phone number, showing the contact's name above the number. */
	private void loadContacts() {
		ArrayList<String> rows = new ArrayList<String>();
		mContactsNumbers = new ArrayList<String>();

		Cursor cur = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");

		if (cur != null) {
			while (cur.moveToNext()) {
				String name = cur.getString(0);
				String number = cur.getString(1);
				if (number != null && !number.trim().isEmpty()) {
					rows.add((name != null ? name : "") + "\n" + number);
					mContactsNumbers.add(number);
				}
			}
			cur.close();
		}
		mLoggingUtils.logI("got " + mContactsNumbers.size() + " phone numbers");

		lv_contacts.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, rows));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.contacts, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.contacts__invite:
				inviteChosenContacts();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	private void inviteChosenContacts() {
		ArrayList<String> phoneNumbers = new ArrayList<String>();
		SparseBooleanArray checked = lv_contacts.getCheckedItemPositions();
		if (checked != null && mContactsNumbers != null) {
			for (int i = 0; i < checked.size(); i++) {
				if (checked.valueAt(i)) {
					String phone = toInternationalNumber(mContactsNumbers.get(checked.keyAt(i)));
					if (!phone.isEmpty() && !phoneNumbers.contains(phone)) {
						phoneNumbers.add(phone);
					}
				}
			}
		}

		if (phoneNumbers.isEmpty()) {
			mApp.showToast(getString(R.string.contacts__noneChosen));
		} else if (!mModelData.isConnectedToNetwork()) {
			showErrorMessage(getString(R.string.ag_general__error_no_network));
		} else {
			mLoggingUtils.logI("inviting " + phoneNumbers.size() + " numbers to group " + mGroupId);
			mModelLogic.inviteUsersToGroup(phoneNumbers, mGroupId);
			mApp.showToast(getString(R.string.contacts__invitationsSent));
			finish();
		}
	}

	/**
	 * Digits only, without "+", as the login screen builds the user's own phone: a number that
	 * starts with "+" keeps its digits; otherwise one leading 0 is dropped (unless it starts with
	 * "000") and the user's dial code is put in front.
	 */
	private String toInternationalNumber(String aNumber) {
		String digits = aNumber.replaceAll("[^0-9]", "");
		if (aNumber.trim().startsWith("+") || digits.isEmpty()) {
			return digits;
		}

		if (!digits.startsWith("000") && digits.startsWith("0")) {
			digits = digits.substring(1);
		}

		return mPreferenceUtils.getUserCountryPrefix().replaceAll("[^0-9]", "") + digits;
	}
}
