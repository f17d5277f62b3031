/*
 * Renders one chat message as a row view and fetches its thumbnail when needed. setResource
 * inflates the row layout into this view, and it must run before setMessage, because setMessage
 * looks up its child views by id. setMessage fills in the date, the expression, the name and
 * either the text or a thumbnail. A thumbnail is read from a cache file under the given path, or
 * is otherwise downloaded through TTDownload. downloadFinished then writes the bytes to that cache
 * file and shows them. pendingDownload ties each callback to the message it was started for, and
 * the listeners open DataViewActivity on a thumbnail tap or the TalkActivity edit dialog on a long
 * press of the text.
 */
package net.welvabex.android.sketchbook;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;

import net.fenvedex.android.util.JSONUtil;
import net.welvabex.android.app.R;
import net.welvabex.android.app.talk.DataViewActivity;
import net.welvabex.android.app.talk.TalkActivity;
import net.welvabex.android.app.widget.ElementView;
import net.welvabex.android.network.TTDownload;
import net.welvabex.android.network.TTUploader;

import org.json.JSONObject;

public class Talk extends LinearLayout implements TTDownload.TTDownloadListener, GestureDetector.OnGestureListener {
	private Message message = null;
	private String streamName = null;
	private String streamPath = null;
	private TTDownload pendingDownload = null;
	
	public Talk(Context context) {
		this(context, null);
	}
	
