/*
 * Lays out and draws one chat speech balloon built from a list of Renderer children, each showing
 * either a text story or a JSON data attachment plus a short time string. Balloon loads a balloon
 * element from a numeric code and copies shared settings (context, paper, widths, element) to
 * every renderer. typing() then sizes each renderer, places the followers below and to the side of
 * the head by alignment, sets the total size, tail and radius, and starts new renderers from the
 * tail. Each Renderer reads its text area, tail and text color from the element's status JSON,
 * wraps text or scales an image into that area, and handles touch, long press and thumbnail
 * download. setContext must run before setCode or addStory, and typing does nothing until the
 * criterion width is positive.
 */
package net.welvabex.android.sketchbook;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Vector;

import net.fenvedex.android.util.JSONUtil;
import net.welvabex.android.app.R;
import net.welvabex.android.app.talk.DataViewActivity;
import net.welvabex.android.app.talk.TalkActivity;
import net.welvabex.android.info.IStatus;
import net.welvabex.android.network.TTDownload;
import net.welvabex.android.network.TTElement;
import net.welvabex.android.network.TTUploader;

import org.json.JSONArray;
import org.json.JSONObject;

public class Balloon
	extends SketchSupplies
{
	// 렌더러 ///////////////////
	private LinkedList<Renderer> renderers;
	private String code;
	/**
	 * Each renderer multiplies this by its normalized text-area width to get the wrap width.
	 * typing returns early while it is zero or negative.
	 */
	private float criterionWidth;
	private float minimumWidth;
	/**
	 * Only typing reads this, to keep followers from going past the head's side. Unlike the other
	 * widths, it is not copied to renderers.
	 */
	private float maximumWidth;
	/**
	 * Set at the end of typing as the distance from the balloon's centre to its bottom-right
	 * corner.
	 */
	private float radius;
	// 출력 내용 ////////////////
	/** 말풍선 꼬리 포인트 */
	private PointF tail;
	/** 말풍선 사연 */
	public String story;

	///////////////////////////////////////////////////////////////
	/** 생성 */
	public Balloon() {
		super();
		renderers = new LinkedList<Renderer>();
		tail = new PointF();
		story = "";
	}

	/** 기준폭 설정 */
	public void setCriterionWidth(float criterionWidth) {
		// Renderers created later copy this value in addStory, addData or typing, so setting it
		// after they are added still reaches them through the loop below.
		this.criterionWidth = criterionWidth;
		for (Renderer renderer : renderers) {
			renderer.criterionWidth = criterionWidth;
		}
	}

	/** 반경 얻기 */
	public float getRadius() {
		return radius;
	}

	/** 꼬리 얻기 */
	public PointF getTail() {
		return tail;
	}

	/** 최소폭 설정 */
	public void setMinimumWidth(float minimumWidth) {
		this.minimumWidth = minimumWidth;
		for (Renderer renderer : renderers) {
			renderer.minimumWidth = minimumWidth;
		}
	}

	/** 최대폭 설정 */
	public void setMaximumWidth(float maximumWidth) {
		this.maximumWidth = maximumWidth;
	}

	/** 정렬 설정 */
	@Override
	public void setAlignment(Alignment alignment) {
		// Only the head renderer takes the balloon's alignment. Followers keep the CENTER
		// alignment given to them when they were added.
		super.setAlignment(alignment);
		if (renderers.size() > 0) {
			Renderer renderer = renderers.get(0);
			renderer.setAlignment(alignment);
		}
	}
	
	/** 컨텍스트 설정 */
	@Override
	public void setContext(Context context) {
		super.setContext(context);
		for (Renderer renderer : renderers) {
			renderer.setContext(context);
		}
	}
	
	/** 용지 설정 */
	@Override
	public void setPaper(SketchPaper p) {
		super.setPaper(p);
		for (Renderer renderer : renderers) {
			renderer.setPaper(p);
		}
	}
	
	/** 말풍선 코드 설정 */
	public void setCode(String code) {
		// A non-empty code must parse as an integer, or Integer.parseInt throws
		// NumberFormatException out of this method. Codes 1 to 12 pick the resource with the same
		// number. Any other number, and a null or empty code, fall back to resource 01; for
		// example "7" gives balloon_07, while "0" and "13" give balloon_01. The context field is
		// read here, so setContext must already have been called.
		this.code = code;
		if (this.code != null && this.code.length() > 0) {
			int temp = Integer.parseInt(code);
			switch (temp) {
				case 1:
					element = TTElement.getElement(context, R.raw.common_zip_default_balloon_01, this);
					break;
				case 2:
					element = TTElement.getElement(context, R.raw.common_zip_default_balloon_02, this);
					break;
				case 3:
					element = TTElement.getElement(context, R.raw.common_zip_default_balloon_03, this);
					break;
				case 4:
					element = TTElement.getElement(context, R.raw.common_zip_default_balloon_04, this);
					break;
				case 5:
					element = TTElement.getElement(context, R.raw.common_zip_default_balloon_05, this);
					break;
				case 6:
					element = TTElement.getElement(context, R.raw.common_zip_default_balloon_06, this);
					break;
				case 7:
					element = TTElement.getElement(context, R.raw.common_zip_default_balloon_07, this);
					break;
				case 8:
					element = TTElement.getElement(context, R.raw.common_zip_default_balloon_08, this);
					break;
				case 9:
					element = TTElement.getElement(context, R.raw.common_zip_default_balloon_09, this);
					break;
				case 10:
					element = TTElement.getElement(context, R.raw.common_zip_default_balloon_10, this);
					break;
				case 11:
					element = TTElement.getElement(context, R.raw.common_zip_default_balloon_11, this);
					break;
				case 12:
					element = TTElement.getElement(context, R.raw.common_zip_default_balloon_12, this);
					break;
				default:
					element = TTElement.getElement(context, R.raw.common_zip_default_balloon_01, this);
					break;
			}
		} else {
			element = TTElement.getElement(context, R.raw.common_zip_default_balloon_01, this);
		}
		// When no element is returned, the size and the renderers' elements stay as they were.
		if (element != null) {
			size.set(element.getSize());

			// 하위 개체에게 엘리먼트를 전달
			for (Renderer renderer : renderers) {
				renderer.setElement(element);
			}
		}
	}

	/** 스토리 추가 */
	public void addStory(String story, long date, Drawable.Callback callback) {
        // The new renderer copies the current ratio, widths, context and element, so later changes
        // reach it only through the setters above. It is marked incoming, so the next typing call
        // starts it from the tail. The first renderer added becomes the head with the balloon's
        // alignment. Each later one is switched to CENTER, and that second setAlignment call
        // reruns its status update.
        Renderer renderer = new Renderer();
        renderer.story = story;
        renderer.date = date;
        renderer.criterionRatio = criterionRatio;
        renderer.criterionWidth = criterionWidth;
        renderer.minimumWidth = minimumWidth;
		renderer.setContext(context);
		renderer.setCallback(callback);
        renderer.setElement(element);
        renderer.setAlignment(alignment);
        renderer.setIncomming(true);
        if (renderers.size() > 0) {
        	renderer.setAlignment(Alignment.CENTER);
        }
        
        renderers.add(renderer);
        addSubSupplies(renderer);
	}

	/** 데이터 추가 */
	public void addData(JSONObject data, String story, long date, Drawable.Callback callback) {
        // Same steps as addStory, except that a non-null data object makes the renderer lay out an
        // image instead of wrapped text. It also makes the renderer respond to touch.
        Renderer renderer = new Renderer();
        renderer.story = story;
        renderer.data = data;
        renderer.date = date;
        renderer.criterionRatio = criterionRatio;
        renderer.criterionWidth = criterionWidth;
        renderer.minimumWidth = minimumWidth;
		renderer.setContext(context);
		renderer.setCallback(callback);
        renderer.setElement(element);
        renderer.setAlignment(alignment);
        renderer.setIncomming(true);

        if (renderers.size() > 0) {
        	renderer.setAlignment(Alignment.CENTER);
        }
        
        renderers.add(renderer);
        addSubSupplies(renderer);
	}
	
	/** 타이핑 설정 */
	public void typing() {
		// Layout needs an element, at least one renderer and a positive criterion width. Without
		// them the size and tail keep their previous values.
		if (element == null || renderers.size() <= 0) return;
		if (criterionWidth <= 0.0f) return;
		
		// 채우기 설정에 따라서 데이터를 배치
		Renderer headRenderer = renderers.get(0);
		// For a filled element, the head's story is copied into a CENTER renderer inserted at
		// index 1. The head's own text lines are dropped when it is filled and not centred, so
		// this copy is what shows the text. Setting linker keeps later typing calls from inserting
		// a second copy. The copy gets no callback.
		if (element.isEnabled("filled")) {
			if (headRenderer.linker == null && headRenderer.story.length() > 0) {
		        Renderer renderer = new Renderer();
		        renderer.story = headRenderer.story;
		        renderer.date = headRenderer.date;
		        renderer.criterionRatio = criterionRatio;
		        renderer.criterionWidth = criterionWidth;
		        renderer.minimumWidth = minimumWidth;
		        renderer.setContext(context);
		        renderer.setElement(element);
		        renderer.setAlignment(Alignment.CENTER);
		        renderer.setIncomming(true);
	            renderers.add(1, renderer);
		        addSubSupplies(renderer);
	            headRenderer.linker = renderer;
	        }
		}

		// 렌더러의 크기를 변경하고 차례로 배치
		float offsetX = 0.0f;
		float offsetY = 0.0f;
		float headWidth = 0.0f;
		// The size is rebuilt from scratch below, so a renderer that shrank also shrinks the
		// balloon.
		size.x = 0.0f;
		size.y = 0.0f;
		for (Renderer renderer : renderers) {
			renderer.typing();

			// 첫 렌더러와 그 이후의 처리
			if (renderer == headRenderer) {
				// The head is centred at half its own size, so its top-left corner sits at the
				// origin and the other positions are relative to it.
				renderer.setToPosition(renderer.getIntrinsicWidth() * 0.5f, renderer.getIntrinsicHeight() * 0.5f);
				headWidth = headRenderer.getIntrinsicWidth();
			} else {
				switch (alignment) {
					case LEFT: {
						// A left follower is centred a quarter of its width to the right of the
						// previous anchor and half its height below it. Example: anchor x 100 and
						// width 200 give centre 150. With width 500 the right edge 225+250=475
						// would pass a maximumWidth of 300, so the centre is pulled back to
						// 300-250=50.
						float left = offsetX + (renderer.getIntrinsicWidth() * 0.25f);
						float top = offsetY + (renderer.getIntrinsicHeight() * 0.5f);
						if (left + renderer.getIntrinsicWidth() * 0.5f > maximumWidth) {
							left = maximumWidth - renderer.getIntrinsicWidth() * 0.5f;
						}
						renderer.setToPosition(left, top);
						} break;
					// CENTER followers are not repositioned here and keep whatever target position
					// they already had.
					case CENTER: break;
					case RIGHT: {
						// This mirrors the LEFT case. The left edge may not go further left than
						// -(maximumWidth - headWidth). Negative x values are moved back into view
						// by the left<0 shift below.
						float left = offsetX - (renderer.getIntrinsicWidth() * 0.25f);
						float top = offsetY + (renderer.getIntrinsicHeight() * 0.5f);
						if (left - renderer.getIntrinsicWidth() * 0.5f < (maximumWidth - headWidth) * -1.0f) {
							left = (maximumWidth - headWidth) * -1.0f + renderer.getIntrinsicWidth() * 0.5f;
						}
						renderer.setToPosition(left, top);
						} break;
				}
			}

			// 다음 위치 계산
			RectF bounds = renderer.calculateBounds();
			switch (alignment) {
				case LEFT:
					offsetX = bounds.left + renderer.area.right;
					offsetY = bounds.top + renderer.area.bottom;
					break;
				case CENTER:
					break;
				case RIGHT:
					offsetX = bounds.left + renderer.area.left;
					offsetY = bounds.top + renderer.area.bottom;
					break;
			}
		}
		
		// 초기화
		float left = Float.POSITIVE_INFINITY;
		float top = Float.POSITIVE_INFINITY;
		float right = 0.0f;
		float bottom = 0.0f;

		// 전체 영역을 계산 
		for (Renderer renderer : renderers) {
			left = Math.min(left, renderer.getToPosition().x - renderer.getIntrinsicWidth() * 0.5f);
			top = Math.min(top, renderer.getToPosition().y - renderer.getIntrinsicHeight() * 0.5f);
			right = Math.max(right, renderer.getToPosition().x + renderer.getIntrinsicWidth() * 0.5f);
			bottom = Math.max(bottom, renderer.getToPosition().y + renderer.getIntrinsicHeight() * 0.5f);
		}

		// 말풍선 전체적인 너비와 높이를 지정
		size.x = (int)(right - left);
		size.y = (int)(bottom - top);

		// 꼬리의 위치를 지정 
		tail = headRenderer.tail;
		
		// 너비의 왼쪽 안쪽 부분이 못넘어가는 경우 처리
		if (left < 0.0f) {
			for (Renderer renderer : renderers) {
				PointF point = renderer.getToPosition();
				renderer.setToPosition(point.x + (-1.0f * left), point.y);
			}
			tail.x = tail.x + (-1.0f * left);
		}

		// 높이의 위쪽 안쪽 부분이 못넘어가는 경우 처리 
		if (top < 0.0f) {
			for (Renderer renderer : renderers) {
				PointF point = renderer.getToPosition();
				renderer.setToPosition(point.x, point.y + (-1.0f * top));
			}
			tail.y = tail.y + (-1.0f * top);
		}

		// 신규 렌더러만 꼬리 좌표에서 원래 위치로 이동하도록 함(말풍선이 늘어나는 효과)
		for (Renderer renderer : renderers) {
			if (renderer.isIncomming()) {
				// 변경~
				float x = renderer.getToPosition().x;
				float y = renderer.getToPosition().y;
				
				// 적용~
				renderer.setIncomming(false);
				renderer.setToPosition(tail.x, tail.y);
				renderer.setToScale(0.0f, 0.0f);
				renderer.applyTransform();
				renderer.setToPosition(x, y);
				renderer.setToScale(1.0f, 1.0f);
				renderer.applyTransform();
			}
		}

		// 반경을 계산 
		radius = SketchKits.distance(size.x * 0.5f, size.y * 0.5f, size.x, size.y);
	}

	///////////////////////////////////////////////////////////////
	/** 상속: 화면에 출력 */
	@Override
	public void draw(Canvas canvas) {
		// Renderers draw in list order, so later followers are drawn over earlier ones where they
		// overlap.
		if (element == null) return;
		for (Renderer renderer : renderers) {
			renderer.draw(canvas);
		}
	}

	/** 상속: 화면에 출력, 자체 출력은 하위 개체로 맡김 */
	@Override
	public void onDraw(Canvas canvas) {
		
	}

	/** 상속: 엘리먼트가 변경 수행 */
	@Override
	public void onApplyElement(TTElement element) {
		
		// 각 하위 렌더러에 엘리먼트를 배치하고 타이핑!
		for (Renderer renderer : renderers) {
			// A changed element changes each renderer's text area and tail, so the whole balloon
			// is laid out again right after.
			renderer.setElement(element);
		}
		typing();
	}

	/** 상속: 위치 정보가 변경 */
	@Override
	public void onApplyTransform() {
		
	}

	/** 렌더러 */
	private static class Renderer
		extends SketchSupplies
		implements TTDownload.TTDownloadListener
	{
		/** 사연 */
		public String story;
		/** 연결된 렌더러 */
		public Renderer linker;
		/** 채우기 기준 너비 */
		public float criterionWidth;
		/** 채우기 최소 너비 */
		public float minimumWidth;
		/** 데이터 */
		public JSONObject data;
		/** 일시 */
		public long date;

		/** 렌더 영역 */
		private RectF normalizedArea;
		/** 렌더 꼬리 */
		private PointF normalizedTail;
		/** 텍스트 페인트 */
		private Paint textPaint;
		/** 라인 목록 */
		private Vector<String> lines;
		/** 데이터 가져오기 수행 여부 */
		private Boolean acquireData;
		/** 일시 문자 */
		private String dateString;
		/** 일시 위치 */
		private PointF datePoint;
		/** 일시 페인트 */
		private Paint datePaint;
		/** 이미지 드로어블 */
		private BitmapDrawable imageDrawable;
		/** 정보*/
		private IStatus status;
		/** 스트림 경로 */
		private String streamPath;
		/** 스트림 이름 */
		private String streamName;
		/** 실제 그려지는 영역 */
		public RectF area;
		/** 채우기 설정 */
		public Boolean filled;
		/** 실제 그려지는 말풍선 꼬리 */
		public PointF tail;
		/** 실제 그려지는 영역 클리핑을 위한 ROUND RECT */
		private Path clipPath;
		/**
		 * clipPath and clipRect are created only when a thumbnail is handled in typing. onDraw
		 * applies the rounded clip only when clipPath is set.
		 */
		private RectF clipRect;

		/** 생성 */
		public Renderer() {
			// These paint sizes are defaults. setContext replaces them with sizes scaled to the
			// screen.
			super();
			normalizedArea = new RectF();
			normalizedTail = new PointF();
			textPaint = new Paint();
			acquireData = false;
			dateString = "";
			datePoint = new PointF();
			datePaint = new Paint();
			status = null;
			area = new RectF();
			filled = false;
			tail = new PointF();
			
			textPaint.setStrokeWidth(1.0f);
			textPaint.setColor(0xFF000000);
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setTextSize(26.0f);
			textPaint.setAntiAlias(true);

			datePaint.setStrokeWidth(1.0f);
			datePaint.setColor(0xFF888888);
			datePaint.setStyle(Paint.Style.FILL);
			datePaint.setTextSize(14.0f);
			datePaint.setAntiAlias(true);
		}

		/** 상속: 컨텍스트 설정 */
		@Override
		public void setContext(Context c) {
			super.setContext(c);
			
			// 화면 비율에 따른 크기 적용
			int w = c.getResources().getDisplayMetrics().widthPixels;
			int h = c.getResources().getDisplayMetrics().heightPixels;
			
			// 크기 기준
			float shortSide = w;
			if (w > h) {
				shortSide = h;
			}
			float ratio = shortSide / 720.0f;

			// 크기 변경
			textPaint.setTextSize((int)(30.0f * ratio));
			datePaint.setTextSize((int)(20.0f * ratio));
			status = new IStatus(c);
		}

		/** 상세 변경 */
		private void updateStatus() {
			// With no element, the normalized area, tail and text color keep their previous
			// values.
			if (element == null) return;

			// elements
			JSONArray elements = JSONUtil.getSafeArray(element.getStatus(), "elements");
			if (elements != null) {
				float r = 0.0f;
				float g = 0.0f;
				float b = 0.0f;
				float a = 1.0f;

				// 말풍선 영역 정보
				try {
					JSONObject t = null;
					// Looks for the entry whose "side" matches the alignment. If none matches, the
					// loop ends with t holding the last entry, and that entry is used. An empty
					// array leaves t null and changes nothing. A missing "side" or "svg" key makes
					// getString throw, and the outer catch ends the whole update.
					for (int index=0, length=elements.length(); index<length; index+=1) {
						t = elements.getJSONObject(index);
						String name = t.getString("side");
						String svg = t.getString("svg");
	
						// 현재 설정중인 위치
						if (name == null || svg == null) continue;
						if ( ! ((alignment == Alignment.LEFT && name.equals("left"))
							|| (alignment == Alignment.CENTER && name.equals("center"))
							|| (alignment == Alignment.RIGHT && name.equals("right")))) {
							continue;
						}
						
						break;
					}
					if (t != null) {
						// 문자 영역 정보 
						JSONObject textArea = JSONUtil.getSafeObject(t, "text_area");
						if (textArea != null) {
							try {
								// Each text_area key is read on its own, and a missing one keeps
								// the previous value. right and bottom are offsets from left and
								// top: x 0.1 with width 0.8 gives the range 0.1 to 0.9.
								normalizedArea.left = (float)textArea.getDouble("x");
							} catch (Exception e) {
								
							}
							try {
								normalizedArea.top = (float)textArea.getDouble("y");
							} catch (Exception e) {
								
							}
							try {
								normalizedArea.right = normalizedArea.left + (float)textArea.getDouble("width");
							} catch (Exception e) {
								
							}
							try {
								normalizedArea.bottom = normalizedArea.top + (float)textArea.getDouble("height");
							} catch (Exception e) {
								
							}
						}
	
						// 말풍선 꼬리 정보
						JSONObject tail = JSONUtil.getSafeObject(t, "tail");
						if (tail != null) {
							try {
								normalizedTail.x = (float)tail.getDouble("x");
							} catch (Exception e) {
								
							}
							try {
								normalizedTail.y = (float)tail.getDouble("y");
							} catch (Exception e) {
								
							}
						}
	
						// 말풍선 글자 색
						JSONObject color = JSONUtil.getSafeObject(t, "color");
						if (color != null) {
							try {
								r = (float)color.getDouble("r");
							} catch (Exception e) {
								
							}
							try {
								g = (float)color.getDouble("g");
							} catch (Exception e) {
								
							}
							try {
								b = (float)color.getDouble("b");
							} catch (Exception e) {
								
							}
							try {
								a = (float)color.getDouble("a");
							} catch (Exception e) {
								
							}
						}

						// 채우기 가능 여부
						filled = element.isEnabled("filled");

						// 글자 색
						textPaint.setColor(Color.argb((int)(255.0f * a), (int)(255.0f * r), (int)(255.0f * g), (int)(255.0f * b)));
					}
				} catch (Exception e) {
					
				}
			}
		}
		
		/** 타이핑 수행 */
		public void typing() {
			if (element == null) return;
			// This is the wrap width in pixels. Example: criterion 600 times an area width of 0.8
			// gives 480.
			float targetZoneWidth = criterionWidth * normalizedArea.width();
			if (criterionWidth <= 0.0f) return;

			// 문자열 분리 및 예상 사이즈 계산 
			float dataWidth = 0.0f;
			float dataHeight = 0.0f;
			if (data == null) {
				PointF resultSize = new PointF();
				// For text, the wrapped lines come back and their measured block size is written
				// into resultSize.
				lines = SketchKits.separateString(story, textPaint, targetZoneWidth, resultSize);
				dataWidth = resultSize.x;
				dataHeight = resultSize.y;
			} else {
				// 썸네일 데이터가 있다면 썸네일 데이터 정보를 받아 온다
				JSONObject thumbnail = JSONUtil.getSafeObject(data, "thumbnail");
				
				// 이미지 추출
				if ( ! acquireData) {
					acquireData = true;
					String path = JSONUtil.getSafeString(data, "path");
					String key = JSONUtil.getSafeString(data, "key");
					if (path != null && key != null) {
						// 썸네일 데이터가 있을 경우 그걸 사용하도록 함
						if (thumbnail != null) {
							try {
								dataWidth = (float)thumbnail.getDouble("w");
							} catch (Exception e) {
								
							}
							try {
								dataHeight = (float)thumbnail.getDouble("h");
							} catch (Exception e) {
								
							}
							
							// 저장된 썸네일을 읽거나 없으면 다운로드
							try {
								String name = JSONUtil.getSafeString(thumbnail, "name");
								String filename = JSONUtil.getSafeString(thumbnail, "filename");

								// The thumbnail is kept at the status file path, then key, then
								// filename. It is loaded or downloaded only when that path
								// resolves inside the status file path. A file already on disk is
								// decoded directly; otherwise a download of path/key/name starts
								// with this renderer as the listener.
								streamPath = status.getFilePath() + key + "/";
								streamName = filename;
								
								clipPath = new Path();
								clipRect = new RectF();
								
								if (filename != null && isInsideBase(status.getFilePath(), new File(streamPath + streamName))) {
									File file = new File(streamPath + streamName);
									if (file.exists()) {
										BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
										decodeOptions.inPurgeable = true;
										decodeOptions.inDither = true;
										Bitmap image = BitmapFactory.decodeFile(streamPath+streamName, decodeOptions);
										if (image != null) {
											imageDrawable = new BitmapDrawable(image);
										}
									} else {
										TTDownload download = new TTDownload();
										download.setTTDownloadListener(this);
										download.download(path + "/" + key + "/" + name);
									}
								}
							} catch (Exception e) {
								
							}
						}
						// 아니면 원본 데이터의 종류에 따른 이미지를 사용
						else {
							// Without a thumbnail, an original type containing "video" or "vcard"
							// picks a bundled placeholder. The wrap width becomes the
							// placeholder's own width, so it is drawn unscaled. Any other type
							// leaves the image null.
							JSONObject original = JSONUtil.getSafeObject(data, "original");
							if (original != null) {
								String type = JSONUtil.getSafeString(original, "type");
								if (type != null) {
									if (type.lastIndexOf("video") >= 0) {
										imageDrawable = (BitmapDrawable)(context.getResources().getDrawable(R.drawable.common_img_play_thumbnail));
										dataWidth = imageDrawable.getIntrinsicWidth();
										dataHeight = imageDrawable.getIntrinsicHeight();
										targetZoneWidth = imageDrawable.getIntrinsicWidth();
									}
									if (type.lastIndexOf("vcard") >= 0) {
										imageDrawable = (BitmapDrawable)(context.getResources().getDrawable(R.drawable.common_img_contact_thumbnail));
										dataWidth = imageDrawable.getIntrinsicWidth();
										dataHeight = imageDrawable.getIntrinsicHeight();
										targetZoneWidth = imageDrawable.getIntrinsicWidth();
									}
								}
							}
						}
					}
				} else {
					if (thumbnail != null) {
						try {
							dataWidth = (float)thumbnail.getDouble("w");
						} catch (Exception e) {
							
						}
						try {
							dataHeight = (float)thumbnail.getDouble("h");
						} catch (Exception e) {
							
						}
					} else {
						if (imageDrawable != null) {
							dataWidth = imageDrawable.getIntrinsicWidth();
							dataHeight = imageDrawable.getIntrinsicHeight();
							targetZoneWidth = imageDrawable.getIntrinsicWidth();
						}
					}
				}

				// 데이터의 비율과 너비에 따라서 높이를 구한다
				if (dataWidth <= 0.0f) {
					dataHeight = targetZoneWidth;
				} else {
					float ratio = targetZoneWidth / dataWidth; 
					dataHeight = dataHeight * ratio;
				}
				dataWidth = targetZoneWidth;
			}

			// 일시 추출
			float dateTextWidth = 0.0f;
			int dateTextHeight = 0;
			float offsetY = 0.0f;
			// A filled, non-centred renderer shows no text lines and no time. Otherwise a short
			// time is formatted in the context's locale, with Korean used when there is no
			// context.
			if (filled && alignment != Alignment.CENTER) {
				lines = null;
			} else {
				// 시간 설정하고 문자열 생성
				Locale locale = Locale.KOREAN;
				if (context != null) {
					locale = context.getResources().getConfiguration().locale;
				}
				DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
				dateString = format.format(new Date(date));

				// 날짜 텍스트 폭계산
				dateTextWidth = datePaint.measureText(dateString);
				
				// 텍스트 높이를 계산 
				Paint.FontMetrics metrics = textPaint.getFontMetrics();
				// The reserved height is one line of the story text paint, not the date paint.
				dateTextHeight = (int)(metrics.descent - metrics.ascent);
				
				// 이미지가 없으면 일시 높이만큼 추가
				if (imageDrawable == null) {
					offsetY = dateTextHeight;
				}
			}

			// 렌더러 크기 계산
			float width = dataWidth / normalizedArea.width();
			float height = dataHeight / normalizedArea.height() + offsetY;
			float left = width * normalizedArea.left;
			float top = height * normalizedArea.top;

			// 데이터의 너비 보장
			if (width < minimumWidth) {
				width = minimumWidth;
				left = width * normalizedArea.left;
				float center = left + (width * normalizedArea.width() * 0.5f);
				left = center - dataWidth * 0.5f;
			}
			// 데이터의 일시 너비가 너무 클 경우
			if (dateTextWidth > 0.0f && dataWidth < dateTextWidth) {
				width = Math.max(width, (dateTextWidth * 1.25f) / normalizedArea.width());
				left = width * normalizedArea.left;
				float center = left + (width * normalizedArea.width() * 0.5f);
				left = center - dataWidth * 0.5f;
			}
			
			// 엘리먼트의 크기 비율을 이용해서 최소 높이를 보장
			float minimumHeight = element.getSize().y * (width / (float)element.getSize().x);
			if (height < minimumHeight) {
				height = minimumHeight + offsetY;
				top = height * normalizedArea.top;
				float middle = top + (height * normalizedArea.height() * 0.5f);
				top = middle - dataHeight * 0.5f;
			}
			
			// 전체 렌더러 크기 설정
			size.set((int)width, (int)height);

			// 꼬리 설정
			tail.set(normalizedTail.x * width, normalizedTail.y * height);
			
			// 실제 그려질 사각형 설정
			area.set(left, top, left + dataWidth, top + dataHeight);

			// 채우기
			if (filled && alignment != Alignment.CENTER) {
				left = (int)(normalizedArea.left * width);
				top = (int)(normalizedArea.top * height);
				width = (int)(normalizedArea.width() * width);
				height = (int)(normalizedArea.height() * height);
				
				// 채우기 영역 그리기
				area.set(left, top, left + width, top + height);
			} 
			// 기존 처리(계산된 사각형 영역을 이용하여 처리)
			else {
				// 이미지 소스가 있을 경우
				if (imageDrawable != null) {
					// The time is centred under the drawn area. Below text it is lowered by a
					// quarter of a line.
					datePoint.x = left + (area.width() * 0.5f - dateTextWidth * 0.5f);
					datePoint.y = area.bottom;
				}
				// 이미지 소스가 없을 경우
				else {
					datePoint.x = left + (area.width() * 0.5f - dateTextWidth * 0.5f);
					datePoint.y = area.bottom + (dateTextHeight * 0.25f);
				}
			}
		}

		/** 상속: alignment 변경 */
		@Override
		public void setAlignment(Alignment alignment) {
			// The side entry read from the element depends on alignment, so the area, tail and
			// color are read again.
			super.setAlignment(alignment);
			updateStatus();
		}

		/** 상속: 화면에 출력 */
		@Override
		public void onDraw(Canvas canvas) {
			Paint.FontMetrics metrics = textPaint.getFontMetrics();
			int ascent = (int)metrics.ascent * -1;
			int lintHeight = (int)(metrics.descent - metrics.ascent);

			// 출력!
			float left = getBounds().left;
			float top = getBounds().top;
			
			// 문자열 출력
			if (lines != null) {
				for (int i=0; i<lines.size(); i+=1) {
					String line = lines.get(i);
					// Line i sits at area.top plus the ascent plus i line heights. The time string
					// is drawn even when empty.
					canvas.drawText(line, left + area.left, top + area.top + ascent + (i * lintHeight), textPaint);
				}
			}

			// 일시 출력
			ascent = (int)datePaint.getFontMetrics().ascent * -1;
			canvas.drawText(dateString, left + datePoint.x, top + datePoint.y + ascent, datePaint);

			// 이미지 출력
			if (imageDrawable != null) {
				imageDrawable.setBounds((int)(left + area.left), (int)(top + area.top), (int)(left + area.right), (int)(top + area.bottom));

				// 이미지 영역을 둥근 사각형으로 클리핑
				int sc = canvas.save();
				if ( clipPath != null ) {
					clipRect.set(left+area.left, top+area.top, left+area.right, top+area.bottom);
					clipPath.reset();
					clipPath.addRoundRect(clipRect, 20, 20, Path.Direction.CCW);
					canvas.clipPath(clipPath);
				}
				imageDrawable.draw(canvas);
				canvas.restoreToCount(sc);
			}
		}

		/** 상속: 엘리먼트가 변경 수행 */
		@Override
		public void onApplyElement(TTElement element) {
			updateStatus();
		}

		/** 상속: 위치 정보가 변경 */
		@Override
		public void onApplyTransform() {

		}

		/** 상속: 터치 환경 */
		@Override
		public void onTouchEvent(MotionEvent event) {
			// Only data renderers respond, and only on finger-up. Missing w or h keys leave those
			// fields at their defaults.
			if (data != null) {
				// 액션업에 대해서만 반응을 하도록 한다
				int action = event.getAction();
				if ( action == MotionEvent.ACTION_UP ) {
					// data 필드의 내용을 DataViewActivity 에서 처리 할 수 있도록 전달
					DataViewActivity.DataViewData viewData = new DataViewActivity.DataViewData();
					viewData.path = JSONUtil.getSafeString(data, "path");
					viewData.key = JSONUtil.getSafeString(data, "key");
					if ( JSONUtil.getSafeObject(data, "thumbnail") != null ) {
						JSONObject thumbnail = JSONUtil.getSafeObject(data, "thumbnail");
						viewData.thumbnailData = new TTUploader.UploadData();
						viewData.thumbnailData.name = JSONUtil.getSafeString(thumbnail, "name");
						viewData.thumbnailData.fileName = JSONUtil.getSafeString(thumbnail, "filename");
						viewData.thumbnailData.type = JSONUtil.getSafeString(thumbnail, "type");
						try {
							viewData.thumbnailData.width = thumbnail.getInt("w");
						} catch (Exception e) { }
						try {
							viewData.thumbnailData.height = thumbnail.getInt("h");
						} catch (Exception e) { }
					}
					else
						viewData.thumbnailData = null;
					if ( JSONUtil.getSafeObject(data, "original") != null ) {
						JSONObject original = JSONUtil.getSafeObject(data, "original");
						viewData.originalData = new TTUploader.UploadData();
						viewData.originalData.name = JSONUtil.getSafeString(original, "name");
						viewData.originalData.fileName = JSONUtil.getSafeString(original, "filename");
						viewData.originalData.type = JSONUtil.getSafeString(original, "type");
						try {
							viewData.originalData.width = original.getInt("w");
						} catch (Exception e) { }
						try {
							viewData.originalData.height = original.getInt("h");
						} catch (Exception e) { }
					}
					else
						viewData.originalData = null;

					// 수행한다!
					DataViewActivity.mData = viewData;
					Intent intent = new Intent(context, DataViewActivity.class);
					context.startActivity(intent);
				}
			}
		}

		/** 상속: 롱클릭*/
		@Override
		public void onLongPress(MotionEvent event) {
			// 텍스트를 꾹 눌렀을 경우에만 반응하도록 함
			if ( context != null ) {
				// Only plain text stories react, and only when the context is a TalkActivity.
				// There the story is handed over and the edit dialog is opened.
				if ( story != null && story.length() > 0 ) {
					if ( data == null ) {
						// data 필드가 없다면 문자로 들어 왔다는 의미이다
						Hashtable<String, Object> cData = new Hashtable<String, Object>();
						cData.put("text_key", story);
						if ( context instanceof TalkActivity ) {
							// 데이타 넣어주고 메뉴 다이얼로그를 연다
							((TalkActivity)context).setContextMenuData(cData);
							((TalkActivity)context).showDialog(TalkActivity.ALERT_TALK_EDIT, "");
						}
					}
				}
			}
		}

		/** 상속: 다운로드 이미지 확인 */
		@Override
		public void downloadFinished(TTDownload download) {
			// The bytes are written to disk when the target path is inside the status file path,
			// with parent folders created first. A write failure is only printed, and the image is
			// still decoded from the downloaded bytes. invalidateSelf asks for a redraw, but no
			// new layout runs, so the size stays as taken from the thumbnail JSON.
			if (download.downloadData == null) return;

			// 파일로 저장
			File file = new File(streamPath+streamName);
			if (status != null && isInsideBase(status.getFilePath(), file)) {
				File dirFile = new File(streamPath);
				if( !dirFile.exists() ) {
					dirFile.mkdirs();
				}
				try (FileOutputStream mFileStream = new FileOutputStream(file)) {
					mFileStream.write(download.downloadData);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

			// 처리
			BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
			decodeOptions.inPurgeable = true;
			decodeOptions.inDither = true;
			Bitmap image = BitmapFactory.decodeByteArray(download.downloadData, 0, download.downloadData.length, decodeOptions);
			if (image != null) {
				imageDrawable = new BitmapDrawable(image);
				invalidateSelf();
			}
		}

		/** 상속: 다운로드 이미지 실패 */
		@Override
		public void downloadFailed(TTDownload download) {
		}

		/** 파일이 기준 폴더 안에 있는지 확인 */
		private static boolean isInsideBase(String basePath, File file) {
			// Canonical paths resolve ".." segments and links before comparing. The added
			// separator keeps a sibling folder such as "/a/bc" from matching the base "/a/b". A
			// null base is treated as an empty path, and an IOException gives false.
			try {
				String base = new File(basePath == null ? "" : basePath).getCanonicalPath();
				String target = file.getCanonicalPath();
				String prefix = base.endsWith(File.separator) ? base : base + File.separator;
				return target.startsWith(prefix);
			} catch (IOException e) {
				return false;
			}
		}
	}
}
