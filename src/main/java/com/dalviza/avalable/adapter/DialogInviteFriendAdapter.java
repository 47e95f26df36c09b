/*
 * Lists the friends offered for invitation in a dialog, with a checkbox per row. Type "1" lists
 * phone contacts and any other type lists emails. Each checkbox is bound to a selection flag in a
 * shared InviteFriendItem. Clicking a row updates that flag and InviteFriendActivity.tickedCount,
 * clears the dialog's select-all box on an untick, and sets the dialog's OK button enabled with
 * matching style only while the count is at least 50. The item sits in a static field so getSelect
 * can hand the selection to other code.
 */
package com.dalviza.avalable.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalviza.avalable.model.InviteFriendItem;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.ui.activity.m.InviteFriendActivity;

import java.util.ArrayList;

public class DialogInviteFriendAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<String> name = new ArrayList<String>();
	private ArrayList<String> address = new ArrayList<String>();
	boolean[] itemChecked;
	int size;
	boolean checkAll = true;
	/**
	 * Static, so each newly constructed adapter replaces the item that getSelect returns to every
	 * caller.
	 */
	static InviteFriendItem inviteFriendItem;
	private static LayoutInflater inflater = null;

	Dialog dialog;
	String type;
	OnClickListener selectItem;
	CheckBox checkBoxAll;

	/**
	 * The dialog must already contain btnOK, since its initial state is set here.
	 */
	public DialogInviteFriendAdapter(Activity activity, InviteFriendItem inviteFriendItem, String type
			, Dialog dialog, CheckBox checkBoxAll) {
		DialogInviteFriendAdapter.inviteFriendItem = inviteFriendItem;
		this.type = type;
		this.activity = activity;
		this.dialog = dialog;
		this.checkBoxAll = checkBoxAll;
		

		// The initial OK state follows the size of the shown list. After that, each checkbox click
		// decides it from InviteFriendActivity.tickedCount.
		if (type == "1" || type.equals("1")) {

			// For example, 50 phone entries open with OK enabled; 49 open with it disabled and in
			// the plain style.
			if ( inviteFriendItem.getFriendSelectPhoneNo().size() >= 50) {
				this.dialog.findViewById(R.id.btnOK).setEnabled(true);
				this.dialog.findViewById(R.id.btnOK).setBackgroundResource(
						R.drawable.edit_profile_btn_enable);
			} else {
				
				this.dialog.findViewById(R.id.btnOK).setEnabled(false);
				this.dialog.findViewById(R.id.btnOK).setBackgroundResource(
						R.drawable.edit_profile_btn);
			}

		} else {
			if (inviteFriendItem.getFriendSelectEmail().size() >= 50) {
				this.dialog.findViewById(R.id.btnOK).setEnabled(true);
				this.dialog.findViewById(R.id.btnOK).setBackgroundResource(
						R.drawable.edit_profile_btn_enable);
			} else {
				
				this.dialog.findViewById(R.id.btnOK).setEnabled(false);
				this.dialog.findViewById(R.id.btnOK).setBackgroundResource(
						R.drawable.edit_profile_btn);
			}
		}

		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	
	/**
	 * Returns the item of the most recently constructed adapter, with whatever flags its
	 * checkboxes have set.
	 */
	public static InviteFriendItem getSelect()
	{
		return inviteFriendItem;
	}

	/**
	 * The row count is the length of the phone list for type "1" and the email list otherwise.
	 */
	public int getCount() {
		if ("1".equals(type)) {
			return inviteFriendItem.getFriendSelectPhoneNo().size();
		} else {
			return inviteFriendItem.getFriendSelectEmail().size();
		}

	}

	/**
	 * Every position returns the same whole item; rows read their own data from it by index.
	 */
	public InviteFriendItem getItem(int position) {
		return inviteFriendItem;
	}

	public long getItemId(int position) {
		return 0;
	}

	public static ArrayList<String> select;

	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		if (vi == null) {
			vi = inflater.inflate(R.layout.dialog_invite_item, null);

			holder = new ViewHolder();
			holder.layoutInviteFriend = (LinearLayout) vi
					.findViewById(R.id.layoutItem);
			holder.name = (TextView) vi.findViewById(R.id.txtNameInvite);
			holder.checkBox = (CheckBox) vi.findViewById(R.id.checkBoxInvite);
			holder.name.setTextColor(Color.BLACK);
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The checkbox state is reapplied from the model on each bind, because a recycled row
		// keeps the state of the friend it showed before.
		holder.checkBox.setChecked(false);
		if (type != null && (type == "1" || type.equals("1"))) {
			if (inviteFriendItem.getFriendSelectPhoneNo(position)) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}

			final ViewHolder holder1 = holder;
			// The listener is replaced on each bind so it writes the flag for the position now
			// shown. When onClick runs, isChecked already reflects the click's new state.
			holder.checkBox.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					if (holder1.checkBox.isChecked()) {
						InviteFriendActivity.tickedCount++;
						inviteFriendItem.setFriendSelectPhoneNo(position, true);
					} else {
						InviteFriendActivity.tickedCount--;
						inviteFriendItem.setFriendSelectPhoneNo(position, false);
						// Any untick means not every friend is selected, so the select-all box is
						// cleared.
						checkBoxAll.setChecked(false);
					}
					
					// tickedCount is shared with the activity across both list types. For example,
					// at 49 one more tick makes 50 and enables OK, and unticking back to 49
					// disables it again.
					if (InviteFriendActivity.tickedCount >= 50) {
						dialog.findViewById(R.id.btnOK).setEnabled(true);
						dialog.findViewById(R.id.btnOK).setBackgroundResource(
								R.drawable.edit_profile_btn_enable);
					} else {
						dialog.findViewById(R.id.btnOK).setEnabled(false);
						dialog.findViewById(R.id.btnOK).setBackgroundResource(
								R.drawable.edit_profile_btn);
					}

				}
			});

			// Phone rows take their label from getNameP and email rows from getNameE, both by
			// position.
			holder.name.setText(inviteFriendItem.getNameP(position));
		} else {
			
			if (inviteFriendItem.getFriendSelectEmail(position)) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}

			final ViewHolder holder1 = holder;

			holder.checkBox.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					if (holder1.checkBox.isChecked()) {
						InviteFriendActivity.tickedCount++;
						inviteFriendItem.setFriendSelectEmail(position, true);
					} else {
						InviteFriendActivity.tickedCount--;
						inviteFriendItem.setFriendSelectEmail(position, false);
						checkBoxAll.setChecked(false);
					}
					
					if (InviteFriendActivity.tickedCount >= 50) {
						dialog.findViewById(R.id.btnOK).setEnabled(true);
						dialog.findViewById(R.id.btnOK).setBackgroundResource(
								R.drawable.edit_profile_btn_enable);
					} else {
						dialog.findViewById(R.id.btnOK).setEnabled(false);
						dialog.findViewById(R.id.btnOK).setBackgroundResource(
								R.drawable.edit_profile_btn);
					}

				}
			});

			holder.name.setText(inviteFriendItem.getNameE(position));
		}

		return vi;
	}

	/**
	 * Holds the row's label and checkbox so each inflated row looks them up only once.
	 */
	public static class ViewHolder {

		public LinearLayout layoutInviteFriend;
		public TextView name;
		public CheckBox checkBox;

	}

}
