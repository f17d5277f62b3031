/*
 * Shows a shared attachment described by the static mData (an image, a vCard contact or a video),
 * caching it on local storage and downloading it first when it is missing. setUpView picks a
 * branch from originalData.type and builds the cache path from mStatus.getFilePath() and the key.
 * It then either shows the cached file or starts a TTDownload, whose downloadFinished callback
 * writes the bytes to that same path and repeats the per-type handling. For vCards, the first FN
 * and TEL values are handed to the system contact-insert screen. Images and videos can be copied
 * to the gallery from the title bar's save button, and the outcome is reported in a dialog whose
 * text travels in a Bundle.
 */
package net.welvabex.android.app.talk;

import a_vcard.android.syncml.pim.PropertyNode;
import a_vcard.android.syncml.pim.VDataBuilder;
import a_vcard.android.syncml.pim.VNode;
import a_vcard.android.syncml.pim.vcard.VCardException;
import a_vcard.android.syncml.pim.vcard.VCardParser;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.welvabex.android.app.Base;
import net.welvabex.android.app.R;
import net.welvabex.android.app.widget.CustomDialog;
import net.welvabex.android.app.widget.RemoteImageView;
import net.welvabex.android.app.widget.TitleBar;
import net.welvabex.android.network.TTDownload;
import net.welvabex.android.network.TTUploader;
import net.welvabex.android.util.GraphicsUtil;
import net.welvabex.android.util.StringUtil;