	public Talk(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setResource(int id) {
		LayoutInflater.from(getContext()).inflate(id, this, true);
	}
	
	/**
	 * path is joined directly with the key, so it must end with a separator. msg.created must be a
	 * decimal epoch-millisecond string, because Long.parseLong throws NumberFormatException on
	 * anything else.
	 */
	public void setMessage(String path, Message msg) {
		message = msg;
		// Clearing this first means a download started for the message previously shown in this
		// row no longer matches in downloadFinished, so its bytes are dropped instead of
		// overwriting this message's thumbnail.
		pendingDownload = null;
		
		DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT, getContext().getResources().getConfiguration().locale);
		TextView date = (TextView)findViewById(R.id.cell_chatting_date);
		date.setText(dateFormat.format(new Date(Long.parseLong(msg.created))));
		
		ElementView element = (ElementView)findViewById(R.id.cell_chatting_element);
		element.setKey(msg.expression);
		
		ImageView thumbnail = (ImageView)findViewById(R.id.cell_chatting_contents_image);
		
		TextView text = (TextView)findViewById(R.id.cell_chatting_contents_text);
		text.setOnTouchListener(mTouchListener);
		thumbnail.setOnClickListener(mImageClickListener);
		TextView name = (TextView)findViewById(R.id.cell_chatting_name);
		name.setText(msg.nickname);
		
		// A message without a data object is plain text, so the thumbnail is hidden and its bitmap
		// is released.
		if (msg.data == null) {
			text.setVisibility(VISIBLE);
			text.setText(msg.story);
			
			thumbnail.setVisibility(GONE);
			thumbnail.setImageBitmap(null);
		} else {
			text.setVisibility(GONE);
			thumbnail.setVisibility(VISIBLE);
			
			JSONObject data_element = JSONUtil.getSafeObject(msg.data, "thumbnail");
			String data_path = JSONUtil.getSafeString(msg.data, "path");
			String data_key = JSONUtil.getSafeString(msg.data, "key");
			
			// Both path and key are needed for either branch, so a data object that lacks one of
			// them shows an empty, visible thumbnail.
			if (data_path != null && data_key != null) {
				if (data_element != null) {
					String data_name = JSONUtil.getSafeString(data_element, "name");
					String data_filename = JSONUtil.getSafeString(data_element, "filename");
				
					// The key and filename become path components of the cache file, so each must
					// be a single plain name. For example, path "/c/", key "ab" and filename
					// "t.jpg" give "/c/ab/t.jpg". A key such as "../x" fails, because File.getName
					// returns only "x".
					boolean plainNames = data_filename != null && isPlainName(data_key) && isPlainName(data_filename);
					streamPath = plainNames ? path + data_key + "/" : null;
					streamName = plainNames ? data_filename : null;
					if (plainNames) {
						// A cached file is decoded from disk. A file that does not decode leaves
						// the thumbnail as it was.
						File file = new File(streamPath + streamName);
						if (file.exists()) {
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inPurgeable = true;
							options.inDither = true;
							Bitmap bitmap = BitmapFactory.decodeFile(streamPath + streamName, options);
							if (bitmap != null) thumbnail.setImageBitmap(bitmap);
						} else {
							thumbnail.setImageBitmap(null);
							TTDownload download = new TTDownload();
							download.setTTDownloadListener(this);
							pendingDownload = download;
							// The remote URL uses the thumbnail's "name", while the local cache
							// file uses its "filename". The two can differ.
							download.download(data_path + "/" + data_key + "/" + data_name);
						}
					}
				} else {
					// With no thumbnail object, a placeholder is chosen from the original's type.
					// A type containing "video" gets the play image, and one containing "vcard"
					// gets the contact image. If a type contains both, the vcard image is set last
					// and stays.
					JSONObject data_original = JSONUtil.getSafeObject(msg.data, "original");
					if (data_original != null) {
						String data_type = JSONUtil.getSafeString(data_original, "type");
						if (data_type != null) {
							if (data_type.lastIndexOf("video") >= 0) {
								int id = R.drawable.common_img_play_thumbnail;
								Resources res = this.getContext().getResources();
								Drawable drawable = res.getDrawable(id);
								thumbnail.setImageDrawable(drawable);
							}
							if (data_type.lastIndexOf("vcard") >= 0) {
								int id = R.drawable.common_img_contact_thumbnail;
								Resources res = getContext().getResources();
								BitmapDrawable d = (BitmapDrawable)res.getDrawable(id);
								thumbnail.setImageDrawable(d);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Rejects null, empty, "." and "..", and any name that still contains a separator. For those,
	 * File.getName returns only the last component, so the equality fails.
	 */
	private static boolean isPlainName(String name) {
		return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
				&& name.equals(new File(name).getName());
	}
	
	/**
	 * Only the download recorded in pendingDownload is handled. The bytes are cached to disk first
	 * and then decoded from memory, so a write failure still lets the image show.
	 */
	public void downloadFinished(TTDownload download) {
		if (download != pendingDownload) return;
		if (download.downloadData != null) {
			if (streamPath != null && streamName != null) {
				File file = new File(streamPath);
				// Creates the key directory on the first download for that key.
				if (!file.exists()) file.mkdirs();
				
				file = new File(streamPath + streamName);
				try {
					FileOutputStream mFileStream = new FileOutputStream(file);
					try {
						mFileStream.write(download.downloadData);
					} finally {
						mFileStream.close();
					}
				} catch (IOException e) {
					// A failed write deletes the partial file, so a later setMessage does not find
					// a truncated cache file and decode it.
					file.delete();
					e.printStackTrace();
				}
			}
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inDither = true;
			Bitmap bitmap = BitmapFactory.decodeByteArray(download.downloadData, 0, download.downloadData.length, options);
			if (bitmap != null) {
				Drawable drawable = new BitmapDrawable(bitmap);
				ImageView thumbnail = (ImageView)findViewById(R.id.cell_chatting_contents_image);
				// A white background is set only for downloaded images, not for ones read from the
				// cache.
				thumbnail.setBackgroundColor(Color.WHITE);
				thumbnail.setImageDrawable(drawable);
				invalidate();
			}
		}
	}
	
	public void downloadFailed(TTDownload download) {
		
	}
	
	/**
	 * Copies the thumbnail and original descriptors from message.data into a DataViewData. It
	 * hands them over through the static DataViewActivity.mData before starting the activity, so
	 * the activity reads them from that field rather than from the intent.
	 */
	private OnClickListener mImageClickListener = new OnClickListener() {
		public void onClick(View v) {
			DataViewActivity.DataViewData data = new DataViewActivity.DataViewData();
			data.path = JSONUtil.getSafeString(message.data, "path");
			data.key = JSONUtil.getSafeString(message.data, "key");
			
			if (JSONUtil.getSafeObject(message.data, "thumbnail") != null) {
				JSONObject object = JSONUtil.getSafeObject(message.data, "thumbnail");
				data.thumbnailData = new TTUploader.UploadData();
				data.thumbnailData.name = JSONUtil.getSafeString(object, "name");
				data.thumbnailData.fileName = JSONUtil.getSafeString(object, "filename");
				data.thumbnailData.type = JSONUtil.getSafeString(object, "type");
				
				// A missing or non-integer "w" or "h" is swallowed, which leaves that dimension at
				// its default.
				try {
					data.thumbnailData.width = object.getInt("w");
				}catch(Exception e) {
					
				}
				try {
					data.thumbnailData.height = object.getInt("h");
				}catch(Exception e) {
					
				}
			} else {
				data.thumbnailData = null;
			}
			
			if (JSONUtil.getSafeObject(message.data, "original") != null) {
				JSONObject object = JSONUtil.getSafeObject(message.data, "original");
				data.originalData = new TTUploader.UploadData();
				data.originalData.name = JSONUtil.getSafeString(object, "name");
				data.originalData.fileName = JSONUtil.getSafeString(object, "filename");
				data.originalData.type = JSONUtil.getSafeString(object, "type");
				
				try {
					data.originalData.width = object.getInt("w");
				}catch(Exception e) {
					
				}
				
				try {
					data.originalData.height = object.getInt("h");
				}catch(Exception e) {
					
				}
			} else {
				data.originalData = null;
			}
			
			DataViewActivity.mData = data;
			Intent intent = new Intent(Talk.this.getContext(), DataViewActivity.class);
			Talk.this.getContext().startActivity(intent);
		}
	};
	
	
	// gesture detection procedure
	private OnTouchListener mTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean retValue;

			// Text touches go to the gesture detector. Because onDown returns true, the detector
			// keeps receiving the rest of the gesture and can report a long press.
			retValue = mGestureDetector.onTouchEvent(event);

			return retValue;
		}
	};

	/**
	 * The detector is built with this view as its listener. mTouchListener reads the field only
	 * when a touch arrives, so the order of the field initialisers does not matter.
	 */
	private GestureDetector mGestureDetector = new GestureDetector(this);
	
	public boolean onDown(MotionEvent e) {
		return true;
	}

	/**
	 * Passes the row's text to TalkActivity under "text_key" and opens its edit dialog. This
	 * happens only when the view's context is a TalkActivity, and otherwise the long press does
	 * nothing.
	 */
	public void onLongPress(MotionEvent e) {
		View view = (TextView)findViewById(R.id.cell_chatting_contents_text);
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("text_key" , ((TextView)view).getText().toString());
		
		if(getContext() instanceof TalkActivity) {
			((TalkActivity)getContext()).setContextMenuData(data);
			((TalkActivity)getContext()).showDialog(TalkActivity.ALERT_TALK_EDIT,"");
		}
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;

	}

	public void onShowPress(MotionEvent e) {
		return ;
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		return false;
	}
}
