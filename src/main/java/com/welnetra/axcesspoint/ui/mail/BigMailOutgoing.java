/*
 * Reads the big-mail outgoing directory once, sorted by path, and shows each file with its
 * subject, its size rounded up to whole kilobytes, and a skip check box. The skip array runs
 * parallel to mails, index for index, and only the check boxes change it. Continue reads that
 * array to decide which files to rename into the outgoing queue.
 */
package com.welnetra.axcesspoint.ui.mail;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welnetra.axcesspoint.R;
import com.welnetra.axcesspoint.ui.common.XGateActivity;
import com.welnetra.axcesspoint.util.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * Lists the mail that is over the outbound limit before a send. Continue moves every mail not
 * marked skip into the outgoing queue and returns result 1; Back returns without sending it.
 */
public class BigMailOutgoing extends XGateActivity {
	/**
	 * Empty arrays keep the adapter working when the directory cannot be listed.
	 */
	private File[] mails = new File[0];
	private boolean[] skip = new boolean[0];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bigmail_outgoing);
		setTitle("Big Mail Outgoing");

		// listFiles gives null for a missing or unreadable directory, and then the list stays
		// empty.
		File[] files = new File(Config.BIGMAIL_OUT_DIR).listFiles();
		if (files != null) {
			Arrays.sort(files);
			mails = files;
		}
		// Sized after mails is final, so every position has a slot.
		skip = new boolean[mails.length];

		ListView list = (ListView) findViewById(R.id.bigmail_out_list);
		list.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return mails.length;
			}

			@Override
			public Object getItem(int position) {
				return mails[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// Sizes round up: 1 byte shows 1 KB, 2048 bytes 2 KB, and 2049 bytes 3 KB.
				View cell = convertView != null ? convertView
						: getLayoutInflater().inflate(R.layout.big_mail_out_cell, parent, false);
				((TextView) cell.findViewById(R.id.bmo_subject)).setText(subjectOf(mails[position]));
				((TextView) cell.findViewById(R.id.bmo_size)).setText((mails[position].length() + 1023) / 1024 + " KB");
				CheckBox box = (CheckBox) cell.findViewById(R.id.bmo_skip);
				// The old listener of a recycled cell is removed first, or setChecked would write
				// this row's state into another row's slot.
				box.setOnCheckedChangeListener(null);
				box.setChecked(skip[position]);
				box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton button, boolean isChecked) {
						skip[position] = isChecked;
					}
				});
				return cell;
			}
		});

		findViewById(R.id.bigmail_out_continue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Skipped mail stays in the big-mail directory for a later send.
				for (int i = 0; i < mails.length; i++) {
					if (!skip[i])
						mails[i].renameTo(new File(Config.OUTGOING_MAIL_QUEUE_DIR + mails[i].getName()));
				}
				// The result is 1 however many files were moved, even none.
				setResult(1);
				finish();
			}
		});
	}

	/**
	 * Parses the file as a MIME message just to read the Subject. Any failure to read or parse
	 * falls back to the file name.
	 */
	private static String subjectOf(File mail) {
		try {
			InputStream in = new FileInputStream(mail);
			try {
				String subject = new MimeMessage(Session.getInstance(new Properties()), in).getSubject();
				return subject == null ? "(no subject)" : subject;
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return mail.getName();
		}
	}
}