public class DataViewActivity extends Base implements
		TTDownload.TTDownloadListener {

	/**
	 * Static, so a caller must assign it before the activity starts; setUpView dereferences it
	 * without a null check.
	 */
	public static DataViewData mData;
	ImageButton mButton;
	ImageView mImageView;

	private TitleBar mTitleBar;
	RemoteImageView mRemoteView;
	/**
	 * mDirUrl is the per-key cache directory and mFileUrl the file inside it; downloadFinished
	 * writes to these paths, so setUpView must set them before any download can finish.
	 */
	String mDirUrl;
	String mFileUrl;

	private TTDownload mDownload;

	/**
	 * Hold the first FN and first TEL values found across all parsed vCard entries; if none is
	 * found, null is passed as the intent extra.
	 */
	String mName = null;
	String mTel = null;

	/**
	 * Dialog ids for onCreateDialog; the message text itself is supplied per call through
	 * showDialog's bundle.
	 */
	private static final int ALERT_SAVE_SUCESS = 1;
	private static final int ALERT_SAVE_FAILED = 2;

	/**
	 * path is the remote base, and the download URL is path/key/originalData.name; key also names
	 * both the local folder and the cached file.
	 */
	public static class DataViewData {
		public String path = "";
		public String key = "";
		public TTUploader.UploadData thumbnailData = null;
		public TTUploader.UploadData originalData = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data_view);
		// This progress dialog is closed by each display branch or by one of the download
		// callbacks.
		showProgressDialog(getString(R.string.talk_download_dim));

		setUpView();
	}

	private void setUpView() {
		mDownload = new TTDownload();
		mDownload.setTTDownloadListener(this);

		mTitleBar = (TitleBar) this.findViewById(R.id.data_title_bar);
		mImageView = (ImageView) this.findViewById(R.id.data_imageview);
		mButton = (ImageButton) this.findViewById(R.id.data_button);

		mTitleBar = (TitleBar) this.findViewById(R.id.data_title_bar);
		mTitleBar.setBackgroundType(TitleBar.TITLE_BAR_BACKGROUND_PURPLE_TYPE);
		mTitleBar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, getString(R.string.common_button_back), -1);
		// type is read as major/minor split on "/", e.g. "image/jpeg" gives "image" at index 0 and
		// "jpeg" at index 1; only a subtype other than "vcard" gets a save button.
		if(mData.originalData != null){
			if (!mData.originalData.type.split("/")[1].equals("vcard")) {
				mTitleBar.setRight(TitleBar.TITLE_BAR_BUTTON_BLUE_TYPE, getString(R.string.common_button_save), -1);
			}
		}
		mTitleBar.setOnTitleClickListener(mTitleClickListener);
		mTitleBar.setVisibility(View.VISIBLE);
		
		if (mData.originalData != null) {
			// Branch order matters: major type "image" first, then subtype exactly "vcard", and
			// everything else falls to the video branch; for example, "text/x-vcard" lands in the
			// video branch.
			if (mData.originalData.type.split("/")[0].equals("image")) {
				mTitleBar.setTitle(getString(R.string.talk_title_data_picture),-1);
				mImageView.setVisibility(View.VISIBLE);
				mButton.setVisibility(View.GONE);
				// For key "abc" this yields getFilePath()+"abc" and getFilePath()+"abc/abc.jpg".
				mDirUrl = mStatus.getFilePath() + mData.key;
				mFileUrl = mStatus.getFilePath() + mData.key + "/" + mData.key
						+ ".jpg";
				File file = new File(mFileUrl);
				// A missing cache file starts a download whose result arrives in downloadFinished;
				// otherwise the cached bitmap is shown at once.
				if (file.exists() == false) {
					mDownload.download(mData.path + "/" + mData.key + "/"
							+ mData.originalData.name);
				} else {
					mImageView.setImageBitmap(GraphicsUtil
							.createFileBitmap(this, mFileUrl));
					hideProgressDialog();
				}
			} else if (mData.originalData.type.split("/")[1].equals("vcard")) {
				mTitleBar.setTitle(getString(R.string.talk_title_data_contact), -1);
				mDirUrl = mStatus.getFilePath() + mData.key;
				mFileUrl = mStatus.getFilePath() + mData.key + "/" + mData.key
						+ ".vcf";
				File file = new File(mFileUrl);
				if (file.exists() == false) {
					mDownload.download(mData.path + "/" + mData.key + "/"
							+ mData.originalData.name);
				} else {
					VCardParser vCardParser = new VCardParser();
					VDataBuilder vDataBuilder = new VDataBuilder();
					BufferedReader reader = null;
					try {
						reader = new BufferedReader(
								new InputStreamReader(new FileInputStream(file),
										"UTF-8"));
						String line;
						// The whole file is read into one string, with each line rejoined by "\n",
						// because the parser takes a String.
						String mResultStr = "";
						while ((line = reader.readLine()) != null) {
							mResultStr += line + "\n";
						}
						reader.close();

						// A false result is turned into a VCardException, which is swallowed
						// below, so mName and mTel keep whatever was found (possibly null).
						if (!vCardParser.parse(mResultStr, "UTF-8", vDataBuilder)) {
							throw new VCardException(
									"Could not parse vCard file: " + file);
						}

						List<VNode> pimContacts = vDataBuilder.vNodeList;
						for (VNode contact : pimContacts) {

							ArrayList<PropertyNode> propList = contact.propList;

							for (PropertyNode node : propList) {
								// Only the first FN and the first TEL are kept; later properties
								// and later contacts never overwrite them.
								if ("FN".equals(node.propName)) {
									if (mName == null) {
										mName = node.propValue;
									}
								} else if ("TEL".equals(node.propName)
										&& mTel == null) {
									mTel = node.propValue;
								}
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					} catch (VCardException e) {
						// 잘못된 vcard 데이터이므로 무시한다.
					} finally {
						closeQuietly(reader);
					}
					// The contact-insert screen is posted 200 ms later on this thread, and the
					// runnable finishes the activity, so a vCard is never left on screen.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent contactintent = new Intent(Intent.ACTION_INSERT,
									ContactsContract.Contacts.CONTENT_URI);
							contactintent.putExtra(ContactsContract.Intents.Insert.NAME,
									mName);
							contactintent.putExtra(
									ContactsContract.Intents.Insert.PHONE, mTel);
							startActivity(contactintent);
							hideProgressDialog();
							finish();
						}
					}, 200);
				}

				// The progress dialog is hidden at once; the posted runnable hides it again before
				// finishing.
				hideProgressDialog();
			} else {
				mTitleBar.setTitle(getString(R.string.talk_title_data_video), -1);
				mImageView.setVisibility(View.GONE);
				mDirUrl = mStatus.getFilePath() + mData.key;
				mFileUrl = mStatus.getFilePath() + mData.key + "/" + mData.key
						+ ".mp4";
				File file = new File(mFileUrl);
				if (file.exists() == false) {
					mDownload.download(mData.path + "/" + mData.key + "/"
							+ mData.originalData.name);
				} else {
					// The play button is shown only once the video file exists locally, because
					// onMovieShow opens mFileUrl directly.
					mButton.setVisibility(View.VISIBLE);
					hideProgressDialog();
				}
			}
		}
	}

	public void onMovieShow(View view) {
		Uri uri = Uri.fromFile(new File(mFileUrl));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setDataAndType(uri, "video/*");
		startActivity(intent);
	}

	private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener() {
		@Override
		public void onTitleClick(View v, int side, int buttonType) {
			// TITLE_BAR_LEFT is the back button and TITLE_BAR_RIGHT is the save button set in
			// setUpView.
			if (side == TitleBar.TITLE_BAR_LEFT) {
				finish();
			} else if (side == TitleBar.TITLE_BAR_RIGHT) {
				
				// The image branch uses MediaStore; every other type is copied as an .mp4, since
				// vCards never get a save button.
				if (mData.originalData != null) {
					if (mData.originalData.type.split("/")[0].equals("image")) {
						
						//이미지 데이터 저장의 경우
						try {
							// Copies the cached file into the media store with the title
							// "toontalk-<12-hour date>.jpg"; if mFileUrl is missing, the
							// FileNotFoundException leads to the failure dialog.
							MediaStore.Images.Media.insertImage(
									getContentResolver(), mFileUrl, "toontalk-"
											+ StringUtil.getCurrentDate("yyyy-MM-dd hh.mm.ss")
											+ ".jpg", "image");
							showDialog(ALERT_SAVE_SUCESS, getString(R.string.talk_alert_data_save_sucess));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							showDialog(ALERT_SAVE_FAILED, getString(R.string.talk_alert_data_save_fail));
						}
						
					} else {
						
						//동영상 데이터 저장의 경우
						File file;
						BufferedOutputStream output = null;
						BufferedInputStream input = null;
						try {
							// The destination is DCIM/Camera under the SD root, named with a
							// 24-hour timestamp down to the second.
							file = new File(mStatus.getSDRoot()+"/DCIM/Camera/"+"toontalk-"+StringUtil.getCurrentDate("yyyy-MM-dd HH.mm.ss")+".mp4");
							output = new BufferedOutputStream(
									new FileOutputStream(file));
							input = new BufferedInputStream(
									new FileInputStream(mFileUrl));
							int reads = -1;
							// Copies byte by byte; the buffered streams keep most of these
							// single-byte calls in memory rather than on the file.
							while ((reads = input.read()) != -1) {
								output.write(reads);
							}
							// Closing here flushes the output before the scanner broadcast, so the
							// scanned file is complete; the finally block closes again quietly.
							input.close();
							output.close();
							// The scan-file broadcast for the new copy makes the media
							// scanner scan it, so the new copy can appear in the gallery.
							sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
									Uri.fromFile(file)));
							showDialog(ALERT_SAVE_SUCESS, getString(R.string.talk_alert_data_save_sucess));
						} catch (IOException e) {
							e.printStackTrace();
							showDialog(ALERT_SAVE_FAILED, getString(R.string.talk_alert_data_save_fail));
						} finally {
							closeQuietly(input);
							closeQuietly(output);
						}
					}
				}
			}
		}
	};

	@Override
	public void downloadFinished(TTDownload download) {

		// Creates the key's directory first, because FileOutputStream fails if the parent folder
		// is absent.
		File dir = new File(mDirUrl);
		if (dir.exists() == false) {
			dir.mkdirs();
		}

		File file = new File(mFileUrl);
		FileOutputStream mFileStream = null;
		// A write failure is logged, the partial file is removed and the progress dialog is
		// closed without running the type handling below.
		try {
			mFileStream = new FileOutputStream(file);
			mFileStream.write(download.downloadData);
			mFileStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			closeQuietly(mFileStream);
			file.delete();
			hideProgressDialog();
			return;
		}

		// Same type dispatch as setUpView, now applied to the freshly written file.
		if (mData.originalData.type.split("/")[0].equals("image")) {
			mImageView.setImageBitmap(GraphicsUtil.createFileBitmap(this,
					mFileUrl));
			hideProgressDialog();
		} else if (mData.originalData.type.split("/")[1].equals("vcard")) {
			VCardParser vCardParser = new VCardParser();
			VDataBuilder vDataBuilder = new VDataBuilder();
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(
						new FileInputStream(file), "UTF-8"));
				String line;
				String mResultStr = "";
				while ((line = reader.readLine()) != null) {
					mResultStr += line + "\n";
				}
				reader.close();

				if (!vCardParser.parse(mResultStr, "UTF-8", vDataBuilder)) {
					throw new VCardException(
							"Could not parse vCard file: " + file);
				}

				List<VNode> pimContacts = vDataBuilder.vNodeList;
				for (VNode contact : pimContacts) {
					
					ArrayList<PropertyNode> propList = contact.propList;

					for (PropertyNode node : propList) {
						if ("FN".equals(node.propName)) {
							if (mName == null) {
								mName = node.propValue;
							}
						} else if ("TEL".equals(node.propName) && mTel == null) {
							mTel = node.propValue;
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (VCardException e) {
				// 잘못된 vcard 데이터이므로 무시한다.
			} finally {
				closeQuietly(reader);
			}
			// Same delayed contact-insert handoff as the cached path in setUpView.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent contactintent = new Intent(Intent.ACTION_INSERT,
							ContactsContract.Contacts.CONTENT_URI);
					contactintent.putExtra(ContactsContract.Intents.Insert.NAME, mName);
					contactintent.putExtra(ContactsContract.Intents.Insert.PHONE, mTel);
					startActivity(contactintent);
					hideProgressDialog();
					finish();
				}
			}, 200);
			hideProgressDialog();
		} else {
			// Reveals the play button now that the video file exists.
			mButton.setVisibility(View.VISIBLE);
			hideProgressDialog();
		}
	}

	@Override
	public void downloadFailed(TTDownload download) {
		// Only the dialog is closed; nothing is written, so the view stays empty until the user
		// leaves.
		hideProgressDialog();
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		// Both ids build the same OK-only dialog with a placeholder message; the real text is set
		// in onPrepareDialog each time the dialog is shown.
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setMessage(" ");

		switch (id) {
		case ALERT_SAVE_SUCESS:
			builder.setPositiveButton(getString(R.string.alert_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
			break;

		case ALERT_SAVE_FAILED:
			builder.setPositiveButton(getString(R.string.alert_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
			break;

		}

		return builder.create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// Reads the text stored by showDialog(int, String) under the same "MESSAGE" key.
		String message = args.getString("MESSAGE");
		CustomDialog d = (CustomDialog) dialog;
		d.setMessage(message);
		super.onPrepareDialog(id, dialog, args);
	}

	/**
	 * Wraps the message in a Bundle so the framework passes it to onPrepareDialog.
	 */
	private void showDialog(int id, String message) {
		Bundle bundle = new Bundle();
		bundle.putString("MESSAGE", message);
		showDialog(id, bundle);
	}

	/**
	 * Ignores null and logs close errors instead of rethrowing, so it can run in finally blocks
	 * after the stream was already closed or never opened.
	 */
	private void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
